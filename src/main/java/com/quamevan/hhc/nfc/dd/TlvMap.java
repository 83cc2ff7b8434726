/*
 * Holds a table from integer TLV tags to variable ID strings, read from a flat JSON object whose
 * keys are decimal tag numbers.
 */
package com.quamevan.hhc.nfc.dd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TLV tag -&gt; 变量 ID 的映射。
 */
public class TlvMap {

    private final Map<Integer, String> map = new HashMap<>();

    private TlvMap() {}

    public static TlvMap from(JSONObject tlvJson) throws JSONException {
        TlvMap m = new TlvMap();
        if (tlvJson == null) return m;
        // A key "17" is stored as tag 17, and a key that doesn't parse as an int is skipped, not
        // reported.
        Iterator<String> keys = tlvJson.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            try {
                int tag = Integer.parseInt(k);
                m.map.put(tag, tlvJson.getString(k));
            } catch (NumberFormatException ignored) {
                // 忽略非数字 key
            }
        }
        return m;
    }

    /**
     * Returns null for a tag not in the table.
     */
    public String getVarName(int tag) {
        return map.get(tag);
    }

    public int size() { return map.size(); }
}
