/*
 * Batches operation-log lines and posts them per subject. submitLog formats a line, stamps it with
 * millisecond time and appends it to a shared queue under LOCK. The queue is sent when it reaches
 * 10 entries, when the subject changes, or 60 s after the last entry via a main-looper timer.
 * flushLocked empties the queue and resets the subject before posting through
 * HttpUtils.callPostApi, so a batch that fails to send is not retried.
 */
package com.quamevan.hhc.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quamevan.hhc.login.DeviceId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetLogUtils {
    private static final String TAG = "NetLogUtils";
    /** 批量接口：一次带 mac + mobile + logs[]。 */
    private static final String BATCH_API = "http://logs.example/api/add_app_oplog_batch";
    /** 满 N 条立即冲刷。 */
    private static final int MAX_BATCH = 10;
    /** 队列上限，超出丢最旧一条。 */
    private static final int MAX_QUEUE = 500;
    /** 防抖延迟：末条入队后静默满该时长才冲刷。 */
    private static final long FLUSH_DELAY_MS = 60_000;

    /** 待发日志，每条 {ts,log}。 */
    private static final Object LOCK = new Object();
    private static final List<JSONObject> QUEUE = new ArrayList<>();
    private static String queueSubject; // 当前队列主体（换体即冲刷一次）
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Runnable FLUSH_TASK = NetLogUtils::flush;

    public static void submitLog(String subject, String format, Object... args) {
        String log = String.format(format, args);
        Log.i(TAG, log);
        // Entries whose resolved subjects differ never share a batch; the check below sends the
        // old batch first.
        String sub = DeviceId.deviceOrAppId(subject);
        JSONObject entry = new JSONObject();
        try {
            // 记录时间带毫秒
            entry.put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
            entry.put("log", log);
        } catch (Exception x) {
            Log.e(TAG, "submitLog json error: ", x);
            return;
        }
        synchronized (LOCK) {
            if (queueSubject != null && !queueSubject.equals(sub)) flushLocked(); // 主体切了先冲掉旧体
            queueSubject = sub;
            QUEUE.add(entry);
            if (QUEUE.size() > MAX_QUEUE) {
                QUEUE.remove(0);
                Log.w(TAG, "oplog queue overflow, drop oldest");
            }
            // Example: entries at 0 s, 20 s and 50 s each reset the timer, so all three are sent
            // together at 110 s; a tenth entry triggers the send at once.
            if (QUEUE.size() >= MAX_BATCH) {
                flushLocked();
            } else {
                // 防抖：末条入队后重置 60s 定时冲刷
                HANDLER.removeCallbacks(FLUSH_TASK);
                // The timer fires on the main thread, and flush there takes LOCK, so it waits for
                // any submitter that holds it.
                HANDLER.postDelayed(FLUSH_TASK, FLUSH_DELAY_MS);
            }
        }
    }

    /** 立即冲刷；队列空则不发。 */
    public static void flush() {
        synchronized (LOCK) {
            flushLocked();
        }
    }

    private static void flushLocked() {
        HANDLER.removeCallbacks(FLUSH_TASK);
        // An empty queue clears the subject too, so the next entry starts a fresh batch.
        if (QUEUE.isEmpty() || queueSubject == null) {
            QUEUE.clear();
            queueSubject = null;
            return;
        }
        JSONArray logs = new JSONArray();
        for (JSONObject e : QUEUE) logs.put(e);
        String mac = queueSubject;
        QUEUE.clear();
        queueSubject = null;
        try {
            JSONObject jbo = new JSONObject();
            // "mac" carries the batch's subject, while "mobile" is the current DeviceId.
            jbo.put("mac", mac);
            jbo.put("mobile", DeviceId.get());
            jbo.put("logs", logs);
            HttpUtils.callPostApi(BATCH_API, jbo.toString());
        } catch (Exception x) {
            Log.e(TAG, "flush oplog batch error: ", x);
        }
    }
}
