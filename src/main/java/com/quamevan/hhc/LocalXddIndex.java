/*
 * Looks up manufacturer and model names for a device from an optional JSON index file kept in each
 * given root directory. Each file is parsed once into three maps of decreasing precision and
 * cached by absolute path. A cached copy is reused while the file's modification time and length
 * are unchanged. lookup walks the roots in order and, inside each, falls back from an exact DD
 * revision to the best entry for the device revision and then to the best entry for the device
 * type.
 */
package com.quamevan.hhc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可选的本地 {@code dd_index.json} 索引，用于按设备标识查找厂商名与型号。
 *
 * <p>索引文件位于各根目录下，按路径缓存；文件大小或修改时间变化后自动重新解析。</p>
 */
final class LocalXddIndex {

    static final String FILE_NAME = "dd_index.json";

    /**
     * Shared across threads; entries are replaced, never removed, when a file changes.
     */
    private static final ConcurrentHashMap<String, Index> CACHE = new ConcurrentHashMap<>();

    private LocalXddIndex() {}

    static Names lookup(List<File> roots, int mfgId, int devId, int devRev, int ddRev) {
        if (roots == null || roots.isEmpty()) return null;
        // Ids become zero-padded uppercase hex, so mfgId 0x1E6, devId 0x12 and devRev 3 give the
        // key 0001E6/0012/3; index entries match only if their mfr and dev text uses the same
        // padding.
        String mfg = normHex(String.format(Locale.ROOT, "%06X", mfgId & 0x00FF_FFFF));
        String dev = normHex(String.format(Locale.ROOT, "%04X", devId & 0xFFFF));
        String version = mfg + "/" + dev + "/" + (devRev & 0xFF);
        for (File root : roots) {
            Index idx = load(root);
            if (idx == null) continue;
            Names n = null;
            // A negative ddRev skips the exact tier and starts at the device-revision tier.
            if (ddRev >= 0) n = idx.byVersion.get(version + "/" + (ddRev & 0xFF));
            if (n == null) n = idx.byDevRev.get(version);
            if (n == null) n = idx.byDev.get(mfg + "/" + dev);
            // The first root with any hit wins, even if a later root has an exact revision match.
            if (n != null) return n;
        }
        return null;
    }

    private static Index load(File root) {
        File indexFile = new File(root, FILE_NAME);
        if (!indexFile.isFile() || !indexFile.canRead()) return null;
        long lm = indexFile.lastModified();
        long len = indexFile.length();
        String key = indexFile.getAbsolutePath();
        Index cached = CACHE.get(key);
        // Unlocked fast path; the check is repeated inside the lock so concurrent callers parse a
        // changed file only once.
        if (cached != null && cached.lastModified == lm && cached.length == len) return cached;
        synchronized (LocalXddIndex.class) {
            cached = CACHE.get(key);
            if (cached != null && cached.lastModified == lm && cached.length == len) return cached;
            try {
                Index idx = parse(indexFile, lm, len);
                CACHE.put(key, idx);
                return idx;
            } catch (Exception e) {
                // Parse failures are not cached, so a broken file is retried on every lookup until
                // it parses.
                return null;
            }
        }
    }

    private static Index parse(File indexFile, long lm, long len) throws Exception {
        byte[] data;
        try (InputStream is = new FileInputStream(indexFile)) {
            data = readAll(is);
        }
        JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
        Index idx = new Index(lm, len);
        Map<String, Integer> bestByVersion = new HashMap<>();
        Map<String, Integer> bestScoreByDev = new HashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject o = entries.optJSONObject(i);
            if (o == null) continue;
            String mfg = normHex(optText(o, "mfr"));
            String dev = normHex(optText(o, "dev"));
            int devRev = o.optInt("devRev", -1);
            int ddRev = o.optInt("ddRev", -1);
            // Entries lacking mfr, dev or a non-negative devRev cannot form a key and are skipped.
            if (mfg.isEmpty() || dev.isEmpty() || devRev < 0) continue;
            Names names = new Names(optText(o, "mfrName"), optText(o, "model"));
            // An entry is kept if at least one of the two names is non-blank.
            if (names.isEmpty()) continue;
            String version = mfg + "/" + dev + "/" + (devRev & 0xFF);
            // Exact-revision entries overwrite one another, so the last duplicate in the file
            // wins.
            if (ddRev >= 0) idx.byVersion.put(version + "/" + (ddRev & 0xFF), names);
            // 优先更高 DD revision；字段缺失时按 -1 计，同分时后出现的条目生效。
            int selectedRev = ddRev >= 0 ? ddRev : -1;
            Integer prev = bestByVersion.get(version);
            // The comparison uses >=, so among entries with equal ddRev, or both missing it as -1,
            // the later one replaces the earlier.
            if (prev == null || selectedRev >= prev) {
                bestByVersion.put(version, selectedRev);
                idx.byDevRev.put(version, names);
            }
            String devKey = mfg + "/" + dev;
            // Device revision ranks above DD revision: devRev 2 with ddRev 5 scores 0x205 = 517
            // and beats devRev 1 with ddRev 9 at 0x109 = 265; a missing ddRev counts as 0 here.
            int score = (devRev << 8) | (ddRev >= 0 ? ddRev : 0);
            Integer prevDev = bestScoreByDev.get(devKey);
            if (prevDev == null || score >= prevDev) {
                bestScoreByDev.put(devKey, score);
                idx.byDev.put(devKey, names);
            }
        }
        return idx;
    }

    private static String optText(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        String s = o.optString(key, null);
        // Blank or whitespace-only values become null, so normHex turns them into empty strings
        // that fail the key check.
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static String normHex(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static final class Index {
        final long lastModified;
        final long length;
        final Map<String, Names> byVersion = new HashMap<>();
        final Map<String, Names> byDevRev = new HashMap<>();
        final Map<String, Names> byDev = new HashMap<>();

        Index(long lastModified, long length) {
            this.lastModified = lastModified;
            this.length = length;
        }
    }

    static final class Names {
        final String mfrName;
        final String model;
        Names(String mfrName, String model) {
            this.mfrName = mfrName;
            this.model = model;
        }
        boolean isEmpty() {
            return blank(mfrName) && blank(model);
        }
        private static boolean blank(String s) {
            return s == null || s.trim().isEmpty();
        }
    }
}
