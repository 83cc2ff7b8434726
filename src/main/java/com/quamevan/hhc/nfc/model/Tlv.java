/*
 * Holds one tag and its value bytes; the array is stored and returned as given, so callers share
 * it.
 */
package com.quamevan.hhc.nfc.model;

/** 一条 TLV 记录：标签与值（长度即 value.length）。 */
public final class Tlv {
    private final int tag;
    private final byte[] value;

    public Tlv(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }
}
