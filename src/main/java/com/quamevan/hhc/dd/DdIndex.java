/*
 * Loads a JSON array of DD version entries from the app assets, a local file or an HTTP URL on a
 * background thread. It parses them into manufacturer and device groups and publishes the result
 * as one process-wide instance, read through get(). All three loaders share the static sInstance
 * field. The file and URL loaders also share sLoading and sError under LOAD_LOCK, so only one of
 * those two runs at a time. Once loaded, lookups go by manufacturer string or by a "MMMMMM/DDDD"
 * device key, and find/findGeneric pick one version entry for a device. The static file helpers
 * then map an entry's relative paths under a local directory and check whether those files are
 * present.
 */
package com.quamevan.hhc.dd;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备描述(DD)索引。
 *
 * <p>解析 {@code dd_index.json}：按厂商/设备分组，每台设备可有多个“版本”条目，
 * 由 {@code (设备软件版本, DD 版本)} 二维决定。
 *
 * <p>可从 assets、本地文件或线上 URL 加载，结果统一通过 {@link #get()} 取得。
 */
public final class DdIndex {

    private static final String TAG = "DdIndex";
    public static final String ASSET_PATH = "dd/dd_index.json";

    /** 线上索引地址。 */
    public static final String CATALOG_URL = "https://dd-catalog.example/dd_index.json";

    /**
     * Guards the check-and-set of sLoading, so two concurrent callers of the file or URL loaders
     * cannot both start a thread.
     */
    private static final Object LOAD_LOCK = new Object();
    /**
     * Volatile so that a UI thread sees an instance that a loader thread writes, with no further
     * locking.
     */
    private static volatile DdIndex sInstance;
    /**
     * True from the moment a file or URL load claims the lock until its thread finishes; loadAsync
     * neither reads nor sets it.
     */
    private static volatile boolean sLoading;
    /**
     * 最近一次索引加载失败信息。null = 成功或从未尝试。
     */
    private static volatile String sError;

    /**
     * 版本条目（DD 文件与同版本 sym 的相对路径）。
     */
    public static final class Entry {
        /**
         * mfr and dev are joined as "mfr/dev" to form the device key, so lookups by numeric ids
         * only match when the JSON holds six- and four-digit uppercase hex strings.
         */
        public String mfr;
        public String mfrName;
        public String dev;
        public int devRev;   // 设备软件版本(V)
        public int ddRev;    // DD 版本
        public String category;     // 设备类别, 可空
        public String description;  // 简述, 可空
        public Boolean enhanced;    // null=未知
        public String source;       // 数据来源, 可空
        public String model;        // 型号名, 可空
        /**
         * Maps a file kind such as "xdd", "fm8", "fm6" or "sym" to a relative path, in the order
         * the JSON iterator yields the keys.
         */
        public final Map<String, String> files = new LinkedHashMap<>();

        /** DD 文件相对路径(优先 .xdd, 其次 .fm8/.fm6) */
        public String ddRelPath() {
            // Precedence is xdd, then fm8, then fm6. parse drops any entry for which this returns
            // null, so every entry in a loaded index has a DD path.
            String xdd = files.get("xdd");
            if (xdd != null) return xdd;
            String fm8 = files.get("fm8");
            if (fm8 != null) return fm8;
            return files.get("fm6");
        }

        /** sym 相对路径; 无则 null */
        public String symRelPath() {
            return files.get("sym");
        }

        /** 用于显示的 DD 文件名 (含扩展名, 不含目录) */
        public String ddFileName() {
            String p = ddRelPath();
            if (p == null) return "(无 DD 文件)";
            // Only '/' is treated as a separator, so "a/b/c.xdd" becomes "c.xdd" while backslashes
            // are kept.
            int i = p.lastIndexOf('/');
            return i >= 0 ? p.substring(i + 1) : p;
        }
    }

    /** 厂商分组 */
    public static final class Maker {
        public final String mfr;
        /**
         * Filled from the first parsed entry of this maker that has a non-null mfrName.
         */
        public String mfrName;
        public final List<Device> devices = new ArrayList<>();

        Maker(String mfr) { this.mfr = mfr; }
    }

    /** 设备分组 */
    public static final class Device {
        public final String mfr;
        public final String dev;
        /**
         * Filled from the first parsed entry of this device that has a non-null model.
         */
        public String model;
        /**
         * Sorted by descending ddRev once parse finishes; the last fallback in find relies on that
         * order.
         */
        public final List<Entry> versions = new ArrayList<>();

        Device(String mfr, String dev) { this.mfr = mfr; this.dev = dev; }

        /** 显示用型号：已解析的 model，无则 null */
        public String displayModel() {
            return model;
        }
    }

    /**
     * makers is sorted by display name, while byMfr and byDevice are TreeMaps keyed by the raw mfr
     * string and by "mfr/dev".
     */
    private final List<Maker> makers;
    private final Map<String, Maker> byMfr;
    private final Map<String, Device> byDevice;

    private DdIndex(List<Maker> makers, Map<String, Maker> byMfr, Map<String, Device> byDevice) {
        this.makers = makers;
        this.byMfr = byMfr;
        this.byDevice = byDevice;
    }

    /** 当前已加载实例，尚未加载时为 null */
    public static DdIndex get() { return sInstance; }

    /** 索引是否正在异步加载（拉取/解析中）。 */
    public static boolean isLoading() { return sLoading; }

    /** 最近一次加载失败信息；无错误为 null。 */
    public static String error() { return sError; }

    /**
     * 异步拉取线上索引。成功写入 {@link #get()}；失败记入 {@link #error()}。
     * 已加载时直接回调；正在加载时忽略本次调用。
     */
    public static void loadFromUrlAsync(String url, final Runnable onReady) {
        // Fast path without locking: when an index already exists, onReady runs at once on the
        // caller's thread.
        if (sInstance != null) { if (onReady != null) onReady.run(); return; }
        // Re-checks under the lock. If another file or URL load is in progress, this caller's
        // onReady is dropped and only the running loader's callback fires.
        synchronized (LOAD_LOCK) {
            if (sInstance != null) { if (onReady != null) onReady.run(); return; }
            if (sLoading) return;
            sLoading = true;
            // Clears the previous failure so that error() reflects only this attempt.
            sError = null;
        }
        new Thread(() -> {
            try {
                // The index is fully built before assignment, so get() never sees a half-built
                // index; on failure sInstance keeps its old value.
                sInstance = parse(httpGet(url));
                Log.i(TAG, "索引加载完成：" + sInstance.makers.size() + " 个厂商，"
                        + sInstance.byDevice.size() + " 台设备");
            } catch (Exception e) {
                // Produces, for example, "IOException: HTTP 404" when httpGet rejects a 404
                // status, or just the class name when the exception has no message.
                sError = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
                Log.e(TAG, "索引加载失败 " + url + ": " + e);
            } finally {
                // sLoading is reset before the callback so that a callback which sees get()==null
                // can retry at once; onReady runs on this worker thread, not the main thread.
                sLoading = false;
                if (onReady != null) onReady.run();
            }
        }, "dd-index-http").start();
    }

    /**
     * 异步加载本地索引文件。成功写入 {@link #get()}；失败记入 {@link #error()}。
     * 已加载时直接回调；正在加载时忽略本次调用。
     */
    public static void loadFromFileAsync(final File file, final Runnable onReady) {
        if (sInstance != null) { if (onReady != null) onReady.run(); return; }
        synchronized (LOAD_LOCK) {
            if (sInstance != null) { if (onReady != null) onReady.run(); return; }
            if (sLoading) return;
            sLoading = true;
            sError = null;
        }
        new Thread(() -> {
            try {
                // Same flow as the URL loader, but the index text comes from the whole file
                // decoded as UTF-8.
                sInstance = parse(readFile(file));
                Log.i(TAG, "本地索引加载完成：" + sInstance.makers.size() + " 个厂商，"
                        + sInstance.byDevice.size() + " 台设备");
            } catch (Exception e) {
                sError = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
                Log.e(TAG, "本地索引加载失败 " + file + ": " + e);
            } finally {
                sLoading = false;
                if (onReady != null) onReady.run();
            }
        }, "dd-index-file").start();
    }

    private static String readFile(File f) throws IOException {
        try (InputStream is = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The whole stream is buffered before decoding, so a multibyte character split across
            // two 8 KB reads still decodes correctly.
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** HTTP GET 线上索引（禁缓存）。 */
    private static String httpGet(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            // Waits up to 15 s to connect and 60 s between reads; caching is disabled both locally
            // and through the request header.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            // Any status other than exactly 200, such as 204 or 304, becomes an IOException, which
            // the URL loader records in error().
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream is = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * 异步加载 assets 离线索引 {@code dd/dd_index.json}，结果写入 {@link #get()}。
     * 无论成功与否都会回调 {@code onReady}。
     */
    public static void loadAsync(final AssetManager am, final Runnable onReady) {
        // Takes neither the lock nor sLoading, and never writes sError; a failure here is only
        // logged.
        if (sInstance != null) { if (onReady != null) onReady.run(); return; }
        new Thread(() -> {
            try {
                // Re-checked on the worker thread so that parsing is skipped if another loader has
                // published an index in the meantime.
                if (sInstance == null) {
                    sInstance = parse(readAsset(am, ASSET_PATH));
                    Log.i(TAG, "索引加载完成：" + sInstance.makers.size() + " 个厂商，"
                            + sInstance.byDevice.size() + " 台设备");
                }
            } catch (Exception e) {
                Log.e(TAG, "索引加载失败: " + e);
            } finally {
                // onReady runs whether parsing succeeded or failed, always on this worker thread.
                if (onReady != null) onReady.run();
            }
        }, "dd-index").start();
    }

    /**
     * Reads the asset fully into memory and decodes it as UTF-8, like readFile.
     */
    private static String readAsset(AssetManager am, String path) throws IOException {
        try (InputStream is = am.open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Text that is not a JSON array, or any element missing mfr, dev, devRev, ddRev or files,
     * throws and aborts the whole load. Optional keys become null whether they are absent or JSON
     * null.
     */
    private static DdIndex parse(String json) throws Exception {
        JSONArray arr = new JSONArray(json);
        // TreeMaps give iteration in key order, which fixes the order of the sort passes below.
        Map<String, Maker> makerMap = new TreeMap<>();
        Map<String, Device> deviceMap = new TreeMap<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Entry e = new Entry();
            e.mfr = o.getString("mfr");
            e.mfrName = o.isNull("mfrName") ? null : o.getString("mfrName");
            e.dev = o.getString("dev");
            e.model = o.isNull("model") ? null : o.getString("model");
            e.devRev = o.getInt("devRev");
            e.ddRev = o.getInt("ddRev");
            e.category = o.isNull("category") ? null : o.getString("category");
            e.description = o.isNull("description") ? null : o.getString("description");
            e.enhanced = o.isNull("enhanced") ? null : o.getBoolean("enhanced");
            e.source = o.isNull("source") ? null : o.getString("source");
            JSONObject files = o.getJSONObject("files");
            Iterator<String> keys = files.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                e.files.put(k, files.getString(k));
            }
            // Such entries never create a Maker or Device, so a manufacturer whose entries all
            // lack a DD file does not appear at all.
            if (e.ddRelPath() == null) continue; // 跳过无可下载 DD 的条目

            Maker maker = makerMap.get(e.mfr);
            if (maker == null) {
                maker = new Maker(e.mfr);
                makerMap.put(e.mfr, maker);
            }
            if (maker.mfrName == null) maker.mfrName = e.mfrName;

            // Built from the raw strings, in the same form that device(mfr, dev) and deviceByKey
            // look up.
            String dk = e.mfr + "/" + e.dev;
            Device device = deviceMap.get(dk);
            if (device == null) {
                device = new Device(e.mfr, e.dev);
                deviceMap.put(dk, device);
                maker.devices.add(device);
            }
            if (device.model == null) device.model = e.model;
            device.versions.add(e);
        }

        // 每台设备：版本按 ddRev 降序（最新在前）
        for (Device d : deviceMap.values()) {
            // For example, ddRev values 1, 3, 2 end up as 3, 2, 1. Entries with equal ddRev keep
            // their parse order because Collections.sort is stable.
            Collections.sort(d.versions, (a, b) -> b.ddRev - a.ddRev);
        }
        // 厂商设备列表按型号排序
        for (Maker m : makerMap.values()) {
            // Case-insensitive by model, falling back to the dev string when a device has no
            // model.
            Collections.sort(m.devices, (a, b) -> {
                String ka = a.displayModel() == null ? a.dev : a.displayModel();
                String kb = b.displayModel() == null ? b.dev : b.displayModel();
                return ka.compareToIgnoreCase(kb);
            });
        }

        List<Maker> makers = new ArrayList<>(makerMap.values());
        // Case-insensitive by manufacturer name, or by the raw mfr when no name was found; byMfr
        // stays in key order.
        Collections.sort(makers, (a, b) -> {
            String na = a.mfrName == null ? a.mfr : a.mfrName;
            String nb = b.mfrName == null ? b.mfr : b.mfrName;
            return na.compareToIgnoreCase(nb);
        });
        return new DdIndex(makers, makerMap, deviceMap);
    }

    public List<Maker> makers() { return makers; }

    public Maker maker(String mfr) { return byMfr.get(mfr); }

    public Device device(String mfr, String dev) { return byDevice.get(mfr + "/" + dev); }

    /** 按形如 "000030/0020" 的设备键取设备 */
    public Device deviceByKey(String deviceKey) { return byDevice.get(deviceKey); }

    /** 构造 "MMMMMM/DDDD" 设备键 */
    public static String deviceKey(int mfrId, int devId) {
        // For example, mfrId 0x30 and devId 0x20 give "000030/0020". Locale.US keeps the digits
        // ASCII, and %X gives uppercase letters.
        return String.format(Locale.US, "%06X/%04X", mfrId, devId);
    }

    /** 在设备的版本列表中定位 (devRev,ddRev); 设备不在索引中返回 null */
    public Entry find(int mfrId, int devId, int devRev, int ddRev) {
        // Has three tiers. With versions (devRev,ddRev) = (2,3),(1,2),(2,1): asking for (2,1) hits
        // the exact match, asking for (1,5) gets (1,2) through the devRev tier, and asking for
        // (9,9) falls back to (2,3).
        Device d = deviceByKey(deviceKey(mfrId, devId));
        if (d == null || d.versions.isEmpty()) return null;
        for (Entry e : d.versions) {
            if (e.devRev == devRev && e.ddRev == ddRev) return e;
        }
        // Because versions is ddRev-descending, this returns the highest ddRev for the requested
        // devRev.
        for (Entry e : d.versions) { // 次选：软件版本 V 相同
            if (e.devRev == devRev) return e;
        }
        return d.versions.get(0); // 兜底：最新一条
    }

    /**
     * 通用选型：软件版本 V 不高于设备当前版本的条目中取 (devRev, ddRev) 最高者；
     * 无兼容条目时退到最低档（最小 devRev、同级取最小 ddRev）；设备不在索引中返回 null。
     *
     * @param currentDevRev 设备当前软件版本
     */
    public Entry findGeneric(int mfrId, int devId, int currentDevRev) {
        // Ranks entries by devRev first, then ddRev, regardless of list order. With versions
        // (3,1),(2,4),(2,2),(1,5): a currentDevRev of 2 yields (2,4), while 0 matches none and
        // yields the lowest entry, (1,5).
        Device d = deviceByKey(deviceKey(mfrId, devId));
        if (d == null || d.versions.isEmpty()) return null;
        Entry best = null;   // 兼容 V 中 (devRev, ddRev) 最高
        Entry lowest = null; // 全部条目中 (devRev, ddRev) 最低
        for (Entry e : d.versions) {
            // Updated before the compatibility skip below, so lowest covers every entry, including
            // those newer than the device.
            if (lowest == null || e.devRev < lowest.devRev
                    || (e.devRev == lowest.devRev && e.ddRev < lowest.ddRev)) {
                lowest = e;
            }
            if (e.devRev > currentDevRev) continue; // 不高于设备当前版本
            if (best == null
                    || e.devRev > best.devRev
                    || (e.devRev == best.devRev && e.ddRev > best.ddRev)) {
                best = e;
            }
        }
        return best != null ? best : lowest;
    }

    /** 本地 DD 文件; 条目无 DD 路径或路径不在 xddDir 内时为 null */
    public static File localDdFile(String xddDir, Entry e) {
        // Returns null when the entry has no DD path or when that path resolves outside xddDir.
        String rel = e.ddRelPath();
        return rel == null ? null : resolveInDir(xddDir, rel);
    }

    /**
     * Returns null when the entry has no sym file or when its path resolves outside xddDir.
     */
    public static File localSymFile(String xddDir, Entry e) {
        String rel = e.symRelPath();
        return rel == null ? null : resolveInDir(xddDir, rel);
    }

    /** 将相对路径拼到目录下; 结果不在该目录内时返回 null */
    private static File resolveInDir(String dir, String rel) {
        // Compares canonical paths, so ".." and symbolic links are resolved first. With dir
        // "/data/x", rel "../y" resolves to "/data/y", which lacks the prefix "/data/x/" and
        // yields null. rel "." yields null too, since the directory itself is not a file inside
        // it. The returned File is the non-canonical one.
        File f = new File(dir, rel);
        try {
            String base = new File(dir, ".").getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.startsWith(prefix) || path.length() == prefix.length()) return null;
        } catch (IOException ex) {
            return null;
        }
        return f;
    }

    /** xdd + 同版本 sym(若有) 是否都已存在 */
    public static boolean isDownloaded(String xddDir, Entry e) {
        File dd = localDdFile(xddDir, e);
        // A zero-length DD file counts as not downloaded. When localSymFile returns null, the sym
        // file is treated as not required, so the DD file alone suffices.
        if (dd == null || !dd.isFile() || dd.length() == 0) return false;
        File sym = localSymFile(xddDir, e);
        return sym == null || (sym.isFile() && sym.length() > 0);
    }
}
