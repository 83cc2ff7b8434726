/*
 * Shows an Android date dialog on the main thread and reports the chosen date as text, either by
 * callback through show or by blocking through await. Both paths go through runOnMain and
 * showOnMain. showOnMain parses the current value, opens the dialog and guards the listener so
 * that a picked date or a dismissal reports just once.
 */
package com.quamevan.hhc.dd;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * DD 日期变量的选择框。值的文本形式为 "yyyy-M-d"（如 "2024-3-7"），进出都是它。
 */
public final class DdDatePicker {

    public interface Listener {
        /** onResult(value) 为 "yyyy-M-d"；取消或无法显示时为 null */
        void onResult(String value);
    }

    private DdDatePicker() {}

    /** Non-blocking form; the listener fires exactly once. */
    public static void show(Activity activity, String title, String current, Listener listener) {
        runOnMain(activity, () -> showOnMain(activity, title, current, listener));
    }

    /** Blocks until the dialog reports; call it only off the main thread. */
    public static String await(Activity activity, String title, String current) {
        final Object lock = new Object();
        final String[] result = new String[1];
        final boolean[] done = new boolean[1];
        // The listener stores the result and wakes the waiting thread under the same lock; if
        // runOnMain runs inline, done is already set before the wait loop starts, so await returns
        // at once.
        runOnMain(activity, () -> showOnMain(activity, title, current, r -> {
            synchronized (lock) {
                result[0] = r;
                done[0] = true;
                lock.notifyAll();
            }
        }));
        synchronized (lock) {
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Interruption restores the thread's interrupt flag and gives up with null,
                    // leaving the dialog open.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return result[0];
    }

    private static void runOnMain(Activity activity, Runnable r) {
        // A null activity runs inline so that showOnMain can report null right away without
        // posting.
        if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static void showOnMain(Activity activity, String title, String current, Listener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onResult(null);
            return;
        }
        // An unreadable current value starts the picker at today.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
        // Example: "2024-3-7" splits into three parts and sets year 2024, month 2 (Calendar months
        // start at 0) and day 7; a wrong part count or a bad number keeps today.
        String[] parts = current == null ? new String[0] : current.trim().split("-");
        if (parts.length == 3) {
            try {
                int y = Integer.parseInt(parts[0]), m = Integer.parseInt(parts[1]), d = Integer.parseInt(parts[2]);
                if (m >= 1 && m <= 12 && d >= 1 && d <= 31) {
                    year = y;
                    month = m - 1;
                    day = d;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        AtomicBoolean delivered = new AtomicBoolean(false);
        DatePickerDialog dialog = new DatePickerDialog(activity, (view, y, m, d) -> {
            if (delivered.compareAndSet(false, true)) {
                listener.onResult(String.format(Locale.ROOT, "%d-%d-%d", y, m + 1, d));
            }
        }, year, month, day);
        dialog.setTitle(title);
        // Picking a date sets delivered first, so a later dismissal reports nothing; closing
        // without picking reports null.
        dialog.setOnDismissListener(d -> {
            if (delivered.compareAndSet(false, true)) listener.onResult(null);
        });
        dialog.show();
    }
}
