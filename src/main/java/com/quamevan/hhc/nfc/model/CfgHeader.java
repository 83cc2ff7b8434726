package com.quamevan.hhc.nfc.model;

import com.quamevan.hhc.nfc.util.Crc16;

/**
 * AREA2 CFG 快照头。
 *
 * <pre>
 *  AREA2 偏移 0x0000：
 *   434647(3)         = tag "CFG"
 *   XX(1)             = DATA_VER
 *   XX XX(2, LE)      = CRC16（对 data 段计算）
 *   NN NN(2, LE)      = DATA_LEN
 *  偏移 0x0008：data = TLV 串
 * </pre>
 */
public class CfgHeader {

    /** 8 字节：3B tag + 1B ver + 2B CRC + 2B len = 8。 */
    public static final int SIZE = 8;
    /** 期望 tag 字符串（ASCII 0x43 0x46 0x47 = "CFG"）。 */
    public static final byte[] EXPECTED_TAG = new byte[]{0x43, 0x46, 0x47};
    /** DATA_LEN 上限。 */
    public static final int MAX_DATA_LEN = 440;

    private final byte[] tag;
    private final int dataVer;
    private final int crc16;
    private final int dataLen;

    /** 是否头校验通过（tag = "CFG"）。 */
    private final boolean tagOk;
    /** 是否 DATA_LEN 合法且 CRC16 校验通过。 */
    private final boolean crcOk;

    private CfgHeader(byte[] tag, int dataVer, int crc16, int dataLen,
                      boolean tagOk, boolean crcOk) {
        this.tag = tag; this.dataVer = dataVer; this.crc16 = crc16;
        this.dataLen = dataLen; this.tagOk = tagOk; this.crcOk = crcOk;
    }

    /**
     * 从 buffer 偏移 off 起解析 CFG 头。
     *
     * @param buf  AREA2 字节（从 off 起至少 {@link #SIZE} 字节）
     * @param off  起始偏移
     */
    public static CfgHeader parse(byte[] buf, int off) {
        // buf must hold at least off + 8 bytes, otherwise these reads throw
        // ArrayIndexOutOfBoundsException.
        byte[] tag = new byte[]{buf[off], buf[off + 1], buf[off + 2]};
        int dataVer = buf[off + 3] & 0xFF;
        int crc16 = (buf[off + 4] & 0xFF) | ((buf[off + 5] & 0xFF) << 8);
        int dataLen = (buf[off + 6] & 0xFF) | ((buf[off + 7] & 0xFF) << 8);
        // tagOk is reported separately from crcOk, so a wrong tag alone does not clear crcOk.
        boolean tagOk = tag[0] == EXPECTED_TAG[0] && tag[1] == EXPECTED_TAG[1] && tag[2] == EXPECTED_TAG[2];
        // CRC16 校验：对 buf[off+8 .. off+8+min(dataLen, len-off-8)] 范围算
        int avail = Math.min(dataLen, buf.length - off - SIZE);
        // DATA_LEN 须在上限内且 buffer 中数据完整
        boolean dataLenOk = dataLen >= 0 && dataLen <= MAX_DATA_LEN && avail == dataLen;
        // The CRC is computed over whatever data bytes are present, but it only counts when the
        // length check passed.
        int calc = Crc16.compute(buf, off + SIZE, avail);
        boolean crcOk = dataLenOk && calc == crc16;
        return new CfgHeader(tag, dataVer, crc16, dataLen, tagOk, crcOk);
    }

    public byte[] getTag() { return tag; }
    public int getDataVer() { return dataVer; }
    public int getCrc16() { return crc16; }
    public int getDataLen() { return dataLen; }
    /** tag 是否为 "CFG"。 */
    public boolean isTagOk() { return tagOk; }
    /** crcOk = true 时认为完整快照有效。 */
    public boolean isCrcOk() { return crcOk; }
    /** DATA_VER=1 表示待同步。 */
    public boolean isPendingSync() { return dataVer == 1; }
}
