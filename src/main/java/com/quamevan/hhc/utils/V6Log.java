/*
 * Mirrors i, w and e calls to logcat and also appends them, timestamped, to a daily debug file,
 * while op writes UI actions only to a separate daily operation file. Callers on any thread just
 * format a line and offer it to a bounded queue of 8192 entries. A single daemon thread, started
 * on first use, takes the lines in order and writes each one to its target's writer, flushing
 * after every line. The writer fields and the file-date formatter are touched only on that thread.
 * A full queue drops lines, and a failed write closes the writer so that the next line reopens it.
 */
package com.quamevan.hhc.utils;

import android.util.Log;

import com.quamevan.hhc.HhcApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * V6 后台日志（两个文件）：
 * <ul>
 *   <li><b>v6-yyyy-MM-dd.log</b>（→ {@link HhcApp#getDebugLogDir()}）：调试输出（i/w/e）。</li>
 *   <li><b>v6-yyyy-MM-dd.log</b>（→ {@link HhcApp#getOpLogDir()}）：仅 UI 操作（点击/滑动/弹窗/界面跳转/WebView 交互），便于复盘。</li>
 * </ul>
 *
 * 线程模型：生产方（任意线程 / 热路径）只做「格式化 + 非阻塞 offer 入队」；
 * 一条守护线程串行消费并写盘。队列满则直接丢弃（只告警一次），
 * 绝不阻塞调用方。任何磁盘写异常一律吞掉。
 */
public final class V6Log {

    private static final String TAG = "V6Log";

    // 日志行：目标文件 + 已格式化文本
    private static final class LogLine {
        final int target;        // TARGET_DEBUG / TARGET_OP
        final String text;
        LogLine(int target, String text) { this.target = target; this.text = text; }
    }

    private static final int TARGET_DEBUG = 0; // 调试日志目录下的 v6-yyyy-MM-dd.log
    private static final int TARGET_OP    = 1; // 操作日志目录下的 v6-yyyy-MM-dd.log

    private V6Log() {}

    // 队列 + 消费线程句柄 + 队满只告警一次的标志（多线程可见 → volatile）
    private static final BlockingQueue<LogLine> QUEUE = new ArrayBlockingQueue<>(8192);
    /**
     * Set once under the class lock by ensureWriter; later calls see it non-null and return at
     * once.
     */
    private static Thread      sWriterThread;
    /**
     * Set on the first rejected offer and never reset, so the queue-full warning appears once per
     * process.
     */
    private static volatile boolean sDropped;
    private static synchronized void ensureWriter() {
        if (sWriterThread != null) return;
        sWriterThread = new Thread(V6Log::drainLoop, "v6log");
        sWriterThread.setDaemon(true);
        sWriterThread.start();
    }

    private static void drainLoop() {
        while (true) {
            LogLine ln;
            try {
                // Blocks until a line arrives; an interrupt ends the loop and with it the writer
                // thread.
                ln = QUEUE.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                BufferedWriter w = writer(ln.target);
                // A null writer means the log directory could not be created, and the line is
                // dropped.
                if (w != null) {
                    w.write(ln.text);
                    w.flush();
                }
            } catch (Throwable t) {
                Log.w(TAG, "写 V6 日志失败（忽略）: " + t);
                // Closing clears the writer, so the next line for this target reopens the file.
                closeQuietly(ln.target);
            }
        }
    }

    // ---- logcat 透传 + 写调试日志 ----

    public static int i(String tag, String msg) {
        Log.i(tag, msg);
        line("I", tag, msg);
        // Always returns 0, whatever logcat returned.
        return 0;
    }

    public static int e(String tag, String msg) {
        Log.e(tag, msg);
        line("E", tag, msg);
        return 0;
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        line("W", tag, msg);
    }

    /** W + 异常链摘要。 */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        line("W", tag, msg + " | " + describe(tr));
    }

    /** E + 异常链摘要（最多 4 层 + 首个堆栈帧）。 */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        line("E", tag, msg + " | " + describe(tr));
    }

    /** 异常链压成一行：最多 4 层 cause 的类名与消息 + 顶层异常的第一个堆栈帧。 */
    private static String describe(Throwable tr) {
        if (tr == null) return "(no exception)";
        StringBuilder sb = new StringBuilder();
        Throwable t = tr;
        // Follows at most 4 links of the cause chain, joined by " <- ", e.g. a chain of six
        // exceptions prints only the first four.
        for (int depth = 0; t != null && depth < 4; depth++, t = t.getCause()) {
            if (depth > 0) sb.append(" <- ");
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        // 附顶层异常的第一个堆栈帧
        StackTraceElement[] st = tr.getStackTrace();
        // Only the top exception's first stack frame is added, marking where it was thrown.
        if (st != null && st.length > 0) sb.append(" @ ").append(st[0]);
        return sb.toString();
    }

    /**
     * 操作日志：记录一次 UI 交互（点击/滑动/弹窗/界面跳转/WebView 交互）。
     * 只写入操作日志，不透传 logcat。
     */
    public static void op(String action) {
        // Level is always OP and source always ui, so an operation line reads "<time> OP ui:
        // <action>".
        enqueue(TARGET_OP, "OP", "ui", action);
    }

    // ---- 写盘 ----

    private static void line(String level, String source, String msg) {
        enqueue(TARGET_DEBUG, level, source, msg);
    }

    /**
     * 格式化一行并非阻塞入队（热路径只做 timestamp + offer）。
     * 队满仅告警一次，从不阻塞；异常吞掉。
     */
    private static void enqueue(int target, String level, String source, String msg) {
        try {
            // Capacity is the message length plus 48 for timestamp, level and source, or 16 when
            // msg is null.
            StringBuilder sb = new StringBuilder((msg == null ? 16 : msg.length()) + 48);
            sb.append(LINE_TIME.get().format(new Date())).append(' ').append(level).append(' ');
            // A null or empty source omits the "source: " prefix; e.g. i("Net", "up") queues
            // "<time> I Net: up" plus a newline.
            if (source != null && !source.isEmpty()) sb.append(source).append(": ");
            sb.append(msg == null ? "" : msg).append('\n');
            ensureWriter();
            // offer never blocks; when 8192 lines are already waiting, this line is lost.
            if (!QUEUE.offer(new LogLine(target, sb.toString()))) {
                if (!sDropped) {
                    sDropped = true;
                    Log.w(TAG, "V6 日志队列满，开始丢弃（不再重复提示）");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "写 V6 日志失败（忽略）: " + t);
        }
    }

    /**
     * SimpleDateFormat keeps mutable state, so each producer thread gets its own copy.
     */
    private static final ThreadLocal<SimpleDateFormat> LINE_TIME = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        }
    };
    /**
     * A single shared instance suffices because writer, its only user, runs on the one writer
     * thread.
     */
    private static final SimpleDateFormat FILE_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static BufferedWriter sDebugWriter, sOpWriter;

    private static String sDebugDate, sOpDate;

    private static boolean sWarned;

    /** 取当前应写的 writer：跨日 / 首次 / 被关闭时重开。IO 异常向上抛（调用处吞）。 */
    private static BufferedWriter writer(int target) throws Exception {
        // The date is taken for every line, so the first line after midnight switches to a new
        // file name.
        String date = FILE_DATE.format(new Date());
        boolean isOp = target == TARGET_OP;
        File dir = new File(isOp ? HhcApp.getOpLogDir() : HhcApp.getDebugLogDir());
        File file = new File(dir, "v6-" + date + ".log");
        // The open writer is reused only when the file still exists and was opened today; a
        // deleted file or a new day forces a reopen.
        if (file.exists() && (isOp ? (sOpWriter != null && date.equals(sOpDate)) : (sDebugWriter != null && date.equals(sDebugDate)))) {
            return isOp ? sOpWriter : sDebugWriter;
        }
        closeQuietly(target);

        // sWarned is shared by both targets, so only the first directory failure is logged; lines
        // are dropped while mkdirs keeps failing.
        if (!dir.exists() && !dir.mkdirs()) {
            warnOnce("建不出" + (isOp ? "操作日志" : "日志") + "目录: " + dir);
            return null;
        }

        // Append mode keeps earlier lines from the same day after a restart.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, /*append=*/true), "UTF-8"));
        if (target == TARGET_OP) { sOpWriter = w; sOpDate = date; }
        else { sDebugWriter = w; sDebugDate = date; }
        return w;
    }

    private static void warnOnce(String msg) {
        if (sWarned) return;
        sWarned = true;
        Log.w(TAG, msg);
    }

    /**
     * Clearing the stored date as well makes writer reopen on the next line.
     */
    private static void closeQuietly(int target) {
        if (target == TARGET_OP) {
            if (sOpWriter == null) return;
            try {
                sOpWriter.close();
            } catch (Exception ignored) {
            }
            sOpWriter = null;
            sOpDate = null;
        } else {
            if (sDebugWriter == null) return;
            try {
                sDebugWriter.close();
            } catch (Exception ignored) {
            }
            sDebugWriter = null;
            sDebugDate = null;
        }
    }

}
