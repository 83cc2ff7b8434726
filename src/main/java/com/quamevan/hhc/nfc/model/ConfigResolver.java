package com.quamevan.hhc.nfc.model;

import com.quamevan.hhc.nfc.dd.DdLoader;
import com.quamevan.hhc.nfc.dd.TlvMap;
import com.quamevan.hhc.nfc.dd.VariableDef;
import com.quamevan.hhc.nfc.util.Hex;

import java.util.ArrayList;
import java.util.List;

/**
 * AREA2 TLV 列表 → 配置项列表（DD 解码 + 兜底）。
 *
 * <p>解码顺序（每个 TLV）：
 * <ol>
 *   <li>tag 命中 TLV 表且 DD 有定义 → 按 DD 变量的 type+size+enum 解码</li>
 *   <li>未命中 → 原样输出 hex，不可写</li>
 * </ol>
 */
public final class ConfigResolver {

    private ConfigResolver() {}

    /**
     * @param tlvs   AREA2 TLV 列表（顺序保持）
     * @param tlvMap TLV 表（tag→变量id）
     * @param ddLoader DD 加载器（变量定义）
     * @param lang   显示语言 maps key（"ENGLISH"/"中文"）
     */
    public static List<ConfigItem> resolve(List<Tlv> tlvs, TlvMap tlvMap,
                                           DdLoader ddLoader, String lang) {
        // The output keeps the input order and size: one item per TLV, unknown tags included.
        List<ConfigItem> items = new ArrayList<>(tlvs.size());
        for (Tlv tlv : tlvs) {
            String varId = tlvMap.getVarName(tlv.getTag());
            VariableDef def = (varId == null) ? null : ddLoader.get(varId);

            String value;
            // Only a TLV with a DD definition can become writable. Both fallback branches stay
            // read-only.
            boolean writable = false;
            String name;
            String label;
            if (def != null) {
                name = def.id;
                label = ValueCodec.pick(def.label, lang);
                // A missing or empty label falls back to the DD id, so no item shows a blank
                // label.
                if (label == null || label.isEmpty()) label = name;
                value = ValueCodec.decode(tlv, def, lang);
                writable = def.isWritable();
            } else if (varId != null) {
                // DD 里没这个 id → 兜底
                name = varId;
                value = Hex.encode(tlv.getValue());
                label = name;
            } else {
                // tag 未命中 TLV 表 → 名称显示"未知(0xNN)"，值显示 hex
                name = String.format(unknownVarTpl(lang), tlv.getTag());
                label = name;
                value = Hex.encode(tlv.getValue());
            }
            // rawValue is the TLV's own value array, passed on for writing back.
            items.add(new ConfigItem(tlv.getTag(), varId, name, label, value,
                    tlv.getValue(), writable, def));
        }
        return items;
    }

    private static String unknownVarTpl(String lang) {
        // Any lang other than LANG_EN gets the Chinese template. Tag 0x1A renders as "Unknown
        // (0x1A)".
        return ValueCodec.LANG_EN.equals(lang) ? "Unknown (0x%02X)" : "未知(0x%02X)";
    }
}
