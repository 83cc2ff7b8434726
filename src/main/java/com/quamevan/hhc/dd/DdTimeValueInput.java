/*
 * Shows a modal hours/minutes/seconds dialog prefilled from a tick count and reports the entered
 * time back as a decimal string. show delivers the result through a Listener, while await blocks
 * the calling thread on a lock until that same kind of listener fires. Both move onto the main
 * looper through runOnMain before showOnMain builds the dialog, and fieldsToSeconds validates the
 * three fields when OK is pressed. Each dialog reports once: the formatted value after a valid OK,
 * or null after cancel, dismissal or an unusable activity.
 */
package com.quamevan.hhc.dd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.R;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DdTimeValueInput {

    /**
     * Fixed rate used both to split the incoming ticks into fields and to turn entered seconds
     * back into ticks; ticksPerSecond only supplies the final divisor.
     */
    private static final long TICKS_PER_SECOND = 32000L;

    public interface Listener {
        /** onResult(value) 为格式化后的数值字符串；取消或无法显示时为 null */
        void onResult(String value);
    }

    private DdTimeValueInput() {}

    public static void show(Activity activity, String title, String message,
                             long ticks, long ticksPerSecond, Listener listener) {
        runOnMain(activity, () -> showOnMain(activity, title, message, ticks, ticksPerSecond, listener));
    }

    /**
     * Blocks until the dialog reports and returns the string a Listener would receive; an
     * interrupt while waiting restores the interrupt flag and returns null. The one-element arrays
     * let the lambda write back, and the done flag in the while loop covers spurious wakeups and a
     * result that arrives before wait starts.
     */
    public static String await(Activity activity, String title, String message,
                                long ticks, long ticksPerSecond) {
        final Object lock = new Object();
        final String[] result = new String[1];
        final boolean[] done = new boolean[1];
        runOnMain(activity, () -> showOnMain(activity, title, message, ticks, ticksPerSecond, r -> {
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
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return result[0];
    }

    /**
     * With no activity the runnable runs inline, so showOnMain reports null at once; otherwise it
     * runs directly on the main thread or is posted there from another thread.
     */
    private static void runOnMain(Activity activity, Runnable r) {
        if (activity == null) {
            r.run();
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static void showOnMain(Activity activity, String title, String message,
                                    long ticks, long ticksPerSecond, Listener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onResult(null);
            return;
        }
        // A non-positive ticksPerSecond falls back to 32000, so the division on OK never divides
        // by zero.
        final long ticksDivisor = ticksPerSecond > 0 ? ticksPerSecond : TICKS_PER_SECOND;

        View view = LayoutInflater.from(activity).inflate(R.layout.input_time_value, null);
        TextView msgView = view.findViewById(R.id.edit_time_message);
        if (msgView != null) {
            if (message != null && !message.isEmpty()) {
                msgView.setText(message);
                msgView.setVisibility(View.VISIBLE);
            } else {
                msgView.setVisibility(View.GONE);
            }
        }
        EditText hour = view.findViewById(R.id.edit_time_hour);
        EditText minute = view.findViewById(R.id.edit_time_minute);
        EditText second = view.findViewById(R.id.edit_time_second);

        // Example: 3,792,000 ticks is 118.5 s, which fills 0 hours, 1 minute and seconds "58.5";
        // negative ticks are shown as zero.
        double totalSeconds = ticks / (double) TICKS_PER_SECOND;
        if (totalSeconds < 0) totalSeconds = 0;
        hour.setText(String.valueOf((long) (totalSeconds / 3600)));
        minute.setText(String.valueOf((long) ((totalSeconds % 3600) / 60)));
        second.setText(plainDouble(totalSeconds % 60));
        hour.selectAll();

        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Shared by both listeners so only the first outcome is reported: OK sets it before
        // dismissing, which turns the later dismiss callback into a no-op, while cancel, back or
        // an outside touch leaves it false and dismissal reports null.
        AtomicBoolean delivered = new AtomicBoolean(false);
        dialog.setOnDismissListener(d -> {
            if (delivered.compareAndSet(false, true)) listener.onResult(null);
        });
        // The buttons are rewired after show because the builder's default handlers close the
        // dialog before any validation; replacing them keeps the dialog open on invalid input.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                Double seconds = fieldsToSeconds(hour, minute, second);
                if (seconds == null) {
                    second.setError(activity.getString(R.string.time_value_invalid));
                    return;
                }
                // Seconds become ticks at 32000 per second, are rounded, then divided by
                // ticksDivisor and printed with two decimals in a fixed locale so the separator is
                // a dot; for 90 s and a divisor of 1000 the result is "2880.00".
                String value = String.format(Locale.ROOT, "%.2f",
                        Math.round(seconds * TICKS_PER_SECOND) / (double) ticksDivisor);
                if (delivered.compareAndSet(false, true)) listener.onResult(value);
                dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Returns total seconds, or null for bad input. Blank fields count as zero, minutes must be
     * 0–59, seconds 0 up to but excluding 60, and hours only non-negative; unparseable text also
     * gives null. Example: 1, 2 and 3.5 give 3723.5.
     */
    private static Double fieldsToSeconds(EditText hour, EditText minute, EditText second) {
        try {
            String hs = hour.getText().toString().trim();
            String ms = minute.getText().toString().trim();
            String ss = second.getText().toString().trim();
            long h = hs.isEmpty() ? 0 : Long.parseLong(hs);
            long m = ms.isEmpty() ? 0 : Long.parseLong(ms);
            double s = ss.isEmpty() ? 0 : Double.parseDouble(ss);
            if (h < 0 || m < 0 || m > 59 || s < 0 || s >= 60) return null;
            return h * 3600.0 + m * 60.0 + s;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Prints the value without exponent notation or trailing zeros, so 3.0 appears as 3 in the
     * seconds field.
     */
    private static String plainDouble(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

}
