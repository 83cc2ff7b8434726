/*
 * Acts as the static bridge between the UI and the DD engine. Most query and navigation calls go
 * to the installed DdSessionApi when one is set, and otherwise to the native DdEngine calls. A
 * third, offline mode lets the user browse a DD catalog through a stack of levels (maker, model,
 * version). Picking a version fetches a package and installs it as a session. Engine callbacks
 * become EventBus events, and results, progress and refreshes are posted to the main thread
 * through one lazily created Handler. Successful navigation usually posts
 * notifyMitUpdate(Integer.MIN_VALUE) and then starts a background read of the current layer, which
 * coalesces overlapping requests.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quamevan.dd.DdItem;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.ReachabilitySnapshot;
import com.quamevan.hhc.dd.DdDialog;
import com.quamevan.hhc.dd.DdIndex;
import com.quamevan.hhc.utils.AssetUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DD 引擎与界面之间的静态入口：有 DD 会话时转发给会话，否则转发给 {@link DdEngine}；
 * 另外维护离线 DD 目录浏览的层级与条目。
 */
public class HhcNative {
    /**
     * Holds the same value that every refresh below passes literally to notifyMitUpdate as its
     * update type.
     */
    private static final int NOTIFY_LAYER_CHANGED = Integer.MIN_VALUE;
    private static final String TAG = "HhcNative";
    /**
     * When non-null, this session takes priority over both the engine and catalog browsing in
     * nearly every method below. enterBrowsedDd and setDdSession set it, while openOfflineDd and
     * the offline branch of moveUp clear it. It is volatile because worker threads and the main
     * thread both read it.
     */
    private static volatile DdSessionApi sDdSession;

    public static void setDdSession(DdSessionApi session) {
        sDdSession = session;
    }

    public static DdSessionApi getDdSession() {
        return sDdSession;
    }

    /**
     * Queues the runnable on the main looper behind messages already waiting, so the caller never
     * runs it inline.
     */
    static void postMain(Runnable runnable) {
        mainHandler().post(runnable);
    }

    /**
     * This flag is not volatile, so the run-once guard assumes init is called from one thread.
     */
    private static boolean mNativeReady;

    /** 启动入口：只执行一次，清理运行时目录下旧的 dd 目录。 */
    public static void init() {
        if (mNativeReady) return;
        // The flag is set before the cleanup runs, so a failed delete is not retried by a later
        // init call.
        mNativeReady = true;
        try {
            // Any failure while removing the runtime "dd" directory is only logged, so startup
            // continues either way.
            AssetUtils.deleteDirectory(new File(HhcApp.getRuntimeDir(), "dd"), true);
        } catch (Throwable t) {
            Log.w(TAG, "清理旧 native dd 目录失败: " + t);
        }
    }

    // —— 回调 → EventBus 直发 / postSticky ——

    /** MIT 状态变化/请求刷新。 */
    public static void notifyMitUpdate(int updateType) {
        // This is a plain post, so only subscribers registered at this moment receive the update
        // type.
        EventBus.getDefault().post(new HhcNativeEvent.MitStateChange(updateType));
    }

    /** 设备忙状态变化（黏性事件）。 */
    public static void notifyHartBusyStateChange(boolean busy) {
        // Because the event is sticky, EventBus keeps the last busy state and delivers it to
        // subscribers that register later.
        EventBus.getDefault().postSticky(new HhcNativeEvent.BusyStateChange(busy));
    }

    /** 设备在线状态变化。 */
    public static void notifyHartOnlineStateChange(boolean present) {
        EventBus.getDefault().post(new HhcNativeEvent.OnlineStateChange(present));
    }

    /** 扫描状态变化。 */
    public static void notifyHartScanStateChange(boolean started, int scanAddress) {
        EventBus.getDefault().post(new HhcNativeEvent.ScanStateChange(started, scanAddress));
    }

    /** L2 通道打开/关闭（黏性事件）。 */
    public static void notifyHartL2ChannelOpenStateChange(boolean l2Open) {
        // As a sticky event, the last L2 open or closed state is replayed to subscribers that
        // register later.
        EventBus.getDefault().postSticky(new HhcNativeEvent.HartL2ChannelStateChange(l2Open));
    }

    public static void notifyFoundDevice(int address, byte[] uid, String tag, String hartDd,
                                         String shortDd, int mfg,
                                         int devType, int devRev, int universalRev) {
        // All arguments are passed into the event unchanged, and the uid array is shared with the
        // caller rather than cloned.
        EventBus.getDefault().post(new HhcNativeEvent.FoundDeviceEvent(address, uid, tag, hartDd,
                shortDd, mfg, devType, devRev, universalRev));
    }

    public static void notifyActionFinish(int method) {
        EventBus.getDefault().post(new HhcNativeEvent.DdActionFinish(method));
    }

    /** 发现另一个主站。 */
    public static void notifyFoundPrimary() {
        EventBus.getDefault().post(new HhcNativeEvent.DualMasterFound());
    }

    public static void notifyBusBusy() {
        EventBus.getDefault().post(new HhcNativeEvent.BusBusyEvent());
    }

    /** Burst 数据到达：复制一份地址后发出事件。 */
    public static void notifyBurstDetected(byte[] address, int commandNumber) {
        // The clone keeps later changes to the caller's buffer out of the event, and a null
        // address becomes an empty array.
        EventBus.getDefault().post(new HhcNativeEvent.BurstModeEvent(1,
                address == null ? new byte[0] : address.clone(),
                commandNumber));
    }

    public static boolean requestBurstOff() {
        // These three burst and restart queries only forward to DdHartAdapterTransport.
        return DdHartAdapterTransport.requestBurstOff();
    }

    public static void dismissBurst() {
        DdHartAdapterTransport.dismissBurst();
    }

    public static boolean isDeviceRestarting() {
        return DdHartAdapterTransport.isDeviceRestarting();
    }

    /** 重启状态变化时才发事件。 */
    public static void notifyDeviceRestarting(boolean restarting) {
        // Only transitions are posted. For example, calling this with true, true, false posts two
        // events: true, then false.
        if (sDeviceRestarting == restarting) return;
        sDeviceRestarting = restarting;
        EventBus.getDefault().post(new HhcNativeEvent.DeviceRestartingEvent(restarting));
    }

    /**
     * Both notifyDeviceRestarting and resetDeviceRestarting write this flag, and it is the only
     * memory used to detect a change.
     */
    private static volatile boolean sDeviceRestarting;

    /** 只清状态位，不发事件。 */
    public static void resetDeviceRestarting() {
        // Since no event is posted, a following notifyDeviceRestarting(false) posts nothing, while
        // notifyDeviceRestarting(true) posts again.
        sDeviceRestarting = false;
    }

    /** 引擎弹出对话框，同步等待结果；异常时返回 "CANCEL"。 */
    public static String showDdDialog(String spec) {
        try {
            // Blocks the calling engine thread until DdDialog.show returns. Any throwable, not
            // only exceptions, becomes the "CANCEL" answer.
            return DdDialog.show(spec);
        } catch (Throwable t) {
            V6Log.e(TAG, "showDdDialog 失败", t);
            return "CANCEL";
        }
    }

    /** 装载期进度监听。 */
    public interface DdProgressListener {
        /**
         * Called on the main thread with the values posted by onDdProgress.
         */
        void onDdProgress(String msg, int current, int total);
    }

    /**
     * This field is volatile so that a listener set on the main thread is seen by the engine
     * thread that reports progress.
     */
    private static volatile DdProgressListener sProgressListener;

    /** 注册/解除装载期进度监听；null=解除。 */
    public static void setDdProgressListener(DdProgressListener l) {
        sProgressListener = l;
    }

    /** 引擎线程上报进度，转到主线程回调监听。 */
    public static void onDdProgress(String msg, int done, int total) {
        try {
            // The listener is read once into a local, so a concurrent setDdProgressListener(null)
            // after the null check cannot cause a null call. The posted callback still reaches the
            // listener captured here.
            final DdProgressListener l = sProgressListener;
            if (l == null) return;
            // Listener exceptions are caught inside the posted runnable, so one faulty listener
            // cannot crash the main looper.
            mainHandler().post(() -> {
                try {
                    l.onDdProgress(msg, done, total);
                } catch (Throwable t) {
                    V6Log.e(TAG, "进度回调失败", t);
                }
            });
        } catch (Throwable t) {
            V6Log.e(TAG, "onDdProgress 失败", t);
        }
    }

    // —— 离线 DD 目录浏览 ——
    //
    // 层：0=厂商 → 1=型号 → 2=版本。
    // 条目 kind：0=题头（不可点）；1=厂商；2=型号；3=版本；4=重试；5=无匹配占位。
    private static final class BrowseLevel {
        /**
         * Holds 0 for the root level, and 1 or 2 for levels pushed by picking a maker or a model
         * in moveTo.
         */
        final int kind;
        final String key;     // level1=mfr；level2=dev；根=null
        /**
         * This label is what getPath shows as a breadcrumb segment. The root level's empty label
         * is skipped.
         */
        final String label;
        BrowseLevel(int kind, String key, String label) {
            this.kind = kind; this.key = key; this.label = label;
        }
    }
    /**
     * A kind 3 (version) entry carries ddEntry; maker and model entries carry only the mfr and dev
     * keys used for drilling down.
     */
    private static final class BrowseEntry {
        final int kind;
        final String title;
        final String subtitle;
        final String mfr;
        final String dev;
        final DdIndex.Entry ddEntry;
        final File localFile;
        BrowseEntry(int kind, String title, String subtitle, String mfr, String dev,
                    DdIndex.Entry ddEntry, File localFile) {
            this.kind = kind;
            this.title = title;
            this.subtitle = subtitle;
            this.mfr = mfr;
            this.dev = dev;
            this.ddEntry = ddEntry;
            this.localFile = localFile;
        }
    }

    // 面包屑栈
    private static final List<BrowseLevel> mLevels = new ArrayList<>();
    // 当前层的条目，下标即界面位置
    private static final List<BrowseEntry> mEntries = new ArrayList<>();
    // 过滤词（"" 表示不过滤）+ 排序键（0 默认 1 按标题 2 按厂商/型号）+ 是否降序
    private static String mBrowseFilter = "";
    /**
     * Only the values 0, 1 and 2 are stored here, because setBrowseSort maps anything else to 0.
     */
    private static int mBrowseSortKey = 0;
    private static boolean mBrowseSortDesc = false;

    /** 是否处于离线目录浏览态。 */
    private static boolean mBrowsing;
    // 最近一次列出的菜单项
    private static DdMenuItem[] mLastItems = new DdMenuItem[0];

    /** 已装载 DD 的路径与语种。 */
    private static String mDdPath, mDdLang;
    /** 当前会话是否以通用 DD 装载。 */
    private static boolean mSessionGeneric;
    /** 是否处于离线（非设备连接）模式。 */
    private static boolean mOffline;

    /**
     * Created on first use by mainHandler. It is volatile so that double-checked locking publishes
     * a fully built Handler.
     */
    private static volatile Handler sMainHandler;

    /**
     * The order in this array decides the order of keepSupported's output after the leading "en".
     */
    private static final String[] SUPPORTED_LANGS = {"en", "zh"};

    /** 当前 DD 可切换的语种；浏览态或没装载 DD 时为空数组。 */
    public static String[] ddLanguages() {
        // keepSupported always puts "en" first, so any loaded DD reports at least ["en"], even if
        // the engine lists no languages.
        return (mBrowsing || mDdPath == null) ? new String[0] : keepSupported(DdEngine.getDdLanguages());
    }

    /** 当前装载语种代号。 */
    public static String ddLanguage() {
        // Returns null whenever no DD path is set, even if a stale mDdLang remains.
        return mDdPath == null ? null : mDdLang;
    }

    /**
     * 切换当前 DD 的语种。
     *
     * @return 0=成功；-1=没装载 DD、语种相同或切换失败。
     */
    public static int setDdLanguage(String lang) {
        // A request for the current language also returns -1, so callers cannot tell a no-op apart
        // from a failure.
        if (mDdPath == null || lang == null || lang.equals(mDdLang)) {
            return -1;
        }
        final String raw = DdEngine.setDdLanguage(lang);
        boolean ok = false;
        int restored = 0;
        int depth = 0;
        try {
            // If raw is null or not JSON, the parse throws, ok stays false, and the method returns
            // -1 below.
            final JSONObject o = new JSONObject(raw);
            ok = o.optBoolean("ok", false);
            restored = o.optInt("restored");
            depth = o.optInt("depth");
        } catch (Exception e) {
            V6Log.e(TAG, "切换语种返回解析失败: " + e + " raw=" + raw);
        }
        if (!ok) {
            V6Log.e(TAG, "切换语种失败 " + lang + ": " + raw);
            return -1;
        }
        // mDdLang changes only after the engine confirms ok. The restored and depth values are
        // used only for logging.
        mDdLang = lang;
        V6Log.i(TAG, "语种已切到 " + lang + "，层级还原 " + restored + "/" + depth);
        notifyMitUpdate(Integer.MIN_VALUE);
        return 0;
    }


    /** 进入离线 DD 目录浏览，从厂商层开始。 */
    public static void enterOfflineBrowse() {
        // When the catalog entry is hidden in settings, this does nothing and the current state
        // stays as it was.
        if (!MySettings.isDdCatalogEntryVisible()) return;
        mBrowsing = true;
        mOffline = true;
        mDdPath = null;
        mDdLang = null;
        mBrowseFilter = "";
        mBrowseSortKey = 0;
        mBrowseSortDesc = false;
        mLevels.clear();
        // Pushing the root first keeps the invariant that mLevels.size() - 1 is the current
        // catalog depth: 0 for makers, 1 for models, 2 for versions.
        mLevels.add(new BrowseLevel(0, null, ""));
        // The async load starts first, and reloadBrowse runs right away so the list shows a
        // loading header. The onDone callback then reloads again with the real index.
        loadCatalogAsync();
        reloadBrowse();
    }

    /** 异步载入 DD 索引：优先本地文件，否则从服务器下载；完成后刷新浏览列表。 */
    private static void loadCatalogAsync() {
        // onDone may run on the loader's thread, so the refresh is posted to the main thread.
        // mBrowsing is checked when the post runs, so a load that finishes after browsing has
        // ended changes nothing.
        final Runnable onDone = () -> mainHandler().post(() -> {
            if (mBrowsing) {
                reloadBrowse();
                notifyMitUpdate(Integer.MIN_VALUE);
            }
        });
        // A local index file is preferred; the remote index is fetched only when XddStore reports
        // none.
        final File local = XddStore.localIndexFile(HhcApp.getInstance());
        if (local != null) {
            DdIndex.loadFromFileAsync(local, onDone);
        } else {
            DdIndex.loadFromUrlAsync("https://catalog.example/dd_index.json", onDone);
        }
    }

    /** 按面包屑栈列出当前层条目，再过滤、排序并重建菜单项。 */
    private static void reloadBrowse() {
        mEntries.clear();
        // An empty stack happens after unloadDevice or openOfflineDd. This guard leaves both the
        // entries and the menu items empty.
        if (mLevels.isEmpty()) {
            V6Log.e(TAG, "reloadBrowse 时浏览栈是空的，列出空表");
            mLastItems = new DdMenuItem[0];
            return;
        }
        final DdIndex idx = DdIndex.get();
        // For example, with mLevels = [root, maker "1A"], level is 1 and models are listed for the
        // key "1A" taken from mLevels.get(1).
        final int level = mLevels.size() - 1;
        // With no index loaded, only the maker level shows a row: a kind 0 header while loading,
        // or a kind 4 retry row carrying the error. Deeper levels list nothing.
        if (idx == null) {
            if (level == 0) {
                if (DdIndex.isLoading()) {
                    mEntries.add(new BrowseEntry(0, "正在从服务器载入 DD 索引…", "", null, null, null, null));
                } else if (DdIndex.error() != null) {
                    mEntries.add(new BrowseEntry(4, "DD 索引加载失败：" + DdIndex.error(), "点击重试", null, null, null, null));
                } else {
                    mEntries.add(new BrowseEntry(0, "正在载入 DD 索引…", "", null, null, null, null));
                }
            }
        } else if (level == 0) {
            listMakers(idx, mEntries);
        } else if (level == 1) {
            listModels(idx, mLevels.get(1).key, mEntries);
        } else {
            listVersions(idx, mLevels.get(1).key, mLevels.get(2).key, mEntries);
        }
        // Filtering and sorting happen before the menu items are built, so menu slot i always
        // refers to mEntries.get(i) as moveTo expects.
        applyBrowseFilterAndSort();
        mLastItems = browseItems();
    }

    /** 设置过滤词（去首尾空白）；变化时立即刷新。 */
    public static void setBrowseFilter(String keyword) {
        if (!mBrowsing) return;
        // A null keyword and a blank one both become "", which means no filter.
        final String v = keyword == null ? "" : keyword.trim();
        // An unchanged keyword returns early, so no reload or UI notification is posted.
        if (v.equals(mBrowseFilter)) return;
        mBrowseFilter = v;
        reloadBrowse();
        notifyMitUpdate(Integer.MIN_VALUE);
    }

    public static String getBrowseFilter() {
        return mBrowseFilter;
    }

    /** 设置排序：键 0=默认 1=按标题 2=按厂商/型号；变化时立即刷新。 */
    public static void setBrowseSort(int key, boolean desc) {
        if (!mBrowsing) return;
        // Unknown keys become 0, so the default order is kept. For example, setBrowseSort(7, true)
        // stores key 0 with desc true.
        final int k = (key == 1 || key == 2) ? key : 0;
        if (k == mBrowseSortKey && desc == mBrowseSortDesc) return;
        mBrowseSortKey = k;
        mBrowseSortDesc = desc;
        reloadBrowse();
        notifyMitUpdate(Integer.MIN_VALUE);
    }

    public static int getBrowseSortKey() {
        return mBrowseSortKey;
    }

    public static boolean getBrowseSortDesc() {
        return mBrowseSortDesc;
    }

    /**
     * 题头/重试项保持原位，不过滤不排序；其余条目按过滤词（不区分大小写）筛选，
     * 再按排序键排序。全部为空且有过滤词时补一条"无匹配"占位。
     */
    private static void applyBrowseFilterAndSort() {
        // Header rows (kinds 0 and 4) are set aside so they stay first and are never filtered or
        // sorted.
        final List<BrowseEntry> header = new ArrayList<>();
        final List<BrowseEntry> data = new ArrayList<>();
        for (final BrowseEntry entry : mEntries) {
            if (entry.kind == 0 || entry.kind == 4) {
                header.add(entry);
            } else {
                data.add(entry);
            }
        }
        List<BrowseEntry> sel = data;
        if (!mBrowseFilter.isEmpty()) {
            // The needle is lowercased once with Locale.ROOT, and containsLower lowercases each
            // field the same way, so matching is a case-insensitive substring test on title,
            // subtitle, mfr and dev.
            final String needle = mBrowseFilter.toLowerCase(Locale.ROOT);
            final List<BrowseEntry> kept = new ArrayList<>(sel.size());
            for (final BrowseEntry entry : sel) {
                if (browseMatches(entry, needle)) kept.add(entry);
            }
            sel = kept;
        }
        // With key 0 the index order is kept and the desc flag has no effect.
        if (mBrowseSortKey != 0) {
            sel.sort(browseComparator());
        }
        mEntries.clear();
        mEntries.addAll(header);
        mEntries.addAll(sel);
        // The kind 5 placeholder appears only when a filter removed every data row and there is no
        // header.
        if (sel.isEmpty() && header.isEmpty() && !mBrowseFilter.isEmpty()) {
            mEntries.add(new BrowseEntry(5, "没有匹配项", "“" + mBrowseFilter + "”", null, null, null, null));
        }
    }

    private static boolean browseMatches(BrowseEntry entry, String needle) {
        // An entry matches if any one of its four text fields contains the needle; null fields
        // never match.
        return containsLower(entry.title, needle)
                || containsLower(entry.subtitle, needle)
                || containsLower(entry.mfr, needle)
                || containsLower(entry.dev, needle);
    }

    private static boolean containsLower(String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    /** 排序比较器：键 2 按厂商→型号→版本；其余按标题→厂商→型号→版本。 */
    private static Comparator<BrowseEntry> browseComparator() {
        // Captures the direction when the comparator is built, so it applies to the whole of one
        // sort call.
        final boolean desc = mBrowseSortDesc;
        if (mBrowseSortKey == 2) {
            return (left, right) -> {
                // With key 2, title is ignored. For example, two entries with the same mfr are
                // ordered by dev, then by the revision key.
                int cmp = compareText(left.mfr, right.mfr);
                if (cmp == 0) cmp = compareText(left.dev, right.dev);
                if (cmp == 0) cmp = Integer.compare(browseRevKey(left), browseRevKey(right));
                return desc ? -cmp : cmp;
            };
        }
        return (left, right) -> {
            int cmp = compareText(left.title, right.title);
            if (cmp == 0) cmp = compareText(left.mfr, right.mfr);
            if (cmp == 0) cmp = compareText(left.dev, right.dev);
            if (cmp == 0) cmp = Integer.compare(browseRevKey(left), browseRevKey(right));
            return desc ? -cmp : cmp;
        };
    }

    /**
     * Null is compared as an empty string, so entries without a field sort before all non-empty
     * values in ascending order.
     */
    private static int compareText(String left, String right) {
        return (left == null ? "" : left).compareToIgnoreCase(right == null ? "" : right);
    }

    /** devRev 在高位、ddRev 在低 8 位的版本序键。 */
    private static int browseRevKey(BrowseEntry entry) {
        // Example: devRev 0x03 and ddRev 0x01 give (3 << 8) | 1 = 0x0301 = 769, so devRev decides
        // first. Entries without ddEntry get 0. The ordering holds only while ddRev stays within 0
        // to 255.
        return entry.ddEntry == null ? 0 : (entry.ddEntry.devRev << 8) | entry.ddEntry.ddRev;
    }

    private static void listMakers(DdIndex idx, List<BrowseEntry> out) {
        for (final DdIndex.Maker maker : idx.makers()) {
            // Looks up the manufacturer's name from the app's manufacturer table, using the raw
            // mfr id as the key.
            final String en = lookupManufacture(maker.mfr);
            // The title falls back from the index's own mfrName, to the table name, to the raw id.
            // For example, with an empty mfrName and a table name "X", the title is "X".
            final String title = (maker.mfrName != null && !maker.mfrName.isEmpty()) ? maker.mfrName
                    : (en != null && !en.isEmpty() ? en : maker.mfr);
            final StringBuilder sb = new StringBuilder(maker.mfr);
            // The table name is added to the subtitle only when it differs from the title,
            // ignoring case. This avoids showing "X" twice.
            if (en != null && !en.equalsIgnoreCase(title)) sb.append("  ").append(en);
            out.add(new BrowseEntry(1, title, sb.toString(), maker.mfr, null, null, null));
        }
    }

    private static void listModels(DdIndex idx, String mfr, List<BrowseEntry> out) {
        final DdIndex.Maker maker = idx.maker(mfr);
        // An unknown maker key lists nothing, so the page is empty unless a filter adds the kind 5
        // placeholder.
        if (maker == null) return;
        for (final DdIndex.Device device : maker.devices) {
            final String en = device.displayModel();
            // The model title falls back from displayModel, to the product table, to the raw dev
            // id.
            final String title = en != null ? en : lookupProduct(mfr, device.dev);
            out.add(new BrowseEntry(2, title != null ? title : device.dev,
                    device.dev, mfr, device.dev, null, null));
        }
    }

    private static void listVersions(DdIndex idx, String mfr, String dev, List<BrowseEntry> out) {
        final DdIndex.Device device = idx.device(mfr, dev);
        if (device == null) return;
        for (final DdIndex.Entry entry : device.versions) {
            // Example: devRev 3 and ddRev 1 give "devRev 03  ·  ddRev 01" and the subtitle
            // "mfr/dev/0301.xdd".
            final String title = String.format(Locale.ROOT, "devRev %02X  ·  ddRev %02X", entry.devRev, entry.ddRev);
            final String subtitle = String.format(Locale.ROOT, "%s/%s/%02X%02X.xdd",
                    entry.mfr, entry.dev, entry.devRev, entry.ddRev);
            out.add(new BrowseEntry(3, title, subtitle, mfr, dev, entry, null));
        }
    }

    /** 把浏览条目转成菜单项，id 为负的（位置+1）。 */
    private static DdMenuItem[] browseItems() {
        // Rebuilt from mEntries after every reload, so its length and order always match the
        // current entries.
        final DdMenuItem[] items = new DdMenuItem[mEntries.size()];
        for (int i = 0; i < mEntries.size(); i++) {
            final BrowseEntry entry = mEntries.get(i);
            final DdMenuItem item = new DdMenuItem();
            // The first entry gets id -1 and the next -2. Negative ids never clash with engine
            // ids, and getItemType uses the sign to report them as menus.
            item.id = -(i + 1);
            item.type = MitObjectType.MENU;
            // Browse items set engineIndex to their own slot, unlike engine items, where it is the
            // position in the engine's JSON array.
            item.engineIndex = i;
            item.label = entry.title;
            item.help = entry.subtitle;
            item.value = "";
            item.unit = "";
            item.inited = true;
            items[i] = item;
        }
        return items;
    }

    /** 厂商号 → 厂商名。 */
    private static String lookupManufacture(String mfr) {
        final Map<String, String> map = HhcApp.getManufactureIds();
        // A missing table gives null, and so does an unknown id. Callers treat both as "no name".
        return map == null ? null : map.get(mfr);
    }

    /** {@code "MFR-dev"}（厂商号大写）→ 产品名。 */
    private static String lookupProduct(String mfr, String dev) {
        final Map<String, String> map = HhcApp.getProductIds();
        // Only the manufacturer part is uppercased. For example, mfr "1a" and dev "0b" look up the
        // key "1A-0b".
        return map == null ? null : map.get(mfr.toUpperCase(Locale.ROOT) + "-" + dev);
    }

    /** 用界面语种装载 DD；DD 不含该语种且最佳语种不是 en 时换语种重装。 */
    private static int loadDdWithBestLanguage(String path) {
        // mDdPath is set before loading and cleared on each failure, so a failed load leaves no DD
        // marked as loaded.
        mDdPath = path;
        final String requested = DdEngine.langCode();
        int rc = DdEngine.loadDd(path, requested, DdEngine.dictDir());
        if (rc != 0) {
            mDdPath = null;
            return rc;
        }

        // mDdLang comes from the languages the DD actually offers, filtered by keepSupported. A
        // second load runs only when the choice is neither the requested language nor en.
        final String[] langs = keepSupported(DdEngine.getDdLanguages());
        mDdLang = chooseLanguage(langs, requested);
        if (!mDdLang.equals(requested) && !mDdLang.equals("en")) {
            rc = DdEngine.loadDd(path, mDdLang, DdEngine.dictDir());
            if (rc != 0) {
                mDdPath = null;
            }
        }
        return rc;
    }

    /** 优先请求的语种，其次 en，再次第一个；列表为空时 en。 */
    private static String chooseLanguage(String[] langs, String requested) {
        // A null or empty list falls back to "en".
        if (langs == null || langs.length == 0) {
            return "en";
        }
        for (String lang : langs) {
            // The order of preference is: the requested language, then en, then the first entry.
            // For example, with ["de","fr"] and "zh" requested, the result is "de".
            if (lang.equals(requested)) {
                return requested;
            }
        }
        for (String lang : langs) {
            if (lang.equals("en")) {
                return "en";
            }
        }
        return langs[0];
    }

    public static void setTransportAdapter(String adapter) {
        DdEngine.setTransportAdapter(adapter);
    }

    public static DeviceSession openChannel() {
        // The engine's open result is reported through the same JSON format that parseSession
        // reads.
        return parseSession(DdEngine.openChannel());
    }

    /** 装载设备 DD；成功后接管会话，并在多语种 DD 不含界面语种时切换语种。 */
    public static DeviceSession loadDevice(int address, boolean generic) {
        // The engine loads from its DD root, using the current UI language, the dictionary
        // directory and the generic flag.
        final DeviceSession session = parseSession(DdEngine.loadDevice(address, DdEngine.ddRoot(),
                DdEngine.langCode(), DdEngine.dictDir(), generic));
        // If the engine reports success but is no longer online, the session was unloaded during
        // loading. The result is rewritten as a failure with stage "unloaded", and no state is
        // adopted.
        if (session.ok && !DdEngine.isOnline()) {
            V6Log.w(TAG, "装载完成时会话已被卸载（装载中途退出），本次结果作废");
            session.ok = false;
            session.stage = "unloaded";
            session.error = "装载完成前会话已被卸载";
            return session;
        }
        if (session.ok) {
            // adoptDeviceSession resets generic to false, so mSessionGeneric is set after it.
            adoptDeviceSession(session.ddPath, DdEngine.langCode());
            mSessionGeneric = generic;
            final String[] langs = ddLanguages();
            // More than one entry means en plus at least one other supported language.
            // Single-language DDs skip the language check.
            if (langs != null && langs.length > 1) {
                final String lang = chooseLanguage(langs, DdEngine.langCode());
                if (!lang.equals(DdEngine.langCode())) {
                    V6Log.i(TAG, "DD 不支持 " + DdEngine.langCode() + "，改用 " + lang + " 重装");
                    // Unlike the public setDdLanguage, this call ignores the engine's result and
                    // records the new language anyway.
                    DdEngine.setDdLanguage(lang);
                    mDdLang = lang;
                }
            } else {
                V6Log.i(TAG, "单语种 DD，不做语种调和（避免白装一次）");
            }
            // The first layer read starts only after a successful load.
            readCurrentLayerAsync();
        }
        return session;
    }

    /** 会话/装载结果。 */
    public static final class DeviceSession {
        /**
         * Stays false unless the engine JSON explicitly reports ok: true.
         */
        public boolean ok;
        /** 失败的阶段。 */
        public String stage = "";
        /** 失败原因。 */
        public String error = "";
        public String ddPath = "";
        public String ddFile = "";
        public int mfg, type;
        public int devRev, universalRev;
        /**
         * Defaults to true, and parseSession also uses true when the key is missing.
         */
        public boolean exact = true;
        /** 是否以通用 DD 装载。 */
        public boolean generic;
    }

    /** 解析引擎返回的会话 JSON；解析失败时 ok=false 并记下原因。 */
    private static DeviceSession parseSession(String json) {
        // There are three outcomes: ok with the DD fields filled in; engine failure with stage
        // (default "?") and error; or a JSON parse failure, which keeps stage "" and puts the
        // exception in error.
        final DeviceSession session = new DeviceSession();
        try {
            final JSONObject o = new JSONObject(json);
            session.ok = o.optBoolean("ok", false);
            if (session.ok) {
                session.ddPath = o.optString("ddPath", "");
                session.ddFile = o.optString("ddFile", "");
                session.mfg = o.optInt("mfg");
                session.type = o.optInt("type");
                session.devRev = o.optInt("devRev");
                session.universalRev = o.optInt("universalRev");
                session.exact = o.optBoolean("exact", true);
                session.generic = o.optBoolean("generic", false);
            } else {
                session.stage = o.optString("stage", "?");
                session.error = o.optString("err", "");
                V6Log.e(TAG, "引擎会话失败 @" + session.stage + ": " + session.error);
            }
        } catch (Exception e) {
            session.error = "会话返回的 JSON 解析失败: " + e;
            V6Log.e(TAG, session.error + " raw=" + json);
        }
        return session;
    }

    public static int scan(int scanMode, int burstPeriod) {
        // Delegates to HhScanner and returns its code unchanged.
        return HhScanner.scan(scanMode, burstPeriod);
    }

    /**
     * Converts two hex characters per byte. An odd trailing character is dropped, so "0A1" gives
     * [0x0A]. A non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        final int n = hex.length() / 2;
        final byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            final int pos = i * 2;
            out[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }
        return out;
    }

    /** 卸载设备 DD 并清空浏览状态。 */
    public static void unloadDevice() {
        // The engine is unloaded first, then every local DD and catalog field is reset, leaving no
        // browse stack and an empty item cache.
        DdEngine.unloadDevice();
        mDdPath = null;
        mDdLang = null;
        mSessionGeneric = false;
        mOffline = false;
        mBrowsing = false;
        mLevels.clear();
        mEntries.clear();
        mLastItems = new DdMenuItem[0];
    }

    /** 关闭引擎会话并卸载设备。 */
    public static void closeEngineChannel() {
        // The engine session is closed before the device DD is unloaded and the local state is
        // reset.
        DdEngine.closeSession();
        unloadDevice();
    }

    private static void adoptDeviceSession(String path, String lang) {
        // Leaves browse mode and resets the stack to the root alone, so getPath adds no catalog
        // labels in front of the engine path.
        mBrowsing = false;
        mOffline = false;
        mDdPath = path;
        mDdLang = lang;
        mSessionGeneric = false;
        mLevels.clear();
        mLevels.add(new BrowseLevel(0, null, ""));
        mEntries.clear();
        mLastItems = new DdMenuItem[0];
    }

    /** 只保留支持的语种：en 总在首位，其余按 SUPPORTED_LANGS 顺序且须在给定列表中。 */
    private static String[] keepSupported(String[] langs) {
        // Example: for ["zh","de"] the result is ["en","zh"]; null gives ["en"]. Languages the DD
        // lacks are dropped, except en.
        final List<String> kept = new ArrayList<>(SUPPORTED_LANGS.length);
        kept.add("en");
        for (String lang : SUPPORTED_LANGS) {
            if (!lang.equals("en") && in(langs, lang)) {
                kept.add(lang);
            }
        }
        return kept.toArray(new String[0]);
    }

    private static boolean in(String[] langs, String lang) {
        if (langs == null) {
            return false;
        }
        for (String s : langs) {
            if (lang.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private static Handler mainHandler() {
        // Double-checked locking: the synchronized block is entered only while the handler is
        // still null, and it checks again inside so only one Handler is ever stored.
        Handler handler = sMainHandler;
        if (handler == null) {
            synchronized (HhcNative.class) {
                handler = sMainHandler;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    sMainHandler = handler;
                }
            }
        }
        return handler;
    }

    /** 后台取回所选版本的 DD 并进入；演示设备 000026.0080 走 ensurePackage。 */
    private static void startBrowseDownload(BrowseEntry entry) {
        // This is only reached from moveTo for kind 3 entries, which are the only entries that
        // carry a ddEntry.
        final Context ctx = HhcApp.getInstance();
        // Only this exact manufacturer and device pair, compared ignoring case, takes the
        // ensurePackage branch.
        final boolean demo = "000026".equalsIgnoreCase(entry.ddEntry.mfr)
                && "0080".equalsIgnoreCase(entry.ddEntry.dev);
        final String key = String.format(Locale.ROOT, "%s.%s.%02X",
                entry.ddEntry.mfr, entry.ddEntry.dev, entry.ddEntry.devRev);
        // These parses run on the calling thread, outside the worker's try block. A non-hex id
        // throws to the caller of moveTo.
        final int mfr = Integer.parseInt(entry.ddEntry.mfr, 16);
        final int dev = Integer.parseInt(entry.ddEntry.dev, 16);
        UiUtils.quickToast(R.string.dd_loading);
        // The fetch runs on a worker thread, and its result and errors are posted back to the main
        // thread.
        new Thread(() -> {
            try {
                final DdPackage dd = demo
                        ? XddStore.ensurePackage(ctx, key, mfr, dev,
                        entry.ddEntry.devRev, entry.ddEntry.devRev, true)
                        : XddStore.ensureExactPackage(ctx, mfr, dev,
                        entry.ddEntry.devRev, entry.ddEntry.ddRev,
                        entry.ddEntry.devRev);
                mainHandler().post(() -> {
                    // A refresh is posted here only on failure, because enterBrowsedDd already
                    // posts one when it succeeds.
                    if (enterBrowsedDd(dd) != 0) {
                        notifyMitUpdate(Integer.MIN_VALUE);
                    }
                });
            } catch (Throwable t) {
                V6Log.e(TAG, "离线装载 DD 失败 " + key + ": " + t);
                // The user message is built on the worker thread and posted together with a
                // refresh, so the catalog list is redrawn after the error.
                final String msg = DdLoadError.message(ctx, t);
                mainHandler().post(() -> {
                    UiUtils.quickToast(msg);
                    notifyMitUpdate(Integer.MIN_VALUE);
                });
            }
        }, "xdd-browse").start();
    }

    /** 按 "mfr.dev.rev"（十六进制）打开一份离线 DD；0x26/0x80 为演示设备。 */
    public static void openOfflineDd(String key) {
        // Clears the session and the browse stack right away, so until the worker finishes the UI
        // sees no DD. Because mLevels is empty afterwards, moveUp cannot return to the catalog
        // from this DD.
        sDdSession = null;
        mBrowsing = false;
        mOffline = true;
        mLevels.clear();
        mDdPath = null;
        new Thread(() -> {
            try {
                final String[] parts = key.split("\\.");
                // Missing parts become 0. For example, "26.80.0301" gives mfr 0x26, dev 0x80 and
                // devRev 0x03, because a four-character third part keeps only its first two
                // characters.
                final int mfr = parts.length > 0 ? Integer.parseInt(parts[0], 16) : 0;
                final int dev = parts.length > 1 ? Integer.parseInt(parts[1], 16) : 0;
                final int devRev = parts.length > 2
                        ? Integer.parseInt(parts[2].length() == 4
                        ? parts[2].substring(0, 2) : parts[2], 16) : 0;
                // The same pair that startBrowseDownload tests is detected here numerically, and
                // the result is passed to ensurePackage as the last argument.
                final boolean demo = mfr == 0x26 && dev == 0x80;
                final DdPackage dd = XddStore.ensurePackage(HhcApp.getInstance(), key,
                        mfr, dev, devRev, devRev, demo);
                mainHandler().post(() -> {
                    if (enterBrowsedDd(dd) != 0) {
                        notifyMitUpdate(Integer.MIN_VALUE);
                    }
                });
            } catch (Throwable t) {
                V6Log.e(TAG, "演示 DD 装载失败 " + key + ": " + t);
                final String msg = DdLoadError.message(HhcApp.getInstance(), t);
                // Failures here only show a toast and post no refresh, unlike startBrowseDownload.
                mainHandler().post(() -> UiUtils.quickToast(msg));
            }
        }, "xdd-demo").start();
    }

    /** 在内存中装载取回的 DD 包，建立离线会话。 */
    private static int enterBrowsedDd(DdPackage dd) {
        try {
            // The package is wrapped in a text session adapter that becomes the active session.
            // From then on, the delegating methods use it instead of DdEngine.
            sDdSession = new DdTextSessionAdapter(
                    HhcApp.getInstance(), dd, false, true, 0, 0, 0, null);
            // Setting mDdPath from the package name makes hasLoadedDd true even outside the
            // session check.
            mDdPath = dd.getName();
            mOffline = true;
            // mLevels is left as it was, so moveUp from this session's root can return to the
            // catalog level the version was picked from.
            mBrowsing = false;
            V6Log.i(TAG, "离线 DD 已装载（内存）: " + dd.getName());
            notifyMitUpdate(Integer.MIN_VALUE);
            return 0;
        } catch (Throwable t) {
            V6Log.e(TAG, "离线装载 DD 失败: " + t);
            UiUtils.quickToast(R.string.dd_load_failed);
            return -1;
        }
    }

    /** 返回上一级；不能再上时返回 -1。 */
    public static int moveUp() {
        if (sDdSession != null) {
            // The session is tried first. A successful move refreshes the UI and reads the new
            // layer.
            final int rc = sDdSession.moveUp();
            if (rc == 0) {
                notifyMitUpdate(Integer.MIN_VALUE);
                readCurrentLayerAsync();
                return 0;
            }
            // 离线会话已在根：回到目录浏览
            if (sDdSession.offline() && mLevels.size() > 1) {
                // An offline session that cannot go higher, and that came from a catalog deeper
                // than the root, is dropped. Browsing resumes at the stored level.
                sDdSession = null;
                mDdPath = null;
                mOffline = true;
                mBrowsing = true;
                reloadBrowse();
                notifyMitUpdate(Integer.MIN_VALUE);
                return 0;
            }
            return rc;
        }
        if (!mOffline) {
            // In device mode at the root, this returns -1 without calling the engine.
            if (DdEngine.isInRoot()) return -1;
            final int rc = DdEngine.moveUp();
            V6Log.i(TAG, "返回上级 rc=" + rc);
            if (rc == 0) {
                notifyMitUpdate(Integer.MIN_VALUE);
                readCurrentLayerAsync();
            }
            return rc;
        }
        // 离线：
        if (mBrowsing) {
            // At the maker level there is nothing to pop.
            if (mLevels.size() <= 1) return -1;
            // The filter is cleared on every level change, so a keyword typed on one level does
            // not hide entries on another.
            mBrowseFilter = "";
            mLevels.remove(mLevels.size() - 1);
            reloadBrowse();
            notifyMitUpdate(Integer.MIN_VALUE);
            return 0;
        } else {
            // 引擎还能返回上级时先走引擎
            if (!DdEngine.isInRoot()) {
                // This offline, non-browsing case is a DD loaded into DdEngine. Here no layer read
                // follows the move.
                final int rc = DdEngine.moveUp();
                if (rc == 0) {
                    notifyMitUpdate(Integer.MIN_VALUE);
                }
                return rc;
            }
            // 已在 DD 根：回到目录浏览
            if (mLevels.size() <= 1) return -1;
            // The engine is already at its root, so the catalog is shown again over the still-set
            // stack.
            mBrowsing = true;
            reloadBrowse();
            notifyMitUpdate(Integer.MIN_VALUE);
            return 0;
        }
    }

    public static int setVar(int id, String value) {
        if (sDdSession != null) {
            // Only setVar has a session path; setVarInt and markVarPending below always go to the
            // engine.
            return sDdSession.setVar(id, value);
        }
        return DdEngine.setVar(id, value);
    }

    public static int toggleBit(int id, int bit) {
        // Without a session this returns -3 and never reaches the engine.
        return sDdSession != null ? sDdSession.toggleBit(id, bit) : -3;
    }

    public static String lastWriteError() {
        return sDdSession != null ? sDdSession.lastWriteError() : DdEngine.lastWriteError();
    }

    public static int setVarInt(int id, int value) {
        // Goes to the engine even when a session is installed.
        return DdEngine.setVarInt(id, value);
    }

    public static int getItemType(int id) {
        // Negative ids are the catalog rows built by browseItems and are always reported as menus.
        if (id < 0) return MitObjectType.MENU;  // 负 id 为浏览条目
        return DdEngine.getItemType(id);
    }

    /** 变量类型；超出 MitVarType 范围时按 VISIBLE。 */
    public static int getVarType(int id) {
        final int t = sDdSession != null ? sDdSession.varType(id) : DdEngine.getVarType(id);
        // Out-of-range codes fall back to VISIBLE. For example, -1 or a value of
        // MitVarType.values().length both give VISIBLE.ordinal().
        return (t < 0 || t >= MitVarType.values().length)
                ? MitVarType.VISIBLE.ordinal() : t;
    }

    /** 当前菜单层的项。浏览态返回目录条目；否则解析引擎 JSON（跳过 typeInt<0 的项）。 */
    public static DdMenuItem[] getMenuItems() {
        // The order is session items, then cached catalog rows, then a fresh engine fetch; only
        // the engine path rebuilds the cache here.
        if (sDdSession != null) return sDdSession.items();
        if (mBrowsing) return mLastItems;
        try {
            final long tStart = System.currentTimeMillis();
            final String json = DdEngine.getMenuItemsJson();
            final long tFetch = System.currentTimeMillis();
            final JSONArray array = new JSONArray(json);
            final List<DdMenuItem> items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final int handling = o.optInt("handling", 0);
                final int typeInt = o.optInt("typeInt", -1);
                // Items with typeInt below 0, or with no typeInt, are skipped. engineIndex keeps
                // the original position, so slots and engine indices can differ: with [a(-1), b],
                // b is in slot 0 with engineIndex 1.
                if (typeInt >= 0) {
                    final DdMenuItem item = new DdMenuItem();
                    item.id = o.optInt("id");
                    item.type = typeInt;
                    item.engineIndex = i;  // 引擎列表中的下标
                    item.label = o.optString("label", "");
                    item.help = o.optString("help", "");
                    item.value = o.optString("value", "");
                    item.unit = o.optString("unit", "");
                    item.handling = handling;
                    item.writable = o.optBoolean("writable", false);
                    // When writableState is missing, it is derived from writable: 1 if writable,
                    // otherwise 0.
                    item.writableState = o.has("writableState")
                            ? o.optInt("writableState", 0)
                            : (item.writable ? 1 : 0);
                    item.inited = o.optBoolean("inited", false);
                    items.add(item);
                }
            }
            final long tParse = System.currentTimeMillis();
            // 取 JSON 或解析超过 50ms 时记录耗时
            final long fetchMs = tFetch - tStart;
            final long parseMs = tParse - tFetch;
            // Timing is logged only when fetching or parsing takes more than 50 ms.
            if (fetchMs > 50 || parseMs > 50) {
                V6Log.i(TAG, "[H-38] 取JSON=" + fetchMs + "ms 解析=" + parseMs + "ms 条数=" + array.length() + " 字节=" + (json == null ? 0 : json.length()));
            }
            final DdMenuItem[] fresh = items.toArray(new DdMenuItem[0]);
            // moveTo uses this cache to map slots to engine indices, and isVarWritable uses it
            // through findInCurrent.
            mLastItems = fresh;
            return fresh;
        } catch (Exception e) {
            // On a parse failure an empty array is returned, while mLastItems keeps the previous
            // layer.
            V6Log.e(TAG, "getMenuItems 解析失败: " + e);
            return new DdMenuItem[0];
        }
    }

    /** 是否处于根层（设备 DD 根 / 离线浏览根）。 */
    public static boolean isInRoot() {
        if (sDdSession != null) {
            // For an offline session, root is defined by the catalog state rather than by the
            // session. A device session answers for itself.
            return sDdSession.offline() ? (mBrowsing && mLevels.size() <= 1) : sDdSession.isInRoot();
        }
        if (!mOffline) return DdEngine.isInRoot();
        return mBrowsing && mLevels.size() <= 1;
    }

    /** 是否在设备 DD 根；离线时为 false。 */
    public static boolean isInDeviceRoot() {
        // Asks only the engine, so an installed session is not consulted.
        return !mOffline && DdEngine.isInRoot();
    }

    public static String getLabel(int id) {
        return sDdSession != null ? sDdSession.label(id) : DdEngine.getLabel(id);
    }

    public static String getVarValue(int id) {
        return sDdSession != null ? sDdSession.value(id) : DdEngine.getVarValue(id);
    }

    /** 整数值写入 outInt[0]，总是返回 0。 */
    public static int getVarIntValue(int id, int[] outInt) {
        // Writes the value only into a non-null, non-empty array; the return value is always 0,
        // even without an array.
        final int value = sDdSession != null ? sDdSession.varInt(id) : DdEngine.getVarInt(id);
        if (outInt != null && outInt.length > 0) outInt[0] = value;
        return 0;
    }

    public static String getVarUnit(int id) {
        return sDdSession != null ? sDdSession.unit(id) : DdEngine.getVarUnit(id);
    }

    public static long getVarLong(int id) {
        // Without a session, the engine's int getter is widened to long.
        return sDdSession != null ? sDdSession.varLong(id) : DdEngine.getVarInt(id);
    }

    /** 时间类变量每单位的 tick 数；无会话时为 1。 */
    public static long timeValueTicksPerUnit(int id) {
        // With no session the factor is 1, so callers dividing by it leave values unchanged.
        return sDdSession != null ? sDdSession.timeValueTicksPerUnit(id) : 1L;
    }

    public static String[] getVarEnumStrings(int id) {
        return sDdSession != null ? sDdSession.enumStrings(id) : DdEngine.getVarEnumStrings(id);
    }

    /** 面包屑路径：浏览层级标签，非浏览态再接上引擎路径。 */
    public static String[] getPath() {
        if (sDdSession != null) {
            return sDdSession.pathSegments();
        }
        final List<String> path = new ArrayList<>();
        // Starts at index 1 to skip the root's empty label. For example, [root, maker "X", model
        // "Y"] gives ["X","Y"].
        for (int i = 1; i < mLevels.size(); i++) path.add(mLevels.get(i).label);
        if (!mBrowsing) {
            // The engine's path is appended only outside browsing, after any catalog labels.
            for (String s : DdEngine.getPath()) path.add(s);
        }
        return path.toArray(new String[0]);
    }

    public static int getVarEnumIndex(int id) {
        return sDdSession != null ? sDdSession.enumIndex(id) : DdEngine.getVarEnumIndex(id);
    }

    public static int[] getVarEnumCodes(int id) {
        return sDdSession != null ? sDdSession.enumCodes(id) : DdEngine.getVarEnumCodes(id);
    }

    public static int markVarPending(int id) {
        // Goes to the engine even when a session is installed.
        return DdEngine.markVarPending(id);
    }

    public static int markVarPendingValue(int id, String value) {
        if (sDdSession != null) {
            // The session variants return 0 regardless of what the session did.
            sDdSession.markPending(id, value);
            return 0;
        }
        return DdEngine.markVarPendingValue(id, value);
    }

    public static int clearVarPending(int id) {
        if (sDdSession != null) {
            sDdSession.clearPending(id);
            return 0;
        }
        return DdEngine.clearVarPending(id);
    }

    public static int readAfterWrite(int id) {
        return sDdSession != null ? sDdSession.readAfterWrite(id) : DdEngine.readAfterWrite(id);
    }

    public static boolean isVarWritable(int id) {
        if (sDdSession != null) return sDdSession.writable(id);
        // Without a session, writability comes from the items cached by the last getMenuItems. An
        // id not on that layer gives false.
        final DdMenuItem item = findInCurrent(id);
        return item != null && item.writable;
    }

    public static boolean isVarEdited(int id) {
        return sDdSession != null ? sDdSession.edited(id) : DdEngine.isVarEdited(id);
    }

    public static boolean hasPreEditActions(int id) {
        // With no session this is false.
        return sDdSession != null && sDdSession.hasPreEditActions(id);
    }

    public static boolean prepareEdit(int id) {
        // With no session, editing is allowed.
        return sDdSession == null || sDdSession.prepareEdit(id);
    }

    public static boolean isVarInited(int id) {
        return sDdSession != null ? sDdSession.inited(id) : DdEngine.isVarInited(id);
    }

    public static boolean isOnlineMode() {
        return sDdSession != null ? sDdSession.online() : DdEngine.isOnline();
    }

    public static int getVarSize(int id) {
        return sDdSession != null ? sDdSession.varSize(id) : DdEngine.getVarSize(id);
    }

    /** 当前页面是否含动态变量；无会话时为 false。 */
    public static boolean hasDynamicPageVars() {
        // Without a session there are no dynamic variables to refresh.
        return sDdSession != null && sDdSession.hasDynamicVariables();
    }

    public static void refreshDynamicGroup() {
        if (sDdSession != null) sDdSession.refreshDynamicGroup();
    }

    public static String getVarRange(int id) {
        return sDdSession != null ? sDdSession.varRange(id) : DdEngine.getVarRange(id);
    }

    public static boolean getBusyState() {
        // Without a session the busy state is always false.
        return sDdSession != null && sDdSession.busy();
    }

    public static int log(String msg) {
        // Writes to the Android log under this class's tag, and the result is always 0.
        Log.i(TAG, msg);
        return 0;
    }

    public static String getCandidateDd(String ddName) {
        return null;
    }

    public static boolean isDdValid(int mfgId, int deviceType) {
        return true;
    }

    public static boolean isInSysRoot() {
        return false;
    }

    private static DdMenuItem findInCurrent(int id) {
        // Scans the cached items in order and returns the first item with a matching id.
        for (DdMenuItem item : mLastItems) {
            if (item.id == id) return item;
        }
        return null;
    }

    public static void notifyLayerChanged() {
        // Posts the same refresh that navigation uses, for callers outside this class.
        notifyMitUpdate(Integer.MIN_VALUE);
    }

    public static int dataVersion() {
        return sDdSession != null ? sDdSession.dataVersion() : DdEngine.getDataVersion();
    }

    public static int execMethod(int id) {
        return sDdSession != null ? sDdSession.execMethod(id) : DdEngine.execMethod(id);
    }

    public static DdMethodRuntime.Result execMethodResult(int id) {
        // Without a session, the result is the runtime's "unavailable" result rather than an
        // engine call.
        return sDdSession != null ? sDdSession.execMethodResult(id) : DdMethodRuntime.Result.unavailable();
    }

    public static List<DdItem> getWizardActions() {
        // Without a session, an empty immutable list is returned.
        return sDdSession != null ? sDdSession.wizardActions() : Collections.emptyList();
    }

    public static boolean advanceWizard() {
        return sDdSession != null && sDdSession.advanceAfterMethod();
    }

    public static int jumpToMenu(int id) {
        // The jump methods work only through a session and return -1 without one. On success they
        // refresh and read the new layer.
        if (sDdSession == null) return -1;
        final int rc = sDdSession.jumpToMenu(id);
        if (rc == 0) {
            notifyMitUpdate(Integer.MIN_VALUE);
            readCurrentLayerAsync();
        }
        return rc;
    }

    public static boolean canJumpToMenu(int id) {
        // Without a session, jumping is reported as allowed.
        return sDdSession == null || sDdSession.canJumpToMenu(id);
    }

    public static boolean canOpenEditDisplay(int id) {
        return sDdSession == null || sDdSession.canOpenEditDisplay(id);
    }

    public static ReachabilitySnapshot reachabilitySnapshot() {
        // Without a session, no snapshot is returned (null).
        return sDdSession != null ? sDdSession.reachabilitySnapshot() : null;
    }

    public static int prefetchMenuValidityDeps(int id) {
        // Without a session, nothing is prefetched and 0 is returned.
        return sDdSession != null ? sDdSession.prefetchMenuValidityDeps(id) : 0;
    }

    public static int prefetchObjectValidityDeps(int id) {
        return sDdSession != null ? sDdSession.prefetchObjectValidityDeps(id) : 0;
    }

    public static int openEditDisplay(int id) {
        if (sDdSession == null) return -1;
        final int rc = sDdSession.openEditDisplay(id);
        if (rc == 0) {
            notifyMitUpdate(Integer.MIN_VALUE);
            readCurrentLayerAsync();
        }
        return rc;
    }

    public static int jumpToObject(int objectId) {
        if (sDdSession == null) return -1;
        final int rc = sDdSession.jumpToObject(objectId);
        if (rc == 0) {
            notifyMitUpdate(Integer.MIN_VALUE);
            readCurrentLayerAsync();
        }
        return rc;
    }

    public static int jumpToDepth(int depth) {
        if (sDdSession == null) return -1;
        final int rc = sDdSession.jumpToDepth(depth);
        if (rc == 0) {
            notifyMitUpdate(Integer.MIN_VALUE);
            readCurrentLayerAsync();
        }
        return rc;
    }

    /** 浏览态下跳到面包屑第 depth 级（0 基）。 */
    public static int jumpBrowseDepth(int depth) {
        if (!mBrowsing) return -1;
        // Depth is zero-based over the breadcrumb, so depth 0 goes back to the maker list (stack
        // size 1). Values below 0 or beyond the current depth return -1. The current depth is
        // still accepted: it pops nothing but clears the filter and reloads.
        final int target = depth + 1;
        if (target < 1 || target > mLevels.size()) return -1;
        mBrowseFilter = "";
        while (mLevels.size() > target) {
            mLevels.remove(mLevels.size() - 1);
        }
        reloadBrowse();
        notifyMitUpdate(Integer.MIN_VALUE);
        return 0;
    }

    public static DdPackage currentDdPackage() {
        return sDdSession != null ? sDdSession.ddPackage() : null;
    }

    public static String currentDdLanguage() {
        return sDdSession != null ? sDdSession.language() : null;
    }

    /** 回到根层。 */
    public static int moveToRoot() {
        // Moves up one level at a time until the session reports root or a move fails, so 0 is
        // returned even if root was not reached. No layer read is started.
        if (sDdSession != null) {
            // 逐级上移直到根或上移失败
            while (!sDdSession.isInRoot() && sDdSession.moveUp() == 0) {
            }
            notifyMitUpdate(Integer.MIN_VALUE);
            return 0;
        }
        if (!mBrowsing) {
            // The engine's result is returned, but the UI refresh is posted whatever the code.
            final int rc = DdEngine.moveToRoot();
            notifyMitUpdate(Integer.MIN_VALUE);
            return rc;
        }
        // Catalog mode pops back to the root level and clears the filter.
        mBrowseFilter = "";
        while (mLevels.size() > 1) mLevels.remove(mLevels.size() - 1);
        reloadBrowse();
        notifyMitUpdate(Integer.MIN_VALUE);
        return 0;
    }

    /** 进入菜单项。 */
    public static int moveTo(int slot) {
        if (sDdSession != null) {
            final int rc = sDdSession.moveTo(slot);
            if (rc == 0) {
                notifyMitUpdate(Integer.MIN_VALUE);
                readCurrentLayerAsync();
            }
            return rc;
        }
        if (!mBrowsing) {
            // 界面下标换成引擎下标
            final int engineIndex = (slot >= 0 && slot < mLastItems.length)
                    ? mLastItems[slot].engineIndex : slot;
            // A slot outside the cached items is passed through as the engine index unchanged.
            final int rc = DdEngine.moveTo(engineIndex);
            final String tag = (slot >= 0 && slot < mLastItems.length) ? mLastItems[slot].label : "?";
            V6Log.i(TAG, String.format(Locale.ROOT,
                    "进入菜单 界面=%d 引擎=%d 层项数=%d rc=%d 标签=%s", slot, engineIndex, mLastItems.length, rc, tag));
            if (rc == 0) {
                notifyMitUpdate(Integer.MIN_VALUE);
                readCurrentLayerAsync();
            }
            return rc;
        }
        if (slot < 0 || slot >= mEntries.size()) return -1;
        final BrowseEntry entry = mEntries.get(slot);
        // Headers and the no-match placeholder cannot be selected. The retry row restarts the
        // index load and shows the loading state.
        if (entry.kind == 0) return -1;                         // 题头（不可点）
        if (entry.kind == 4) {
            loadCatalogAsync();
            reloadBrowse();
            notifyMitUpdate(Integer.MIN_VALUE);
            return 0;
        }
        if (entry.kind == 5) return -1;                        // "无匹配"占位（不可点）
        // Picking a maker pushes a level keyed by mfr. The breadcrumb shows the entry's title.
        if (entry.kind == 1) { mBrowseFilter = ""; mLevels.add(new BrowseLevel(1, entry.mfr, entry.title)); reloadBrowse(); notifyMitUpdate(Integer.MIN_VALUE); return 0; }
        // Picking a model pushes a level keyed by dev. listVersions reads it as mLevels.get(2).key
        // together with mLevels.get(1).key.
        if (entry.kind == 2) { mBrowseFilter = ""; mLevels.add(new BrowseLevel(2, entry.dev, entry.title)); reloadBrowse(); notifyMitUpdate(Integer.MIN_VALUE); return 0; }
        // 版本：取回并装载 DD
        startBrowseDownload(entry);
        // A version returns 0 as soon as the fetch starts, before the DD is ready. Success or
        // failure arrives later through a refresh or a toast.
        return 0;
    }

    /**
     * sLayerReading allows one reader thread at a time. sLayerReadPending collapses any number of
     * overlapping requests into one follow-up read, which is forced if any of them asked for
     * force.
     */
    private static final AtomicBoolean sLayerReading = new AtomicBoolean(false);
    private static final AtomicBoolean sLayerReadPending = new AtomicBoolean(false);
    private static volatile boolean sLayerReadPendingForce;

    public static void readCurrentLayerAsync() {
        readCurrentLayerAsync(false);
    }

    public static void readCurrentLayerForceAsync() {
        readCurrentLayerAsync(true);
    }

    private static void readCurrentLayerAsync(final boolean forceRefresh) {
        if (sDdSession != null) {
            sDdSession.readLayer(forceRefresh);
            return;
        }
        // There is nothing to read when no DD is loaded or when the catalog is shown.
        if (mDdPath == null || mBrowsing) {
            V6Log.i(TAG, "本层批量读：跳过（mDdPath=" + (mDdPath == null ? "null" : "有") + " mBrowsing=" + mBrowsing + "）");
            return;
        }
        // 上一轮还在读：记下一次待读，读完后再补一轮
        if (!sLayerReading.compareAndSet(false, true)) {
            // A reader is already running, so the force request is recorded before the pending
            // flag is set, where the reader's finally block will see it.
            if (forceRefresh) sLayerReadPendingForce = true;
            sLayerReadPending.set(true);
            // 读线程可能在记下待读之前已结束：此时由本线程接手
            if (!sLayerReading.compareAndSet(false, true)) return;
            if (!sLayerReadPending.compareAndSet(true, false)) {
                sLayerReading.set(false);
                return;
            }
            final boolean pendingForce = sLayerReadPendingForce;
            sLayerReadPendingForce = false;
            startLayerRead(pendingForce);
            return;
        }
        startLayerRead(forceRefresh);
    }

    private static void startLayerRead(final boolean forceRefresh) {
        // Called on the calling thread before the worker starts.
        DdEngine.setRefreshList();
        final long tStart = System.currentTimeMillis();
        new Thread(() -> {
            try {
                final int readCount = forceRefresh ? DdEngine.readCurrentLayerForce() : DdEngine.readCurrentLayer();
                final long tRead = System.currentTimeMillis();
                V6Log.i(TAG, "本层批量读：完成，要读 " + readCount + " 个，耗时 " + (tRead - tStart) + "ms" + (forceRefresh ? "（强制）" : ""));
                // The UI is refreshed only when the engine reported more than zero items to read.
                if (readCount > 0) {
                    mainHandler().post(() -> notifyMitUpdate(Integer.MIN_VALUE));
                }
            } catch (Throwable t) {
                V6Log.e(TAG, "本层批量读：失败", t);
            } finally {
                // A pending request starts a new reader thread while sLayerReading stays true.
                // Only when nothing is pending is the flag released.
                if (sLayerReadPending.compareAndSet(true, false)) {
                    final boolean nextForceRefresh = sLayerReadPendingForce;
                    sLayerReadPendingForce = false;
                    startLayerRead(nextForceRefresh);
                } else {
                    sLayerReading.set(false);
                }
            }
        }, "dd-read-layer").start();
    }

    /**
     * With 100 ms polling, this allows about 60 checks before the read is reported as failed.
     */
    private static final long READ_VAR_TIMEOUT_MS = 6000L;

    /**
     * 异步读一个变量：发出读命令后每 100ms 查一次是否已读到，最多等 {@link #READ_VAR_TIMEOUT_MS}；
     * 结果在主线程回调。
     */
    public static void readVarAsync(final int id, final ReadVarCallback callback) {
        if (sDdSession != null) {
            sDdSession.readVar(id, callback);
            return;
        }
        new Thread(() -> {
            // A non-zero rc means the read was not sent. No polling happens, and the callback gets
            // ok false with that rc.
            final int rc = DdEngine.readVar(id);
            boolean ok = false;
            if (rc == 0) {
                final long deadline = System.currentTimeMillis() + READ_VAR_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    if (DdEngine.isVarInited(id)) { ok = true; break; }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early with ok still false, and the interrupt
                        // flag is set again for the thread.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } else {
                V6Log.w(TAG, "readVar 没发出去 rc=" + rc + " id=" + id);
            }
            final boolean fOk = ok;
            // The callback always runs on the main thread, and exactly once per call.
            mainHandler().post(() -> callback.onReadVarDone(fOk, rc));
        }, "dd-read-var").start();
    }

    /** 是否为通用 DD 会话。 */
    public static boolean isGenericSession() {
        // A session answers for itself; otherwise the flag recorded by loadDevice is used.
        return sDdSession != null ? sDdSession.generic() : mSessionGeneric;
    }

    public static boolean isBrowsing() {
        if (sDdSession != null) {
            // While a session is installed, browsing is reported as false, even if mBrowsing is
            // still set.
            return false;
        }
        return mBrowsing;
    }

    public static boolean hasLoadedDd() {
        // A DD counts as loaded if either a session exists or a path is recorded.
        return sDdSession != null || mDdPath != null;
    }

    /**
     * The rc is the code returned when the read was sent.
     */
    public interface ReadVarCallback {
        /** ok=已读到；rc=读命令的返回码。 */
        void onReadVarDone(boolean ok, int rc);
    }
}
