/*
 * Converts little-endian TLV value bytes to display text and back, driven by a DD variable
 * definition. decode switches on def.kind to read a float, a signed integer, an enum, a bit-flag
 * enum, ASCII, a date, or falls back to hex. The integer readers share readUnsignedLE, which reads
 * at most size bytes. pick chooses localized label or desc text by language. The public encode
 * methods build the byte forms used when writing.
 */
package com.quamevan.hhc.nfc.model;

import com.quamevan.hhc.nfc.dd.VariableDef;
import com.quamevan.hhc.nfc.util.Hex;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 字节数组 ↔ DD 变量值 编解码（小端）。
 */
public final class ValueCodec {

    private ValueCodec() {}

    /** 与 DD labelMap / maps key 对齐的语言键。 */
    public static final String LANG_EN = "ENGLISH";
    /**
     * pick falls back to this key when the requested language has no non-empty entry.
     */
    public static final String LANG_ZH = "中文";

    /**
     * 把 TLV 值按变量类型解码为可读文本。
     *
     * @param tlv  TLV（tag + 值字节，小端）
     * @param def  DD 变量定义
     * @param lang 显示语言 maps key（"ENGLISH" / "中文"）
     * @return 人类可读值（枚举 → desc；浮点 → 数字；未知 → hex）
     */
    public static String decode(Tlv tlv, VariableDef def, String lang) {
        byte[] v = tlv.getValue();
        // With no definition, the bytes are shown as hex.
        if (def == null) return Hex.encode(v);

        switch (def.kind) {
            case FLOAT: {
                // def.size is not used for floats: a value shorter than 4 bytes gets zero high
                // bytes, and bytes past the fourth are ignored.
                float f = readFloatLE(v);
                // DD display_format（printf）优先渲染
                if (def.displayFormat != null) return String.format(Locale.US, def.displayFormat, f);
                return Float.toString(f);
            }
            case INTEGER:
                // The value is sign-extended from its byte width: bytes 00 80 with size 2 read as
                // 32768 unsigned, then -32768.
                return Long.toString(readSignedLE(v, def.size));
            case ENUMERATED:
                return decodeEnum(def.enums, readUIntLE(v, def.size), lang);
            case BIT_ENUMERATED:
                return decodeBitEnum(def.bitEnums, readUIntLE(v, def.size), lang);
            case ASCII:
            case PACKED_ASCII:
                return decodeAscii(v);
            case DATE:
                return decodeDate(v);
            default:
                return Hex.encode(v);
        }
    }

    /** 小端 32-bit float（IEEE 754 单精度）。 */
    private static float readFloatLE(byte[] v) {
        int b0 = v.length > 0 ? v[0] & 0xFF : 0;
        int b1 = v.length > 1 ? v[1] & 0xFF : 0;
        int b2 = v.length > 2 ? v[2] & 0xFF : 0;
        int b3 = v.length > 3 ? v[3] & 0xFF : 0;
        int bits = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        return Float.intBitsToFloat(bits);
    }

    /** 小端 size 字节无符号整数。 */
    private static long readUIntLE(byte[] v, int size) {
        return readUnsignedLE(v, size);
    }

    /** 小端 size 字节有符号整数（二进制补码，与 {@link #encodeInt} 对应），如 FF FF → -1。 */
    private static long readSignedLE(byte[] v, int size) {
        // bits counts only the bytes actually present, so a value shorter than size is
        // sign-extended from its real length.
        int bits = 8 * Math.min(size, v.length);
        long r = readUnsignedLE(v, size);
        // Shifting left, then arithmetic-shifting right by 64-bits copies the top data bit into
        // the upper bits. For 0x8000 and 16 bits, both shifts are 48 and the result is -32768. A
        // full 8 bytes is already signed, and an empty value stays 0.
        return bits > 0 && bits < 64 ? (r << (64 - bits)) >> (64 - bits) : r;
    }

    /** 公开版：给任意字节切片做小端无符号整数读取（不依赖 {@link Tlv}）。 */
    public static long readUnsignedLE(byte[] v, int size) {
        // n clamps to both size and the array length, so missing high bytes count as zero, extra
        // bytes are ignored, and a size of 0 or less yields 0.
        int n = Math.min(size, v.length);
        long r = 0;
        for (int i = 0; i < n; i++) {
            r |= ((long) (v[i] & 0xFF)) << (8 * i);
        }
        return r;
    }

    /** 取枚举值 desc（按 lang 选）；未命中回显"未知(N)"。 */
    private static String decodeEnum(List<VariableDef.EnumItem> enums, long v, String lang) {
        if (enums != null) {
            for (VariableDef.EnumItem e : enums) {
                // The first item whose value equals the unsigned reading wins.
                if (e.value == v) return pick(e.desc, lang);
            }
        }
        return (LANG_EN.equals(lang) ? "Unknown (" : "未知(") + v + ")";
    }

    /** BIT_ENUMERATED：把每个命中的 bit 的 desc 用 " | " 串接。 */
    private static String decodeBitEnum(List<VariableDef.EnumItem> bits, long v, String lang) {
        if (bits == null || bits.isEmpty()) return Long.toString(v);
        StringBuilder sb = new StringBuilder();
        for (VariableDef.EnumItem b : bits) {
            // Each item acts as a mask: v = 5 with items 1 and 4 gives "desc1 | desc4".
            if ((v & b.value) != 0) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(pick(b.desc, lang));
            }
        }
        // When no bit matched, the raw number is shown instead of an empty string.
        return sb.length() > 0 ? sb.toString() : Long.toString(v);
    }

    private static String decodeAscii(byte[] v) {
        // ASCII 尾随 0x00 / 空格截掉（固定长字段补零）
        String s = new String(v, StandardCharsets.ISO_8859_1);
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            // Only trailing NUL and space characters are trimmed; leading spaces and embedded NULs
            // remain.
            if (c == 0x00 || c == 0x20) end--;
            else break;
        }
        return s.substring(0, end);
    }

    private static String decodeDate(byte[] v) {
        // Y+2000 / M / D
        if (v.length < 3) return Hex.encode(v);
        // The first byte is an offset from 2000; month and day are taken raw without range checks.
        int y = 2000 + (v[0] & 0xFF);
        int m = v[1] & 0xFF;
        int d = v[2] & 0xFF;
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
    }

    /** 按 lang 取文案；不命中退到中文；再不命中取第一个值。 */
    public static String pick(Map<String, String> m, String lang) {
        if (m == null || m.isEmpty()) return "";
        String s = m.get(lang);
        if (s != null && !s.isEmpty()) return s;
        // 退到中文
        s = m.get(LANG_ZH);
        if (s != null && !s.isEmpty()) return s;
        // Returns the first value in the map's iteration order, even if it is empty.
        for (String v : m.values()) return v;
        return "";
    }

    // ===== 写入侧编码（GUI 输入 → 小端 value 字节）=====

    /** 小端 size 字节整数编码（INTEGER / ENUMERATED 通用）。 */
    public static byte[] encodeInt(long v, int size) {
        byte[] out = new byte[size];
        // Only the low size bytes are kept: -1 with size 2 gives FF FF, and 300 with size 1 gives
        // 0x2C.
        for (int i = 0; i < size; i++) out[i] = (byte) (v >>> (8 * i));
        return out;
    }

    /** 小端 32-bit float 编码。 */
    public static byte[] encodeFloat(double d) {
        // The double is narrowed to float first, so precision beyond single precision is lost.
        int bits = Float.floatToRawIntBits((float) d);
        return new byte[]{(byte) bits, (byte) (bits >>> 8),
                (byte) (bits >>> 16), (byte) (bits >>> 24)};
    }

    /** ASCII 编码，超长截断 / 不足补 0x00。 */
    public static byte[] encodeAscii(String s, int size) {
        byte[] out = new byte[size];
        byte[] src = s.getBytes(StandardCharsets.ISO_8859_1);
        // For example, "AB" with size 4 becomes 41 42 00 00.
        System.arraycopy(src, 0, out, 0, Math.min(src.length, size));
        return out;
    }
}
