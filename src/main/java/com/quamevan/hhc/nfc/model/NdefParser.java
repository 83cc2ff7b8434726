package com.quamevan.hhc.nfc.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 极简 NDEF 解析器（NDEF TLV → NDEF Message → NDEF Records）。
 *
 * <p>
 *   NDEF TLV = tag(0x03) + L(1 or 3) + V(NDEF Message)
 *   NDEF Message = Record* (TNF + TYPE + PAYLOAD)
 *   起点后首 4 字节视为头部跳过，之后逐个 TLV 查找 tag=0x03。
 */
public final class NdefParser {

    private NdefParser() {}

    /** NDEF Record 解析结果。 */
    public static final class Record {
        public final int tnf;
        public final String type;       // TYPE 字段 ASCII（application/octet-stream）
        public final byte[] payload;    // PAYLOAD 原始字节

        public Record(int tnf, String type, byte[] payload) {
            this.tnf = tnf; this.type = type; this.payload = payload;
        }
    }

    public static final int TNF_MEDIA = 0x02;       // RFC 2046 media

    /**
     * 在 AREA1 字节里找到 NDEF Message TLV（tag=0x03）并解析其 records。
     *
     * @param buf  AREA1 字节
     * @param off  起始偏移（其后 4 字节为头部，会被跳过）
     * @param len  总长
     * @return NDEF records（TLV 越界时返回已解析部分）
     */
    public static List<Record> parse(byte[] buf, int off, int len) {
        List<Record> records = new ArrayList<>();
        int end = off + len;
        // 跳过 4 字节头
        int p = off + 4;

        // The loop ends at a 0xFE terminator, at a TLV running past end, or at end itself, and
        // records found before that are kept. 0x00 is a one-byte NULL TLV with no length field.
        while (p < end) {
            int tag = buf[p] & 0xFF;
            if (tag == 0xFE) break;                // terminator
            if (tag == 0x00) { p++; continue; }    // NULL TLV
            int l = buf[p + 1] & 0xFF;
            int lLen = 1;
            // Length 0xFF switches to the 3-byte form with a big-endian 16-bit length, e.g. FF 01
            // 2C gives 300.
            if (l == 0xFF) {
                if (p + 3 >= end) break;
                l = ((buf[p + 2] & 0xFF) << 8) | (buf[p + 3] & 0xFF);
                lLen = 3;
            }
            int vStart = p + 1 + lLen;
            int vEnd = vStart + l;
            if (vEnd > end) break;
            // Every 0x03 TLV is parsed and its records are appended in order. Other tags are
            // stepped over by their length.
            if (tag == 0x03) {
                // NDEF Message TLV → 解 records
                List<Record> rs = parseMessage(buf, vStart, l);
                records.addAll(rs);
            }
            p = vEnd;
        }
        return records;
    }

    /** 解 NDEF Message（一系列 Record）。 */
    private static List<Record> parseMessage(byte[] buf, int off, int len) {
        List<Record> result = new ArrayList<>();
        int p = off;
        int end = off + len;
        // Three bytes are the least a record needs: header, type length and a one-byte payload
        // length.
        while (p + 3 <= end) {
            int hdr = buf[p] & 0xFF;
            // Header bits: 0x40 ME, 0x10 SR, 0x08 IL, and the low three bits are TNF. MB and CF
            // are not read.
            boolean me = (hdr & 0x40) != 0;     // ME
            boolean sr = (hdr & 0x10) != 0;     // SR（short）
            boolean il = (hdr & 0x08) != 0;     // IL
            int tnf = hdr & 0x07;
            int typeLen = buf[p + 1] & 0xFF;
            int payloadLen;
            int idx = p + 2;
            if (sr) {
                payloadLen = buf[idx] & 0xFF;
                idx += 1;
            } else {
                // 4 字节长度按大端读取
                payloadLen = ((buf[idx] & 0xFF) << 24) | ((buf[idx + 1] & 0xFF) << 16)
                        | ((buf[idx + 2] & 0xFF) << 8) | (buf[idx + 3] & 0xFF);
                idx += 4;
            }
            int idLen = 0;
            if (il) {
                // 读取 ID_LENGTH 字节（ID 字段位于 TYPE 之后）
                idLen = buf[idx] & 0xFF;
                idx += 1;
            }
            // ISO-8859-1 maps each type byte to one char, so typeLen bytes give typeLen chars.
            String type = new String(buf, idx, typeLen, StandardCharsets.ISO_8859_1);
            idx += typeLen + idLen;
            int end2 = idx + payloadLen;
            // A record whose payload runs past the message end stops parsing, and earlier records
            // are still returned.
            if (end2 > end) break;
            byte[] payload = new byte[payloadLen];
            System.arraycopy(buf, idx, payload, 0, payloadLen);
            result.add(new Record(tnf, type, payload));

            // ME=1 → Message 结束
            if (me) break;
            p = end2;
        }
        return result;
    }
}
