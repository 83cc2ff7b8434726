/*
 * Detects a stalled main thread and logs its stack. One daemon thread posts a timestamp update to
 * the main looper every 500 ms. When that timestamp is 3 s or more old, it dumps up to 40 frames
 * of the main thread's stack through V6Log, at most once every 10 s.
 */
package com.quamevan.hhc.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程"看门狗"：后台线程每 500ms 往主线程 post 一个心跳，
 * 若主线程 ≥3s 无响应，就抓【当前主线程调用栈】打到 H-38（抓栈间隔至少 10s）。
 */
public final class MainThreadWatchdog {
    private static final String TAG = "H-38";
    private static final long BEAT_MS = 500;        // 心跳间隔
    private static final long STUCK_MS = 3000;      // ≥3s 无响应判卡死
    private static final long DUMP_COOLDOWN_MS = 10_000; // 抓栈冷却，防刷屏
    private static volatile boolean sStarted;

    private MainThreadWatchdog() {}

    public static synchronized void start() {
        // Synchronized plus the flag make repeat calls no-ops; the thread is not started again,
        // even after it exits on interrupt.
        if (sStarted) return;
        sStarted = true;
        Thread t = new Thread(MainThreadWatchdog::loop, "h38-watchdog");
        // A daemon thread, so the watchdog does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private static void loop() {
        Handler main = new Handler(Looper.getMainLooper());
        Thread mainThread = Looper.getMainLooper().getThread();
        // A one-element array, so the lambda run on the main thread can update the value this
        // thread reads.
        long[] lastBeat = {System.currentTimeMillis()}; // 主线程最近一次回心跳的时刻
        // Starting at zero lets the first stall dump at once, because the cooldown is measured
        // from the epoch.
        long lastDump = 0;
        while (true) {
            main.post(() -> lastBeat[0] = System.currentTimeMillis());
            try {
                Thread.sleep(BEAT_MS);
            } catch (InterruptedException e) {
                return;
            }
            // Example: if the last beat ran at t=10.0 s and the main thread then blocks, the first
            // check at or after 13.0 s sees stuck ≥ 3000 and dumps; while the block lasts, the
            // next dump waits until 10 s after that one.
            long stuck = System.currentTimeMillis() - lastBeat[0];
            if (stuck >= STUCK_MS && System.currentTimeMillis() - lastDump >= DUMP_COOLDOWN_MS) {
                lastDump = System.currentTimeMillis();
                dump(mainThread, stuck);
            }
        }
    }

    private static void dump(Thread mainThread, long stuckMs) {
        try {
            V6Log.w(TAG, "[H-38 看门狗] 主线程无响应 " + stuckMs + "ms，抓栈：");
            StackTraceElement[] st = Thread.getAllStackTraces().get(mainThread);
            if (st == null || st.length == 0) {
                V6Log.w(TAG, "[H-38 看门狗] 取不到主线程栈");
                return;
            }
            int max = Math.min(st.length, 40);
            for (int i = 0; i < max; i++) {
                V6Log.w(TAG, "[H-38 看门狗]   at " + st[i]);
            }
            V6Log.w(TAG, "[H-38 看门狗] —— 栈结束（共 " + st.length + " 帧）——");
        } catch (Throwable t) {
            // Throwable is caught, so a failed dump never ends the loop.
            V6Log.w(TAG, "[H-38 看门狗] 抓栈失败", t);
        }
    }
}
