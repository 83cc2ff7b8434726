/*
 * Shows a one-field text input dialog on the main thread and hands the entered text, or null on
 * cancel, to a listener. It follows the same show/await, runOnMain and showOnMain structure as the
 * numeric dialog. Here the caller chooses password masking and an optional length limit, and the
 * text is returned untrimmed. An AtomicBoolean makes the listener fire at most once across OK,
 * Cancel and other dismissals.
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
 * 文本输入：系统 {@link EditText} + {@link MaterialAlertDialogBuilder}。
 * 可从任意线程异步弹出；子线程可用 {@link #await} 阻塞到用户确定/取消。
 * 取消返回 null，确定返回输入框内容（可为空串）。
 */
public final class DdTextInput {

    /** 确认回调：参数 {@code null}=用户取消，非空=用户确认的文本（可为空串）。 */
    public interface Listener {
        void onResult(String value);
    }

    private DdTextInput() {
    }

    /**
     * 在 {@code activity} 上异步弹出文本输入（可从任意线程调用）。
     *
     * @param password  true=密码输入
     * @param maxLength 最大输入字符数（&lt;=0 不限）
     */
    public static void show(Activity activity, String title, String help, String current,
                            boolean password, int maxLength, Listener listener) {
        runOnMain(activity, () -> showOnMain(activity, title, help, current,
                password, maxLength, listener));
    }

    /** 子线程弹文本输入并阻塞到用户确定/取消。"取消"返回 null，"确定"返回输入框内容。 */
    public static String await(Activity activity, String title, String help, String current,
                               boolean password, int maxLength) {
        // Uses the same wait handshake as the numeric dialog: done distinguishes a null cancel
        // result from no result yet. It must not be called on the main thread, since the dialog
        // needs that thread while this one waits.
        final Object lock = new Object();
        final String[] holder = new String[1];
        final boolean[] done = new boolean[1];
        runOnMain(activity, () -> showOnMain(activity, title, help, current, password, maxLength, value -> {
            synchronized (lock) {
                holder[0] = value;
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
                    return null;   // 中断视同取消
                }
            }
        }
        return holder[0];
    }

    /**
     * With a null activity the task runs inline, and showOnMain immediately answers it as a
     * cancel.
     */
    private static void runOnMain(Activity activity, Runnable task) {
        if (activity == null) {
            task.run();
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }

    private static void showOnMain(final Activity activity, String title, String help,
                                   String current, boolean password, int maxLength,
                                   final Listener listener) {
        // A finishing or destroyed activity gets a null (cancel) answer instead of a dialog.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onResult(null);
            return;
        }
        View dlgView = LayoutInflater.from(activity).inflate(R.layout.input_general, null);
        final EditText input = dlgView.findViewById(R.id.edit_input);
        final TextView editHelp = dlgView.findViewById(R.id.edit_help);

        if (!TextUtils.isEmpty(help)) {
            editHelp.setText(help);
            editHelp.setVisibility(View.VISIBLE);
        }

        // The password variation masks the characters as they are typed.
        input.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        // With maxLength zero or negative, no filter is set and the length is not limited here.
        if (maxLength > 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // "..." counts as no value, so the field starts empty; the cursor moves to the end of any
        // prefilled text.
        input.setText(current == null || "...".equals(current) ? "" : current);
        input.setSelection(input.getText().length());

        // The builder is given null button listeners; the real handlers are attached in the show
        // listener so that OK can record its result before the dialog is dismissed.
        final AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(dlgView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // First responder wins: whichever of the OK handler or the dismiss listener sets this flag
        // first delivers the only result.
        final AtomicBoolean answered = new AtomicBoolean(false);
        dialog.setOnDismissListener(d -> {
            if (answered.compareAndSet(false, true)) listener.onResult(null);
        });
        dialog.setOnShowListener(d -> {
            // The text is passed exactly as typed, spaces included. An empty string still means
            // confirmed, which is distinct from the null of a cancel.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (answered.compareAndSet(false, true))
                    listener.onResult(input.getText().toString());
                dialog.dismiss();
            });
            // Cancel only dismisses the dialog; the dismiss listener then reports null.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
        });
        dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
