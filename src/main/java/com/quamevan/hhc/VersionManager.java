/*
 * Checks a remote version description, downloads a newer APK with HTTP range resume, verifies it,
 * and keeps the verified result across app launches so an install can be offered later.
 * checkVersion starts a thread that first tries loadReady and otherwise runs checkOnly. checkOnly
 * fills the pending fields and calls startDownload, whose thread runs downloadAndVerify: it calls
 * download, checks the hash and package, renames the .part file to the final name, then calls
 * saveReady. Progress and outcome live in static volatile fields, and setState also posts every
 * state as a sticky EventBus event. installApk reads the saved path and hands that file to the
 * system installer.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * APK 版本管理。
 *
 * <ul>
 *   <li>check   —— 查 ver.json，比较 versionCode，有新版即开始下载</li>
 *   <li>download —— 断点续传 + 续传前复核 + sha256 + APK 校验</li>
 * </ul>
 *
 * <pre>
 * checkVersion(force)
 *   -> READY        (已下载好,可安装)
 *   -> ALREADY_NEWEST
 *   -> NET_FAILED / GET_VER_INFO_FAILED / CHECK_FAILED
 *   -> startDownload()  (有新版)
 *
 * startDownload()
 *   -> DOWNLOADING  -> READY | DOWNLOAD_FAILED
 * </pre>
 */
public final class VersionManager {

    private static final String TAG = VersionManager.class.getSimpleName();

    /**
     * One SharedPreferences file describes the verified APK. saveReady writes all five keys
     * together, loadReady and readyApkFile read them, and clearReady wipes the whole file.
     */
    private static final String PREF = "version_manager";
    private static final String KEY_CODE = "ready_version_code";
    private static final String KEY_NAME = "ready_version_name";
    private static final String KEY_PATH = "ready_apk_path";
    private static final String KEY_SHA = "ready_sha256";
    private static final String KEY_DESC = "ready_desc";

    /**
     * The update directory sits under getFilesDir. The final APK, its .part download file and the
     * .part.meta sidecar all live in it.
     */
    private static final String UPDATE_DIR = "update";
    private static final String UPDATE_APK = "hhc-update.apk";

    /** 自动巡检节流间隔 */
    private static final long AUTO_CHECK_INTERVAL_MS = 60 * 60 * 1000L;

    /**
     * This field is volatile so the UI thread sees state written by the check and download
     * threads. It is written only through setState.
     */
    private static volatile CheckState mCheckState = CheckState.IDLE;
    /**
     * These thread handles are read and replaced only inside synchronized static methods, so the
     * alive-test and the start happen as one step.
     */
    private static Thread sCheckThread;
    private static Thread sDownloadThread;

    /** 下载进度,UI 轮询用 */
    private static volatile long sDownloaded;
    /**
     * sTotal stays 0 when neither ver.json nor the server gives a size, and getProgressPercent
     * then reports 0.
     */
    private static volatile long sTotal;

    /** 最近一次 check 的本地时间戳,节流自动巡检 */
    private static volatile long sLastCheckAtMs = 0;

    private static volatile String mVersionDesc = "";
    private static volatile String mNewVersion = "";

    /** 缓存待下载产物的描述信息,check 阶段填,download 阶段用 */
    private static volatile long sPendingCode;
    /**
     * downloadAndVerify copies these fields into locals when it starts, so one run works against a
     * single consistent set. An empty sPendingUrl means there is nothing to download.
     */
    private static volatile String sPendingName = "";
    private static volatile String sPendingSha = "";
    private static volatile String sPendingUrl = "";
    private static volatile long sPendingSize;

    private VersionManager() {}

    public enum CheckState {
        IDLE,
        /** 正在读 ver.json / 比较 */
        CHECKING,
        /** 下载中 */
        DOWNLOADING,
        /**
         * These are the failure outcomes of a check. NET_FAILED means no connectivity.
         * GET_VER_INFO_FAILED means ver.json is unreadable or lacks versionName. CHECK_FAILED
         * means a Throwable escaped the check thread.
         */
        NET_FAILED,
        CHECK_FAILED,
        GET_VER_INFO_FAILED,
        /**
         * ALREADY_NEWEST is set when the server versionCode is not above the installed one.
         */
        ALREADY_NEWEST,
        /** 有新版 */
        HAVE_NEWER,
        /** 下载 + 校验通过，可安装 */
        READY,
        /** 下载/校验失败 */
        DOWNLOAD_FAILED,
    }

    public static CheckState getState() { return mCheckState; }

    public static boolean isReady() { return mCheckState == CheckState.READY; }
    public static boolean hasNewVersion() { return mCheckState == CheckState.HAVE_NEWER; }
    public static boolean isDownloading() { return mCheckState == CheckState.DOWNLOADING; }

    public static long getDownloadedBytes() { return sDownloaded; }
    public static long getTotalBytes() { return sTotal; }

    /**
     * Both volatiles are read once, so the division uses one pair of values. For example,
     * 3,000,000 of 12,000,000 bytes gives 25. The result is capped at 100 in case more bytes
     * arrive than the expected total.
     */
    public static int getProgressPercent() {
        long total = sTotal, done = sDownloaded;
        if (total <= 0) return 0;
        return (int) Math.min(100, done * 100 / total);
    }

    public static String getVersionDesc() {
        return mVersionDesc == null ? "" : mVersionDesc;
    }

    public static String getNewVersion() {
        return mNewVersion == null ? "" : mNewVersion;
    }

    /**
     * If the package lookup fails, the literal placeholder "x.y.z" is returned instead of
     * throwing.
     */
    public static String getCurrentVersion() {
        try {
            PackageManager pm = HhcApp.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(HhcApp.getInstance().getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            V6Log.e(TAG, "getCurrentVersion failed: " + e);
            return "x.y.z";
        }
    }

    /**
     * On failure this returns 0. Any positive server versionCode then counts as newer in
     * checkOnly.
     */
    private static long currentVersionCode() {
        try {
            PackageManager pm = HhcApp.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(HhcApp.getInstance().getPackageName(), 0);
            return pi.getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The config's "manufacture" value becomes a path segment. With no app config the result is
     * "", which leaves sPendingUrl empty, and startDownload then ignores the request.
     */
    public static String getUpdateUrl(String file) {
        JSONObject cfg = HhcApp.getAppCfg();
        if (cfg == null) return "";
        return String.format("http://updates.example/v6-oem/%s/%s", cfg.optString("manufacture"), file);
    }

    /** ========================= 检查入口 ========================= */

    /**
     * 异步查 ver.json。命中新版后缓存下载信息并开始下载。
     * 已缓存同版本可直接 READY。
     */
    public static synchronized void checkVersion(boolean force) {
        // Because the method is synchronized, a second call while a check thread is alive only
        // logs. It neither queues nor restarts anything.
        if (sCheckThread != null && sCheckThread.isAlive()) {
            V6Log.i(TAG, "checkVersion: already running");
            return;
        }
        sCheckThread = new Thread(() -> {
            // The timestamp is taken when a run starts, forced or not. checkIfStale measures its
            // one-hour throttle from this moment.
            sLastCheckAtMs = System.currentTimeMillis();
            try {
                // A verified APK cached from an earlier run short-circuits the network check
                // entirely.
                if (loadReady()) {
                    V6Log.i(TAG, "local APK ready: " + mNewVersion);
                    setState(CheckState.READY);
                    return;
                }
                checkOnly(force);
            } catch (Throwable t) {
                V6Log.e(TAG, "version check failed", t);
                setState(CheckState.CHECK_FAILED);
            }
        }, "v6-version");
        sCheckThread.start();
    }

    /** 自动巡检:不在检查/下载/已有结果的状态，且最近一次 check 已过节流窗口才触发 */
    public static synchronized void checkIfStale() {
        // An automatic check starts only from IDLE, a failure state or ALREADY_NEWEST. For
        // example, if the last check was 30 minutes ago, elapsed is 1,800,000 ms, below 3,600,000,
        // so it returns. Calling checkVersion here re-enters the same class lock, which Java
        // allows.
        if (mCheckState != CheckState.CHECKING
                && mCheckState != CheckState.DOWNLOADING
                && mCheckState != CheckState.HAVE_NEWER
                && mCheckState != CheckState.READY) {
            long elapsed = System.currentTimeMillis() - sLastCheckAtMs;
            if (elapsed < AUTO_CHECK_INTERVAL_MS) return;
            checkVersion(true);
        }
    }

    /**
     * 实际查 ver.json + 决定要不要下载。
     * <p>有新版时调 startDownload()；无新版/失败直接落状态。</p>
     */
    private static void checkOnly(boolean force) {
        // CHECKING is posted first, so observers see activity before any network wait.
        setState(CheckState.CHECKING);

        if (!HttpUtils.isNetworkConnected()) {
            setState(CheckState.NET_FAILED);
            return;
        }

        JSONObject verInfo = getServerVerInfo();
        if (verInfo == null) {
            setState(CheckState.GET_VER_INFO_FAILED);
            return;
        }

        // A missing versionCode defaults to 0. It then never exceeds the local code and yields
        // ALREADY_NEWEST.
        long serverCode = verInfo.optLong("versionCode", 0);
        long localCode = currentVersionCode();
        String serverName = verInfo.optString("versionName", "");
        V6Log.i(TAG, "server versionCode=" + serverCode + " name=" + serverName
                + " local versionCode=" + localCode);

        /** 升级以 versionCode 为准 */
        if (serverCode <= localCode) {
            setState(CheckState.ALREADY_NEWEST);
            return;
        }

        // The versionName is required because it forms both the download file name and the name
        // shown to the user.
        if (serverName.isEmpty()) {
            V6Log.e(TAG, "ver.json has no versionName");
            setState(CheckState.GET_VER_INFO_FAILED);
            return;
        }
        mNewVersion = serverName;

        mVersionDesc = HhcApp.isChineseUi() ?
                verInfo.optString("versionDescZh", "") : verInfo.optString("versionDescEn", "");

        // The hash is lower-cased because toHex produces lower-case digits and the later
        // comparison uses equals. An empty hash makes downloadAndVerify skip the hash check.
        String sha = verInfo.optString("sha256", "").toLowerCase(Locale.ROOT);
        // A size of 0 means unknown. download then takes the total from the response, and its size
        // check is skipped.
        long size = verInfo.optLong("size", 0);

        // For example, manufacture "x" and versionName "2.3.1" give the file name
        // hhc-x-v2.3.1.apk.
        String manufacture = HhcApp.getAppManufacture();
        /** manufacture 为空时走 neutral 文件名 */
        String fileName = manufacture.isEmpty()
                ? String.format("hhc-neutral-v%s.apk", serverName)
                : String.format("hhc-%s-v%s.apk", manufacture, serverName);

        // The pending fields are written before HAVE_NEWER is posted and before startDownload
        // runs. The download thread therefore reads the new values.
        sPendingCode = serverCode;
        sPendingName = serverName;
        sPendingSha = sha;
        sPendingUrl = getUpdateUrl(fileName);
        sPendingSize = size;

        V6Log.i(TAG, "new version available: " + serverName + " -> " + sPendingUrl);
        setState(CheckState.HAVE_NEWER);
        startDownload();
    }

    /** ========================= 下载入口 ========================= */

    /**
     * 开始后台下载。没有待下载信息或已 READY 时忽略。
     */
    public static synchronized void startDownload() {
        // startDownload can also be called again after DOWNLOAD_FAILED. It reuses the pending info
        // from the last check and resumes from the kept .part when the meta still matches.
        if (sDownloadThread != null && sDownloadThread.isAlive()) {
            V6Log.i(TAG, "startDownload: already running");
            return;
        }
        if (sPendingUrl.isEmpty() || mCheckState == CheckState.READY) {
            V6Log.i(TAG, "startDownload ignored, state=" + mCheckState);
            return;
        }
        sDownloadThread = new Thread(() -> {
            try {
                downloadAndVerify();
            } catch (Throwable t) {
                V6Log.e(TAG, "download failed", t);
                setState(CheckState.DOWNLOAD_FAILED);
            }
        },"v6-download");
        sDownloadThread.start();
    }

    private static void downloadAndVerify() {
        // These locals freeze the pending info for this run, so a later check that rewrites the
        // fields cannot mix versions within one download.
        final long code = sPendingCode;
        final String name = sPendingName;
        final String sha = sPendingSha;
        final String url = sPendingUrl;
        final long size = sPendingSize;
        // Progress is reset to zero, and the ver.json size is used as the total until the response
        // says otherwise.
        sDownloaded = 0;
        sTotal = size;
        setState(CheckState.DOWNLOADING);

        File dir = new File(HhcApp.getInstance().getFilesDir(), UPDATE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            V6Log.e(TAG, "cannot create update dir: " + dir);
            setState(CheckState.DOWNLOAD_FAILED);
            return;
        }
        /** 下载到 .part,校验通过后改名为 .apk。这样 .apk 存在 = 完整可装 */
        File part = new File(dir, UPDATE_APK + ".part");
        File finalApk = new File(dir, UPDATE_APK);

        try {
            // download throws IOException on network errors, bad HTTP codes or a size mismatch,
            // and the catch below maps that to DOWNLOAD_FAILED. The .part and .meta files are kept
            // unless download cleared them, so a retry can resume.
            download(url, part, size, code, name, sha);
            /** 校验 sha256 */
            if (!sha.isEmpty()) {
                // sha256Of returns "" when the file cannot be read. That never equals a non-empty
                // expected hash, so a read failure is treated as a mismatch.
                String actual = sha256Of(part);
                if (!sha.equals(actual)) {
                    V6Log.e(TAG, "sha256 mismatch: expected=" + sha + " actual=" + actual);
                    // A file that fails verification is deleted together with its meta, so the
                    // next attempt cannot resume from corrupt bytes.
                    clearDownload(part);
                    setState(CheckState.DOWNLOAD_FAILED);
                    return;
                }
            } else {
                V6Log.w(TAG, "ver.json has no sha256, skip hash check");
            }

            /** 校验 APK 元数据 */
            String reason = verifyApk(part, code);
            if (reason != null) {
                V6Log.e(TAG, "APK verify failed: " + reason);
                clearDownload(part);
                setState(CheckState.DOWNLOAD_FAILED);
                return;
            }

            // Any earlier final APK is removed first, so after the rename the final name holds
            // only the build that just passed verification.
            deleteQuietly(finalApk);
            if (!part.renameTo(finalApk)) {
                V6Log.e(TAG, "rename failed: " + part + " -> " + finalApk);
                clearDownload(part);
                setState(CheckState.DOWNLOAD_FAILED);
                return;
            }
            // The meta belonged to the .part file, which no longer exists after the rename, so the
            // meta is deleted too.
            deleteQuietly(metaFile(part));

            // The result is persisted before READY is posted, so a restart after this point finds
            // the APK through loadReady.
            saveReady(code, name, finalApk, sha);
            V6Log.i(TAG, "download ready: " + name + " code=" + code);
            setState(CheckState.READY);
        } catch (IOException e) {
            V6Log.e(TAG, "download failed: " + e);
            setState(CheckState.DOWNLOAD_FAILED);
        }
    }

    /** ========================= .part 下载（断点续传 + 换包保护） ========================= */

    /**
     * sidecar 元数据文件，跟 {@code .part} 同名加 .meta 后缀。
     * <p>记录"这个 .part 是从哪个 (URL, versionCode, sha) 开始写的"，下次续传前复核。</p>
     */
    private static File metaFile(File part) {
        // For example, hhc-update.apk.part gives hhc-update.apk.part.meta in the same directory.
        return new File(part.getParentFile(), part.getName() + ".meta");
    }

    /** 读上次续传信息，没有或坏了返回 null */
    private static JSONObject readMeta(File part) {
        // A missing or empty meta, or any read or JSON error, yields null. download treats null as
        // a mismatch and restarts from byte 0.
        File meta = metaFile(part);
        if (!meta.exists() || meta.length() == 0) return null;
        try {
            // The buffer is sized from the file length. The loop repeats because read may return
            // fewer bytes than requested, and it stops early if the file turns out shorter.
            byte[] buf = new byte[(int) meta.length()];
            try (FileInputStream fis = new FileInputStream(meta)) {
                int got = 0;
                while (got < buf.length) {
                    int n = fis.read(buf, got, buf.length - got);
                    if (n <= 0) break;
                    got += n;
                }
            }
            return new JSONObject(new String(buf, StandardCharsets.UTF_8));
        } catch (Exception e) {
            V6Log.w(TAG, "readMeta failed: " + e);
            return null;
        }
    }

    /**
     * Null values are stored as "". The stream is synced so the meta is on disk before any body
     * bytes are written. A write failure is only logged, and a missing meta simply forces a fresh
     * download next time.
     */
    private static void writeMeta(File part, long code, String name, String sha, String url,
                                  String etag) {
        try {
            JSONObject j = new JSONObject();
            j.put("versionCode", code);
            j.put("versionName", name == null ? "" : name);
            j.put("sha256", sha == null ? "" : sha);
            j.put("url", url == null ? "" : url);
            j.put("etag", etag == null ? "" : etag);
            try (FileOutputStream fos = new FileOutputStream(metaFile(part))) {
                fos.write(j.toString().getBytes(StandardCharsets.UTF_8));
                fos.getFD().sync();
            }
        } catch (Exception e) {
            V6Log.w(TAG, "writeMeta failed: " + e);
        }
    }

    /** 清掉 .part + .meta，下次必从 0 开始 */
    private static void clearDownload(File part) {
        deleteQuietly(part);
        deleteQuietly(metaFile(part));
    }

    /** Content-Range 形如 "bytes 1024-2047/4096"，校验 start == expectedStart */
    private static boolean contentRangeStartsAt(String contentRange, long expectedStart) {
        // For example, "bytes 1024-2047/4096" with expectedStart 1024 returns true. A null or
        // unparsable header returns false.
        long[] r = parseContentRange(contentRange);
        return r != null && r[0] == expectedStart;
    }

    /** 解析 "bytes START-END/TOTAL"，返回 {start, total}；total 未知为 -1 */
    private static long[] parseContentRange(String contentRange) {
        if (contentRange == null) return null;
        Matcher m = Pattern.compile(
                "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)", Pattern.CASE_INSENSITIVE
        ).matcher(contentRange);
        if (!m.find()) return null;
        try {
            long start = Long.parseLong(m.group(1));
            String totalStr = m.group(3);
            long total = "*".equals(totalStr) ? -1L : Long.parseLong(totalStr);
            return new long[]{start, total};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * HTTP Range 续传到 part。
     * <ol>
     *   <li>读 .meta，对比 code/name/sha/url 是否和上次一致——不一致就从 0 开始</li>
     *   <li>.part 已够大：直接返回（后续 sha256 校验）</li>
     *   <li>非零偏移：发 Range，有 ETag 时再带 If-Range</li>
     *   <li>206 → append；200 → 从 0 写</li>
     * </ol>
     *
     * @throws IOException 网络或磁盘错
     */
    private static void download(String url, File part, long expectedSize,
                                 long expectedCode, String expectedName,
                                 String expectedSha) throws IOException {
        /** —— 复核 sidecar，决定要不要续传 ——————————————————————————— */
        long startFrom = 0L;
        // The resume token is the ETag saved in the meta. It is sent as If-Range so the server can
        // replace a partial answer with a full one.
        String ifRangeToken = null;
        JSONObject meta = readMeta(part);
        // A resume is allowed only when versionCode, versionName, url and sha256 all equal the
        // current pending values, with sha256 compared ignoring case. Fields missing from the meta
        // fall back to defaults that cannot match a real value.
        boolean sidecarOk = (meta != null
                && meta.optLong("versionCode", -1) == expectedCode
                && expectedName.equals(meta.optString("versionName", ""))
                && meta.optString("sha256", "").equalsIgnoreCase(expectedSha == null ? "" : expectedSha)
                && url.equals(meta.optString("url", "")));

        // For example, 5,000,000 bytes already on disk out of 12,000,000 give a request of Range
        // bytes=5000000-. If the part already reaches the expected size, no request is made, the
        // size check below is skipped, and the caller's hash check decides.
        if (part.exists() && part.length() > 0 && sidecarOk) {
            startFrom = part.length();
            ifRangeToken = meta.optString("etag", "");
            if (expectedSize > 0 && startFrom >= expectedSize) {
                /** 上次已下完，交给后面的 sha256 校验 */
                V6Log.i(TAG, "part already complete: " + startFrom + " bytes");
                return;
            }
            V6Log.i(TAG, "resume from " + startFrom + " bytes"
                    + (ifRangeToken.isEmpty() ? "" : ", etag=" + ifRangeToken));
        } else if (part.exists()) {
            V6Log.i(TAG, "stale .part (meta mismatch), restart from 0");
        }

        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts are in milliseconds: 15 s to connect and 30 s for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (startFrom > 0) {
                /** If-Range 让服务端在文件已变时直接 200; 退化情况走 Content-Range 校验兜底 */
                conn.setRequestProperty("Range", "bytes=" + startFrom + "-");
                if (!ifRangeToken.isEmpty()) {
                    conn.setRequestProperty("If-Range", ifRangeToken);
                }
            }

            // With startFrom 0, only 200 is accepted. A 206 to a request without Range falls
            // through to the generic HTTP error.
            int code = conn.getResponseCode();
            long total;
            boolean appending;
            if (code == HttpURLConnection.HTTP_PARTIAL && startFrom > 0) {
                /** 206 续传，校验 Content-Range 起点 */
                String range = conn.getHeaderField("Content-Range");
                // A 206 that starts at a different offset would splice the wrong bytes onto the
                // part, so both files are cleared and the call fails.
                if (!contentRangeStartsAt(range, startFrom)) {
                    /** 服务端没按请求的起点给，从 0 重下更安全 */
                    clearDownload(part);
                    throw new IOException("bad Content-Range: " + range);
                }
                /** Content-Range 总长的尾段 */
                long[] parsed = parseContentRange(range);
                // The total from Content-Range is preferred. When that total is "*" or unparsable,
                // the ver.json size is used instead.
                total = (parsed != null && parsed[1] > 0) ? parsed[1] : expectedSize;
                appending = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                /** 服务端不支持 Range 或文件变了 If-Range 失败 → 从 0 重下 */
                startFrom = 0L;
                // getContentLengthLong returns -1 when the length is unknown. The loop below then
                // replaces sTotal with the final file length.
                total = expectedSize > 0 ? expectedSize : conn.getContentLengthLong();
                appending = false;
            } else if (code == 416) {
                /** 416：删掉 .part 重新来 */
                clearDownload(part);
                throw new IOException("HTTP 416, discard partial");
            } else {
                // Other status codes keep the part and meta, so a later attempt can still resume.
                throw new IOException("HTTP " + code);
            }

            /** 把当前 sidecar 写好（带最新 ETag），下次中断再续时用得上 */
            String serverEtag = conn.getHeaderField("ETag");
            writeMeta(part, expectedCode, expectedName, expectedSha, url,
                      serverEtag != null ? serverEtag : ifRangeToken);

            V6Log.i(TAG, "download start: code=" + code + " existing=" + startFrom + " total=" + total);
            sTotal = total;
            sDownloaded = startFrom;

            in = conn.getInputStream();
            // A 206 appends to the existing bytes, and a 200 truncates the file and writes from
            // the start.
            fos = new FileOutputStream(part, appending);
            byte[] buf = new byte[8192];
            int n;
            long writtenThisSession = 0;
            long lastLogged = 0;
            while ((n = in.read(buf)) != -1) {
                fos.write(buf, 0, n);
                writtenThisSession += n;
                sDownloaded = startFrom + writtenThisSession;
                // Progress is logged each time another 1 MiB of this session's bytes has been
                // written.
                if (writtenThisSession - lastLogged >= 1024 * 1024) {
                    V6Log.i(TAG, "download " + sDownloaded + "/" + total);
                    lastLogged = writtenThisSession;
                }
            }
            // The data is synced to disk before its length is trusted for progress and the size
            // check.
            fos.getFD().sync();
            sDownloaded = part.length();
            if (sTotal <= 0) sTotal = part.length();
            V6Log.i(TAG, "download complete: " + part.length() + " bytes (session "
                    + writtenThisSession + ")");

            /** size 兜底校验 */
            if (expectedSize > 0 && part.length() != expectedSize) {
                /** size 不对说明 part 已坏，清掉 .part + .meta 让下次从 0 重下 */
                clearDownload(part);
                throw new IOException("size mismatch: expected=" + expectedSize
                        + " actual=" + part.length());
            }
        } finally {
            // Streams and the connection are closed on every path, including the throws above.
            // Close errors are ignored.
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (fos != null) try { fos.close(); } catch (IOException ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /** ========================= 校验 ========================= */

    /** 校验 APK 包名 / versionCode / 签名，不一致返回 reason，否则 null。 */
    @SuppressWarnings("deprecation")
    private static String verifyApk(File apk, long expectedCode) {
        // The archive is accepted only if it parses, has this app's package name, has exactly the
        // versionCode from ver.json, and has the same set of signer hashes as the installed app.
        // The first failing check is returned as text, and null means every check passed.
        PackageManager pm = HhcApp.getInstance().getPackageManager();
        PackageInfo pkg = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (pkg == null) return "not a valid APK";

        if (!pkg.packageName.equals(HhcApp.getInstance().getPackageName())) {
            return "package mismatch: " + pkg.packageName;
        }
        if (pkg.getLongVersionCode() != expectedCode) {
            return "versionCode mismatch: apk=" + pkg.getLongVersionCode() + " json=" + expectedCode;
        }

        try {
            PackageInfo installed = pm.getPackageInfo(
                    HhcApp.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
            Set<String> installedSigs = signatureSet(installed.signatures);
            Set<String> apkSigs = signatureSet(pkg.signatures);
            // An empty installed set is rejected, so two empty sets can never count as a match.
            if (installedSigs.isEmpty() || !installedSigs.equals(apkSigs)) {
                return "signature mismatch (cannot overwrite install)";
            }
        } catch (Exception e) {
            return "signature read failed: " + e;
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signatureSet(Signature[] sigs) {
        // MessageDigest.digest resets the digest, so each signature gets its own SHA-256 hex
        // string. A null array gives an empty set. An exception stops the loop and keeps the
        // hashes collected so far.
        Set<String> set = new HashSet<>();
        if (sigs == null) return set;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                md.update(s.toByteArray());
                set.add(toHex(md.digest()));
            }
        } catch (Exception e) {
            V6Log.e(TAG, "signatureSet failed: " + e);
        }
        return set;
    }

    /**
     * The file is streamed through SHA-256 in 8 KiB chunks. Any error returns "", which callers
     * treat as a mismatch against a non-empty hash.
     */
    private static String sha256Of(File f) {
        InputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            fis = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (Exception e) {
            V6Log.e(TAG, "sha256Of failed: " + e);
            return "";
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Formatter prints a negative byte with %02x as its unsigned value, for example -1 as "ff". A
     * 32-byte digest therefore gives 64 lower-case characters.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** ========================= 持久化（READY 状态能跨启动） ========================= */

    private static SharedPreferences prefs() {
        return HhcApp.getInstance().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * apply writes asynchronously. The description stored is the one current at this moment, which
     * a check filled in before the download started.
     */
    private static void saveReady(long code, String name, File apk, String sha) {
        prefs().edit()
                .putLong(KEY_CODE, code)
                .putString(KEY_NAME, name)
                .putString(KEY_PATH, apk.getAbsolutePath())
                .putString(KEY_SHA, sha)
                .putString(KEY_DESC, mVersionDesc == null ? "" : mVersionDesc)
                .apply();
    }

    private static void clearReady() {
        // This removes every key in this preferences file.
        prefs().edit().clear().apply();
    }

    /** 检查是否已有下载好的 APK，有则恢复 READY 状态；否则清缓存返回 false */
    private static boolean loadReady() {
        // For example, if code 120 was cached and 120 is now installed, the file is deleted and
        // the record is cleared. A missing or empty file, or a hash that no longer matches the
        // saved one, also clears the record. Only a full pass restores the name and description
        // shown to the user.
        SharedPreferences sp = prefs();
        String path = sp.getString(KEY_PATH, "");
        long code = sp.getLong(KEY_CODE, 0);
        if (path == null || path.isEmpty() || code == 0) return false;
        /** 已安装的版本已经不低于缓存的版本 */
        if (code <= currentVersionCode()) {
            deleteQuietly(new File(path));
            clearReady();
            return false;
        }
        File f = new File(path);
        if (!f.exists() || f.length() == 0) {
            clearReady();
            return false;
        }
        String sha = sp.getString(KEY_SHA, "");
        if (!sha.isEmpty() && !sha.equalsIgnoreCase(sha256Of(f))) {
            V6Log.w(TAG, "cached APK sha mismatch, discard");
            deleteQuietly(f);
            clearReady();
            return false;
        }
        mNewVersion = sp.getString(KEY_NAME, "");
        mVersionDesc = sp.getString(KEY_DESC, "");
        return true;
    }

    /**
     * This checks only that the file exists and is non-empty. Version and hash were verified when
     * READY was reached.
     */
    private static File readyApkFile() {
        String path = prefs().getString(KEY_PATH, "");
        if (path == null || path.isEmpty()) return null;
        File f = new File(path);
        return (f.exists() && f.length() > 0) ? f : null;
    }

    private static void deleteQuietly(File f) {
        try {
            if (f != null && f.exists() && !f.delete()) {
                V6Log.w(TAG, "delete failed: " + f);
            }
        } catch (Exception ignored) {}
    }

    /** ========================= 状态推送 ========================= */

    private static void setState(CheckState state) {
        // A sticky post means subscribers that register later still receive the latest state. Each
        // call posts the enum constant itself.
        mCheckState = state;
        EventBus.getDefault().postSticky(state);
        V6Log.i(TAG, "state=" + state);
    }

    /** ========================= 安装 ========================= */

    /** 通过 FileProvider 拉起系统安装器；缺少安装未知应用权限时先打开设置页 */
    public static boolean installApk(Activity activity) {
        // The method returns true only when the installer activity was started.
        if (activity == null) return false;
        File apk = readyApkFile();
        if (apk == null) {
            V6Log.w(TAG, "installApk: no ready APK");
            return false;
        }

        PackageManager pm = activity.getPackageManager();
        // Without permission to install unknown apps, this opens that settings page for this
        // package and returns false. The caller must invoke installApk again after permission is
        // granted.
        if (!pm.canRequestPackageInstalls()) {
            V6Log.i(TAG, "install permission missing, open settings");
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
                UiUtils.makeToast(activity, R.string.version_manager_install_permission, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                V6Log.e(TAG, "open install permission settings failed: " + e);
            }
            return false;
        }

        try {
            // getUriForFile throws if no FileProvider with this authority covers the file's path.
            // The catch below reports that as a failed start.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI without access to the app's
            // private files.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            V6Log.i(TAG, "installer started: " + apk);
            return true;
        } catch (Exception e) {
            V6Log.e(TAG, "start installer failed: " + e);
            UiUtils.makeToast(activity, R.string.version_manager_install_failed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** ========================= ver.json ========================= */

    public static JSONObject getServerVerInfo() {
        // A network failure, an empty response or invalid JSON all yield null, which checkOnly
        // reports as GET_VER_INFO_FAILED.
        try {
            String verJson = HttpUtils.getFileContent(HhcApp.getVerInfoUrl());
            return new JSONObject(verJson);
        } catch (Exception e) {
            V6Log.e(TAG, "getServerVerInfo failed: " + e);
            return null;
        }
    }
}
