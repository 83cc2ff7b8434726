/*
 * Computes the 16-bit CRC described below over a byte range, feeding each byte in most-significant
 * bit first from 0xFFFF.
 */
package com.quamevan.hhc.nfc.util;

/**
 * CRC-16/CCITT（poly 0x1021，init 0xFFFF，无 reflect，xorout 0）。
 * 印证向量：{@code CRC16("123456789") = 0x29B1}。
 */
public final class Crc16 {
    private Crc16() {
    }

    public static int compute(byte[] data) {
        return compute(data, 0, data.length);
    }

    public static int compute(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                // The left shift can push bits past bit 15, so masking keeps crc in 0..0xFFFF.
                crc &= 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }
}
