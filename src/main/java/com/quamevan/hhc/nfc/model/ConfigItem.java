package com.quamevan.hhc.nfc.model;

import com.quamevan.hhc.nfc.dd.VariableDef;

/**
 * 解码后的单条配置项（一个 TLV + 对应变量定义）。
 */
public class ConfigItem {

    /** TLV tag。 */
    public final int tlvTag;
    /** 变量名（映射到 DD）；未映射为 null。 */
    public final String varId;
    /** 名称（DD 变量 id；未映射取 varId 或"未知"文案）。 */
    public final String name;
    /** 变量标签（DD label 按 lang 选；未映射等同 name）。 */
    public final String label;
    /** 格式化后的值。 */
    public final String valueText;
    /** 原始值字节（小端），供写入回传。 */
    public final byte[] rawValue;
    /** 是否可写。 */
    public final boolean writable;
    /** 对应的变量定义（未映射为 null）。 */
    public final VariableDef def;

    /**
     * Arrays and def are stored as given, without copying. ConfigResolver sets writable true only
     * when a DD definition was found. Unmapped items carry their value as hex text.
     */
    public ConfigItem(int tlvTag, String varId, String name, String label, String valueText,
                      byte[] rawValue, boolean writable, VariableDef def) {
        this.tlvTag = tlvTag;
        this.varId = varId;
        this.name = name;
        this.label = label;
        this.valueText = valueText;
        this.rawValue = rawValue;
        this.writable = writable;
        this.def = def;
    }

    /** 是否映射到了 DD 变量（false = 未知 tag，仅展示）。 */
    public boolean isMapped() { return def != null; }
}
