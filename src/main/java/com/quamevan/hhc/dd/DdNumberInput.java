/*
 * Shows a one-field numeric input dialog on the main thread and hands the trimmed text, or null on
 * cancel, to a listener. show() is the fire-and-forget form, while await() wraps the same dialog
 * so a worker thread can block until the answer arrives. Both go through runOnMain, which runs the
 * dialog code inline on the main thread or posts it there. showOnMain then sets the keyboard type
 * and length limit for the chosen Kind. An AtomicBoolean per dialog makes the listener fire at
 * most once, whether the user presses OK, presses Cancel or dismisses the dialog some other way.
 */
package com.quamevan.hhc.dd;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 数字输入：系统软键盘 + {@link AlertDialog}。
 * 可从任意线程异步弹出；子线程可用 {@link #await} 阻塞到用户确定/取消。
 */
public final class DdNumberInput {

    /**
     * Only the keyboard flags and the maximum length depend on Kind; nothing here parses the value
     * or checks it against rangeText, which is only displayed.
     */
    public enum Kind {INTEGER, UNSIGNED, FLOAT}

    /** 确认回调：{@code trimmedValue==null} 表示用户取消。 */
    public interface Listener {
        void onResult(String trimmedValue);
    }

    private DdNumberInput() {
    }

    /** 在 {@code activity} 上异步弹出数字输入（可从任意线程调用）。 */
    public static void show(Activity activity, String title, String unit, String rangeText,
                            Kind kind, String current, Listener listener) {
        runOnMain(activity, () -> showOnMain(activity, title, unit, rangeText, kind, current, listener));
    }

    /** 子线程弹数字输入并阻塞到用户确定/取消。 */
    public static String await(Activity activity, String title, String unit, String rangeText,
                               Kind kind, String current) {
        // One-element arrays are used because lambda captures must be effectively final. done
        // tells a null cancel result apart from no result yet. This must run off the main thread,
        // or the wait below would block the very thread that has to service the dialog.
        final Object lock = new Object();
        final String[] holder = new String[1];
        final boolean[] done = new boolean[1];
        runOnMain(activity, () -> showOnMain(activity, title, unit, rangeText, kind, current, value -> {
            synchronized (lock) {
                holder[0] = value;
                done[0] = true;
                lock.notifyAll();
            }
        }));
        synchronized (lock) {
            // The loop repeats the wait after a spurious wakeup until the listener has actually
            // set done.
            while (!done[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller. The dialog stays open, and its
                    // later answer goes nowhere.
                    Thread.currentThread().interrupt();
                    return null;   // 中断视同取消
                }
            }
        }
        return holder[0];
    }

    private static void runOnMain(Activity activity, Runnable task) {
        // With no activity, showOnMain runs inline and reports cancel at once, so await returns
        // null without ever waiting.
        if (activity == null) {
            task.run();
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }

    private static void showOnMain(final Activity activity, String title, String unit,
                                   String rangeText, final Kind kind, String current,
                                   final Listener listener) {
        // A finishing or destroyed activity cannot host a dialog, so the request is answered as
        // cancelled right away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onResult(null);
            return;
        }
        View dlgView = LayoutInflater.from(activity).inflate(R.layout.input_general, null);
        final EditText input = dlgView.findViewById(R.id.edit_input);
        final TextView editHelp = dlgView.findViewById(R.id.edit_help);

        // Help shows the unit, then the formatted range on the next line; when both are empty the
        // help view is left as the layout defines it.
        StringBuilder help = new StringBuilder();
        if (!TextUtils.isEmpty(unit)) help.append(unit);
        if (!TextUtils.isEmpty(rangeText)) {
            if (help.length() > 0) help.append('\n');
            help.append(activity.getString(R.string.var_range_format, rangeText));
        }
        if (help.length() > 0) {
            editHelp.setText(help);
            editHelp.setVisibility(View.VISIBLE);
        }

        switch (kind) {
            case FLOAT:
                // FLOAT allows a sign and a decimal point within 13 characters, UNSIGNED allows
                // plain digits within 10, and INTEGER allows signed digits within 10.
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                break;
            case UNSIGNED:
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                break;
            case INTEGER:
            default:
                input.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                break;
        }
        // "..." is treated as having no value, giving an empty field; the cursor is placed at the
        // end of any prefilled text.
        input.setText(current == null || "...".equals(current) ? "" : current);
        input.setSelection(input.getText().length());

        final AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(dlgView)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        listener.onResult(input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onResult(null))
                .create();
        // Shared by the OK handler and the dismiss listener so that only the first of them reports
        // a result.
        final AtomicBoolean answered = new AtomicBoolean(false);
        dialog.setOnDismissListener(d -> {
            if (answered.compareAndSet(false, true)) listener.onResult(null);
        });
        // getButton only returns the buttons once the dialog is shown. The OK handler records its
        // result before dismissing, so the dismiss listener then finds answered already set and
        // stays silent.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (answered.compareAndSet(false, true))
                    listener.onResult(input.getText().toString().trim());
                dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                dialog.dismiss();   // 触发 OnDismiss，由其回调取消
            });
        });
        // Asks for the soft keyboard to open as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
