/*
 * Mutable record filled field by field by DdLoader.parseVar; kind decides which group of type
 * fields is filled, and the other groups stay null.
 */
package com.quamevan.hhc.nfc.dd;

import java.util.List;
import java.util.Map;

/**
 * 设备描述 (Device Description, DD) 中的一个变量定义。
 * 来自 VARIABLES.VARIABLE 节点。
 */
public class VariableDef {

    public enum Kind {
        INTEGER, FLOAT, ENUMERATED, BIT_ENUMERATED,
        ASCII, PACKED_ASCII, DATE, UNKNOWN
    }

    public String id;
    public String cls;
    /**
     * isWritable compares case-insensitively, so "write" also counts as writable, and any other
     * value is read-only.
     */
    public String handling = "READ"; // READ/WRITE
    public Kind kind = Kind.UNKNOWN;
    public int size;              // 字节大小（SIZE）
    public Map<String, String> label; // 多语言
    public Map<String, String> help;

    // INTEGER / FLOAT 的常量
    public Long defLong, minLong, maxLong;
    /**
     * The numeric fields are boxed, so null means the key was absent from the DD.
     */
    public Double defDouble, minDouble, maxDouble;
    public String displayFormat;

    // ENUMERATED / BIT_ENUMERATED
    public List<EnumItem> enums;
    public List<EnumItem> bitEnums;

    // ASCII / PACKED_ASCII
    public String defAscii;

    // UNIT 字符串
    public String unitString;

    /**
     * Only a HANDLING of WRITE, in any letter case, makes the variable writable.
     */
    public boolean isWritable() {
        return "WRITE".equalsIgnoreCase(handling);
    }

    /**
     * One enum choice: its numeric value and a map of its description by language key.
     */
    public static class EnumItem {
        public final long value;
        public final Map<String, String> desc;
        public EnumItem(long v, Map<String, String> d) { value = v; desc = d; }
    }
}
