package com.quamevan.hhc.utils;

import com.quamevan.hhc.nfc.util.Hex;

/**
 * 日志用的 hex 文本（大写，见 {@link Hex}）。
 */
public final class HexUtils {
    private HexUtils() {
    }

    /** Two digits a byte, no separator. */
    public static String bytesToHex(byte[] data) {
        return Hex.encode(data);
    }

    /** Space-separated pairs, e.g. "02 00 B0". */
    public static String toHexString(byte[] data) {
        return Hex.encodeSpaced(data, 0, data.length);
    }

    /** Four digits, e.g. 0x0403 gives "0403". */
    public static String toHexString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
