package com.quamevan.hhc.nfc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV 解析器（1B tag + 1B len + value）。
 *
 * <p>从 off 起逐条解析，tag=0 或越界即停止。
 */
public final class TlvParser {

    private TlvParser() {}

    /**
     * @param buf      含 TLV 串的字节数组
     * @param off      起始偏移（跳过 CFG 头时传 8）
     * @param len      要解析的长度
     * @return TLV 列表（顺序保持）
     */
    public static List<Tlv> parse(byte[] buf, int off, int len) {
        List<Tlv> tlvs = new ArrayList<>();
        int p = off;
        int end = off + len;
        // Each entry needs two bytes for tag and length. A 0x00 tag ends the list, so zero padding
        // after the data is never read as entries.
        while (p + 2 <= end) {
            int tag = buf[p] & 0xFF;
            if (tag == 0x00) break;     // 全零终止 / 空区
            int l = buf[p + 1] & 0xFF;
            // A value running past end is dropped along with everything after it.
            if (p + 2 + l > end) break; // 越界 → 安全停止
            byte[] v = new byte[l];
            System.arraycopy(buf, p + 2, v, 0, l);
            tlvs.add(new Tlv(tag, v));
            p += 2 + l;
        }
        return tlvs;
    }
}
