/*
 * Catches uncaught exceptions for the whole process. It writes each one, with thread, device and
 * app version details, to a timestamped log under the external files directory, then passes it to
 * the default handler that was set before. install chains the handler in, and record can also be
 * called directly for exceptions that were already caught. uploadPending later posts each stored
 * crash file, from the current and the legacy folder, as JSON through HttpUtils. A file is deleted
 * only when the post call does not throw.
 */
package com.quamevan.hhc.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.VersionManager;
import com.quamevan.hhc.login.DeviceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 全局崩溃捕获：安装到 UncaughtExceptionHandler，崩溃时把堆栈落盘到
 * {@code /sdcard/Android/data/&lt;包名&gt;/files/log/crash/crash_&lt;时间&gt;.log}，方便事后分析。
 * <p>
 * {@link #uploadPending()} 把未上传的崩溃文件内容回传 {@code add_app_oplog}，并删除已上传文件。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_DIR = "crash";     // <ext>/crash（旧版路径）
    private static final String CRASH_PREFIX = "crash_";
    private static final int MAX_LOG_LEN = 12000;        // 写文件的截断上限
    private static final String API_URL = "http://crash-upload.example/api/add_app_oplog";

    /**
     * Created only by install. saveToFile also uses its context when the app singleton is null.
     */
    private static CrashHandler sInstance;
    /**
     * The previous default handler, captured at construction so that crashes are still forwarded
     * to it. It may be null.
     */
    private final Thread.UncaughtExceptionHandler mDefault;
    private final Context mContext;

    private CrashHandler(Context context) {
        // Keeps the application context, so an Activity passed to install is not held for the life
        // of the process.
        mContext = context.getApplicationContext();
        mDefault = Thread.getDefaultUncaughtExceptionHandler();
    }

    /** 安装全局异常捕获器（只安装一次）。 */
    public static synchronized void install(Context context) {
        // Together with synchronized, this check means only the first call creates the handler and
        // replaces the default. Later calls change nothing, whatever context they pass.
        if (sInstance == null) {
            sInstance = new CrashHandler(context);
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Recording happens before forwarding because the forwarded handler may end the process.
        record(t, e);                        // 1) 落盘
        if (mDefault != null) {              // 2) 交还原有的默认处理器
            mDefault.uncaughtException(t, e);
        }
    }

    /**
     * 把一次异常/崩溃落盘到 {@code <ext>/log/crash/crash_&lt;时间&gt;.log}，供上传回传 add_app_oplog 后删除。
     */
    public static void record(Thread thread, Throwable e) {
        // Catches every Throwable, including Errors, so a failed save never throws out of the
        // crash path itself.
        try {
            saveToFile(thread, e);
        } catch (Throwable t) {
            Log.e(TAG, "save crash failed", t);
        }
    }

    private static void saveToFile(Thread thread, Throwable e) {
        // Prefers the app singleton and falls back to the context saved by install. With neither
        // available, nothing is written.
        Context ctx = HhcApp.getInstance();
        if (ctx == null && sInstance != null) ctx = sInstance.mContext;
        if (ctx == null) return;

        File dir = crashDir(ctx);
        if (dir == null) return;
        if (!dir.exists() && !dir.mkdirs()) return;

        // The stamp has one-second resolution, so two crashes in the same second share a file name
        // and the later one overwrites the earlier.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(dir, CRASH_PREFIX + stamp + ".log");

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("thread: " + (thread == null ? "?" : thread.getName()));
        pw.println("time: " + stamp);
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("android: API " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
        pw.println("appVer: " + VersionManager.getCurrentVersion());
        pw.println();
        e.printStackTrace(pw);
        pw.flush();
        String log = sw.toString();
        // The limit counts the whole report, header included. For example, a 15000-character
        // report keeps its first 12000 characters plus the marker.
        if (log.length() > MAX_LOG_LEN) log = log.substring(0, MAX_LOG_LEN) + "\n...[truncated]";

        // Written as UTF-8, the same charset readFile uses, so the upload reads back identical
        // text.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            w.write(log);
        } catch (Exception ex) {
            Log.e(TAG, "write crash file failed", ex);
            return;
        }
        Log.e(TAG, "crash saved: " + file.getAbsolutePath());
    }

    /**
     * 回传目录下未上传的崩溃文件，上传后删除。
     * <p>同时扫两处：新目录 {@code <ext>/log/crash}（{@link #saveToFile} 写入）与旧目录
     * {@code <ext>/crash}。
     */
    public static void uploadPending() {
        Context ctx = HhcApp.getInstance();
        // Unlike saveToFile, this has no fallback to the installed instance's context.
        if (ctx == null) return;

        // Scans the folder saveToFile writes to and the legacy folder. A null entry, when there is
        // no external storage, is skipped.
        File[] dirs = new File[]{crashDir(ctx), legacyCrashDir(ctx)};
        for (File dir : dirs) {
            if (dir == null || !dir.isDirectory()) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                // Only files named crash_*.log are sent. Other files in these folders are left
                // alone.
                if (!f.getName().startsWith(CRASH_PREFIX) || !f.getName().endsWith(".log")) continue;
                try {
                    String log = readFile(f);
                    if (log == null) continue;
                    JSONObject body = new JSONObject();
                    body.put("mac", "crash");
                    body.put("mobile", DeviceId.get());
                    body.put("log", log);
                    // If this call or building the body throws, the delete below is skipped and
                    // the file is retried on the next run.
                    HttpUtils.callPostApi(API_URL, body.toString());
                    f.delete();                  // 上传后删除，避免重复回传
                } catch (Exception e) {
                    Log.e(TAG, "upload crash failed: " + e);
                }
            }
        }
    }

    /** 新崩溃目录 {@code <ext>/log/crash}。 */
    private static File crashDir(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        return ext == null ? null : new File(ext, "log/crash");
    }

    /** 旧崩溃目录 {@code <ext>/crash}。 */
    private static File legacyCrashDir(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        return ext == null ? null : new File(ext, CRASH_DIR);
    }

    /**
     * Reads the file as UTF-8 with every line ending written as \n. It returns null on any read
     * error, so the caller skips that file and keeps it.
     */
    private static String readFile(File f) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        } catch (Exception e) {
            return null;
        }
        return sb.toString();
    }
}
