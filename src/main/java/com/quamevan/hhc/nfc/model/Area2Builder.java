package com.quamevan.hhc.nfc.model;

import com.quamevan.hhc.nfc.util.Crc16;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 把配置快照的 TLV 列表包装成 AREA2 字节（用于写入 / 锁存对比）。
 *
 * <p>AREA2 = CFG 头(8) + TLV data。
 *   头 = "CFG"(3B) + DATA_VER(1, 写 0x01) + CRC16-LE(2, 算 data) + DATA_LEN-LE(2)。
 */
public final class Area2Builder {

    private Area2Builder() {}

    /**
     * 用 {@link Tlv} 列表构造完整 AREA2（含 CFG 头）。data 段长度上限 440B。返回长度固定 448，data 之后补 0。
     *
     * @throws IllegalArgumentException 当单个 TLV 值 > 255B 或 data 段 > 440B
     */
    public static byte[] build(List<Tlv> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Tlv t : tlvs) {
            byte[] v = t.getValue();
            if (v.length > 255) {
                throw new IllegalArgumentException("TLV value too long (>255): tag 0x"
                        + Integer.toHexString(t.getTag()));
            }
            // Each entry is written as 1B tag, 1B length, then the value. The tag is masked to its
            // low byte.
            out.write(t.getTag() & 0xFF);
            out.write(v.length & 0xFF);
            out.write(v, 0, v.length);
        }
        byte[] payload = out.toByteArray();
        if (payload.length > CfgHeader.MAX_DATA_LEN) {
            throw new IllegalArgumentException("AREA2 data too long: " + payload.length
                    + " > " + CfgHeader.MAX_DATA_LEN);
        }
        // The result is always 448 bytes (8 + 440). The trailing zeros read as a 0x00 tag, which
        // is where TlvParser stops.
        byte[] area2 = new byte[CfgHeader.SIZE + CfgHeader.MAX_DATA_LEN];
        // CFG 头
        area2[0] = 'C'; area2[1] = 'F'; area2[2] = 'G';
        // CfgHeader.isPendingSync reads 0x01 as pending sync.
        area2[3] = 0x01; // DATA_VER
        // The CRC covers only the data, not the header. CRC and length are little-endian, e.g.
        // length 300 (0x012C) is stored as 2C 01.
        int crc = Crc16.compute(payload);
        area2[4] = (byte) (crc & 0xFF);
        area2[5] = (byte) ((crc >>> 8) & 0xFF);
        area2[6] = (byte) (payload.length & 0xFF);
        area2[7] = (byte) ((payload.length >>> 8) & 0xFF);
        System.arraycopy(payload, 0, area2, CfgHeader.SIZE, payload.length);
        return area2;
    }
}
