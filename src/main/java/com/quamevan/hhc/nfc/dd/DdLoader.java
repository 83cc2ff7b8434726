/*
 * Builds a lookup from variable ID to VariableDef out of two DD JSON documents, reading each one
 * from its EDD_ROOT object. For each document the UNITS table is loaded before VARIABLES, because
 * parseVar resolves a variable's UNIT constant against the units loaded so far. Both documents
 * write into the same two maps, so any ID or unit ID repeated in the langJson document overwrites
 * the entry from battJson. Missing sections are skipped quietly, but a malformed element inside an
 * array throws JSONException out of from.
 */
package com.quamevan.hhc.nfc.dd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载两份 DD JSON，提供 ID -&gt; VariableDef 的查表。
 */
public class DdLoader {

    /**
     * Keyed by the variable's ID string; when an ID appears more than once, the definition parsed
     * last is kept.
     */
    private final Map<String, VariableDef> byId = new HashMap<>();
    /**
     * Maps unit ID to display string and is used only while parsing, to fill unitString.
     */
    private final Map<String, String> units = new HashMap<>();

    private DdLoader() {}

    /**
     * Either argument may be null or lack EDD_ROOT; that gives an empty or partial loader, not an
     * error.
     */
    public static DdLoader from(JSONObject battJson, JSONObject langJson) throws JSONException {
        DdLoader l = new DdLoader();
        if (battJson != null) {
            JSONObject root = battJson.optJSONObject("EDD_ROOT");
            if (root != null) {
                // Units go first because loadVars looks constants up in units. A battJson variable
                // can't see units that only langJson defines, since langJson is loaded afterwards.
                l.loadUnits(root);
                l.loadVars(root);
            }
        }
        if (langJson != null) {
            JSONObject root = langJson.optJSONObject("EDD_ROOT");
            if (root != null) {
                l.loadUnits(root);
                l.loadVars(root);
            }
        }
        return l;
    }

    /**
     * Returns null for an ID that neither document defined.
     */
    public VariableDef get(String id) { return byId.get(id); }
    public int size() { return byId.size(); }

    // ---------- 加载 ----------

    private void loadUnits(JSONObject root) throws JSONException {
        JSONObject u = root.optJSONObject("UNITS");
        if (u == null) return;
        JSONArray arr = u.optJSONArray("UNIT");
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws if an element isn't an object; a missing ID or STRING is read
            // as an empty string.
            JSONObject o = arr.getJSONObject(i);
            units.put(o.optString("ID"), o.optString("STRING"));
        }
    }

    private void loadVars(JSONObject root) throws JSONException {
        JSONObject vs = root.optJSONObject("VARIABLES");
        if (vs == null) return;
        JSONArray arr = vs.optJSONArray("VARIABLE");
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            VariableDef d = parseVar(arr.getJSONObject(i));
            byId.put(d.id, d);
        }
    }

    private VariableDef parseVar(JSONObject o) throws JSONException {
        VariableDef d = new VariableDef();
        d.id = o.optString("ID");
        d.cls = o.optString("CLASS");
        // A variable with no HANDLING defaults to READ, so isWritable reports it as read-only.
        d.handling = o.optString("HANDLING", "READ");
        d.label = readLangMap(o.optJSONObject("LABEL"));
        d.help = readLangMap(o.optJSONObject("HELP"));

        // TYPE keys are tested in this fixed order and the first match wins. A TYPE with none of
        // them leaves kind as UNKNOWN, and DATE sets only the kind.
        JSONObject type = o.optJSONObject("TYPE");
        if (type != null) {
            // SIZE becomes 0 when absent, including when TYPE itself is missing.
            d.size = type.optInt("SIZE", 0);
            if (type.has("INTEGER")) {
                d.kind = VariableDef.Kind.INTEGER;
                applyNum(type.getJSONObject("INTEGER"), d, false);
            } else if (type.has("FLOAT")) {
                d.kind = VariableDef.Kind.FLOAT;
                applyNum(type.getJSONObject("FLOAT"), d, true);
            } else if (type.has("ENUMERATED")) {
                d.kind = VariableDef.Kind.ENUMERATED;
                d.enums = readEnums(type.getJSONObject("ENUMERATED").optJSONArray("ENUM"));
            } else if (type.has("BIT_ENUMERATED")) {
                d.kind = VariableDef.Kind.BIT_ENUMERATED;
                d.bitEnums = readEnums(type.getJSONObject("BIT_ENUMERATED").optJSONArray("BIT_ENUM"));
            } else if (type.has("ASCII")) {
                d.kind = VariableDef.Kind.ASCII;
                d.defAscii = type.getJSONObject("ASCII").optString("DEFAULT_VALUE");
            } else if (type.has("PACKED_ASCII")) {
                d.kind = VariableDef.Kind.PACKED_ASCII;
                d.defAscii = type.getJSONObject("PACKED_ASCII").optString("DEFAULT_VALUE");
            } else if (type.has("DATE")) {
                d.kind = VariableDef.Kind.DATE;
            }
        }

        JSONObject unitObj = o.optJSONObject("UNIT");
        if (unitObj != null) {
            // unitString is set only when CONSTANT is non-empty and already present in units;
            // otherwise it stays null, and the adapter then shows no unit.
            String c = unitObj.optString("CONSTANT", "");
            if (!c.isEmpty() && units.containsKey(c)) d.unitString = units.get(c);
        }
        return d;
    }

    /**
     * Only keys that are present are copied, so missing bounds or defaults stay null in the boxed
     * fields. getDouble or getLong throws JSONException when a value can't be read as a number.
     */
    private void applyNum(JSONObject numObj, VariableDef d, boolean isFloat) throws JSONException {
        if (isFloat) {
            if (numObj.has("DEFAULT_VALUE")) d.defDouble = numObj.getDouble("DEFAULT_VALUE");
            if (numObj.has("MIN_VALUE")) d.minDouble = numObj.getDouble("MIN_VALUE");
            if (numObj.has("MAX_VALUE")) d.maxDouble = numObj.getDouble("MAX_VALUE");
            d.displayFormat = numObj.optString("DISPLAY_FORMAT", null);
        } else {
            if (numObj.has("DEFAULT_VALUE")) d.defLong = numObj.getLong("DEFAULT_VALUE");
            if (numObj.has("MIN_VALUE")) d.minLong = numObj.getLong("MIN_VALUE");
            if (numObj.has("MAX_VALUE")) d.maxLong = numObj.getLong("MAX_VALUE");
        }
    }

    /**
     * A null array gives an empty list rather than null. Each element must have a numeric VALUE,
     * or getLong throws.
     */
    private static List<VariableDef.EnumItem> readEnums(JSONArray arr) throws JSONException {
        List<VariableDef.EnumItem> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            long v = o.getLong("VALUE");
            Map<String, String> desc = readLangMap(o.optJSONObject("DESCRIPTION"));
            out.add(new VariableDef.EnumItem(v, desc));
        }
        return out;
    }

    /**
     * Copies every key with its value as a string, for example a language code to its text; null
     * input gives an empty map.
     */
    private static Map<String, String> readLangMap(JSONObject o) {
        Map<String, String> map = new HashMap<>();
        if (o == null) return map;
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            map.put(k, o.optString(k));
        }
        return map;
    }
}
