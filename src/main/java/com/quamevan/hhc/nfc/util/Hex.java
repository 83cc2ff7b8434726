/*
 * Turns bytes into uppercase hex text, either packed or space-separated, and parses hex text back
 * into bytes. Each byte becomes two DIGITS characters taken from its high and low nibble.
 */
package com.quamevan.hhc.nfc.util;

/** 大写 hex 编解码工具。 */
public final class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    public static String encode(byte[] data, int offset, int length) {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int v = data[offset + i] & 0xFF;
            // v >>> 4 selects the high nibble and v & 0x0F the low one, so 0xB0 becomes "B0".
            out[i * 2] = DIGITS[v >>> 4];
            out[i * 2 + 1] = DIGITS[v & 0x0F];
        }
        return new String(out);
    }

    /** 空格分隔的 hex（如 {@code "02 00 B0"}），用于 NFC 日志/调试输出。 */
    public static String encodeSpaced(byte[] data, int offset, int length) {
        // The capacity of length*3 covers two digits and one separator per byte.
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = 0; i < length; i++) {
            // Separators go only between bytes, so {0x02, 0x00} gives "02 00" with no trailing
            // space.
            if (i > 0) sb.append(' ');
            int v = data[offset + i] & 0xFF;
            sb.append(DIGITS[v >>> 4]).append(DIGITS[v & 0x0F]);
        }
        return sb.toString();
    }

    /** 解码 hex 字符串（容忍空白；奇数长度时忽略最后一个字符）。 */
    public static byte[] decode(String hex) {
        String clean = hex.replaceAll("\\s", "");
        // Integer division rounds down, so "ABC" yields the single byte 0xAB and an empty string
        // yields an empty array.
        int n = clean.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) ((Character.digit(clean.charAt(i * 2), 16) << 4)
                    | Character.digit(clean.charAt(i * 2 + 1), 16));
        }
        return out;
    }
}
