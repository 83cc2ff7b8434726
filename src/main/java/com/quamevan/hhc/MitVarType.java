/*
 * INTEGER is code 0, FLOAT is 1, and so on; inserting or reordering constants shifts every later
 * code.
 */
package com.quamevan.hhc;

/**
 * 变量类型；顺序即 {@link HhcNative#getVarType} 给出的类型码。
 */
public enum MitVarType {
    INTEGER,
    FLOAT,
    ENUMERATED,
    BIT_ENUMERATED,
    ASCII,
    PACKED_ASCII,
    PASSWORD,
    BITSTRING,
    TIME,
    DATE_AND_TIME,
    DATE,
    VISIBLE,
    UNSIGNED_INTEGER,
    OCTET,
    TIME_VALUE,
    DOUBLE,
    EUC,
    DURATION,
    INDEX,
    BUTT
}
