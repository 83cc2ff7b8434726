/*
 * Turns a JSON UI request into an Android dialog and hands the user's answer back to a worker
 * thread as "OK|<index>|<data>" or "CANCEL". show parses the request and gives CANCEL if there is
 * no foreground activity or if it is called on the main looper. Otherwise it routes to one of two
 * paths. The blocking path posts dialog construction to the UI thread and waits on a
 * CountDownLatch for up to five minutes, while each builder's callbacks write result[0] and count
 * the latch down. The dynamic path keeps one abort-only box keyed by ddItemId in static volatile
 * fields and never waits for the user. A buttonless status box is held in sStatusDialog so the
 * next real dialog closes it first; dismissStatus and dismissDynamic reset this shared state.
 */
package com.quamevan.hhc.dd;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.AppPickers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android 端 DD 界面对话框（界面请求 JSON → UI → 用户输入）。支持模态（阻塞）与动态两种模式；
 * 结果为 {@code "OK|<index>|<data>"} 或 {@code "CANCEL"}。
 *
 * <p><b>动态</b>模式按请求的 {@code ddItemId} 就地更新/重用单个框，由 {@link #dismissDynamic}
 * 关闭。模态请求阻塞调用线程至用户给出结果或超时。
 */
public final class DdDialog {
    private static final String TAG = "DdDialog";

    // 防止工作线程因无人响应的对话框而无限期阻塞。5 分钟。
    private static final long WAIT_TIMEOUT_MS = 5L * 60 * 1000L;

    // 动态（仅有中止按钮）框及其 ddItemId。用户中止后，同 ID 的后续请求
    // 直接返回 CANCEL，不再重建框。
    private static volatile AlertDialog sDynamicDialog;
    /**
     * -1 means no request owns the dynamic box; dismissDynamic resets it, and so does the dismiss
     * listener when the user did not abort.
     */
    private static volatile int sDynamicItemId = -1;
    /**
     * Set by the abort button or by a failed build, and cleared when a new box is started or by
     * dismissDynamic. It stays set together with the item id after the box closes, which is how
     * later requests with the same id get CANCEL.
     */
    private static volatile boolean sDynamicAborted;

    /** 当前显示的极简状态框（无按钮，立即返回 OK），由 {@link #dismissStatus} 关闭。 */
    private static volatile AlertDialog sStatusDialog;

    private DdDialog() {}

    /** 关闭极简状态框，以免下一个对话框与它叠加。 */
    public static void dismissStatus() {
        // The field is cleared before dismissing, so the dismiss listener installed in
        // buildMessage finds it no longer equal to its dialog and leaves it alone. Any failure
        // from dismiss is swallowed so the caller can carry on with its next dialog.
        AlertDialog d = sStatusDialog;
        sStatusDialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 显示 DD 界面请求（JSON）并阻塞至用户结果。返回 {@code "OK|<idx>|<data>"} /
     * {@code "CANCEL"}。仅从工作线程调用。
     */
    public static String show(String json) {
        JSONObject req;
        // Malformed JSON is answered with CANCEL before any UI work is scheduled.
        try {
            req = new JSONObject(json);
        } catch (Exception e) {
            Log.e(TAG, "界面请求不是合法 JSON: " + e);
            return "CANCEL";
        }
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "没有前台 Activity，中止界面请求");
            return "CANCEL";
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 阻塞在 latch 上会冻住 UI 线程，以致它永远不能建对话框。
            Log.e(TAG, "showDdDialog 被 UI 线程调用了，中止（阻塞会死锁）");
            return "CANCEL";
        }
        // Requests without a "dynamic" key default to the modal path.
        boolean dynamic = req.optBoolean("dynamic", false);
        if (dynamic) {
            return showDynamic(activity, req);
        }
        return showBlocking(activity, req);
    }

    // ------------------------------------------------------------------
    // 模态（阻塞）对话框
    // ------------------------------------------------------------------

    private static String showBlocking(Activity activity, JSONObject req) {
        // One count is enough: every builder path counts the latch down on its first terminal
        // event, and extra countDown calls on a released latch do nothing.
        CountDownLatch latch = new CountDownLatch(1);
        // 元素 0 = 结果字符串；默认为 CANCEL。
        final String[] result = {"CANCEL"};

        // If building throws, the latch is released at once and the caller gets the default CANCEL
        // instead of waiting out the timeout.
        activity.runOnUiThread(() -> {
            try {
                buildDialog(activity, req, result, latch);
            } catch (Exception e) {
                Log.e(TAG, "建对话框失败: " + e);
                latch.countDown();
            }
        });

        try {
            // 等待以 WAIT_TIMEOUT_MS 为上限；超时 → CANCEL。
            if (!latch.await(WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "等用户输入超时，中止");
                return "CANCEL";
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code further up the calling
            // thread can still see it.
            Thread.currentThread().interrupt();
            return "CANCEL";
        }
        return result[0];
    }

    /**
     * Runs on the UI thread. It picks a builder from "type"; each builder either releases the
     * latch itself or installs listeners that do.
     */
    private static void buildDialog(
            Activity activity, JSONObject req, String[] result, CountDownLatch latch) {
        dismissStatus(); // 一条真对话框取代极简状态框
        // A missing type becomes UNKNOWN_UI_DATA_TYPE, which, like any unlisted type, falls
        // through to the message box.
        String type = req.optString("type", "UNKNOWN_UI_DATA_TYPE");
        String text = req.optString("text", "");
        boolean abortOnly = req.optBoolean("abortOnly", false);

        switch (type) {
            case "COMBO":
                buildCombo(activity, req, text, result, latch);
                break;
            case "EDIT":
                buildEdit(activity, req, text, result, latch);
                break;
            case "HARTDATE":
            case "TIME":
                buildDateOrTime(activity, type, text, result, latch);
                break;
            case "MENU":
                buildMenu(activity, req, text, result, latch);
                break;
            case "TEXT_MESSAGE":
            case "VARIABLES_CHANGED_MSG":
            case "UNKNOWN_UI_DATA_TYPE":
            default:
                buildMessage(activity, req, text, abortOnly, result, latch);
                break;
        }
    }

    /** 选择菜单：每个项目一个按钮，另加中止按钮。 */
    private static void buildMenu(
            Activity activity, JSONObject req, String text, String[] result, CountDownLatch latch) {
        // Non-string entries are converted by optString, and null entries become "", so the button
        // labels and the returned data match index for index.
        JSONArray items = req.optJSONArray("items");
        List<String> listItems = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                listItems.add(items.optString(i, ""));
            }
        }
        android.widget.LinearLayout column = new android.widget.LinearLayout(activity);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16 dp converted to pixels; at density 2.0 that is 32 px on the sides and 16 px at the
        // top and bottom.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad / 2, pad, pad / 2);
        if (!text.isEmpty()) {
            TextView header = new TextView(activity);
            header.setText(text);
            header.setTextSize(14);
            header.setPadding(0, 0, 0, pad / 2);
            column.addView(header);
        }
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(column);
        // Holder for the dialog, which is created only after the buttons; it is filled before
        // show, so it is set by the time any button can be clicked.
        AlertDialog[] dRef = new AlertDialog[1];
        for (int i = 0; i < listItems.size(); i++) {
            final int idx = i;
            android.widget.Button b = new android.widget.Button(activity);
            b.setText(listItems.get(i));
            b.setAllCaps(false);
            b.setOnClickListener(
                    v -> {
                        // Clicking the second of the items "A","Reset" yields "OK|1|Reset". The
                        // dialog has no built-in buttons and is not cancelable, so only these
                        // buttons or abort release the waiter; with an empty list only abort
                        // remains.
                        result[0] = "OK|" + idx + "|" + listItems.get(idx);
                        if (dRef[0] != null) dRef[0].dismiss();
                        latch.countDown();
                    });
            column.addView(
                    b,
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        android.widget.Button abort = new android.widget.Button(activity);
        abort.setText(R.string.dd_dialog_abort);
        abort.setAllCaps(false);
        abort.setOnClickListener(
                v -> {
                    result[0] = "CANCEL";
                    if (dRef[0] != null) dRef[0].dismiss();
                    latch.countDown();
                });
        column.addView(
                abort,
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog d =
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.method_dialog_title)
                        .setView(scroll)
                        .setCancelable(false)
                        .create();
        dRef[0] = d;
        d.show();
    }

    private static void buildMessage(
            Activity activity,
            JSONObject req,
            String text,
            boolean abortOnly,
            String[] result,
            CountDownLatch latch) {
        // 消息框的几种模式：
        //   ack=true  → 弹带 OK/中止按钮的消息框，等用户确认；
        //   abortOnly → 只带中止按钮；
        //   delayMs>0 → 显示 N ms 后自动关闭并返回 OK。
        // 三者都没有时显示极简状态框并立即返回 OK。
        long delayMs = Math.max(0L, req.optLong("delayMs", 0L));
        boolean ack = req.optBoolean("ack", false);
        // Ensures that only the first of button, timer or dismiss listener writes the result; a
        // button click also dismisses the dialog, and the flag stops the listener from overwriting
        // that answer.
        final java.util.concurrent.atomic.AtomicBoolean completed =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        // 供延时回调关闭对话框。
        final AlertDialog[] dRef = new AlertDialog[1];
        // Status mode: the box is shown, remembered in sStatusDialog, and OK is returned at once,
        // so the worker continues while the box stays up until dismissStatus or the next dialog
        // closes it.
        if (!ack && !abortOnly && delayMs <= 0L) {
            AlertDialog d =
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.method_dialog_title)
                            .setMessage(
                                    text.isEmpty()
                                            ? activity.getString(R.string.dd_dialog_untitled)
                                            : text)
                            .setCancelable(false)
                            .create();
            d.setOnDismissListener(
                    dialog -> {
                        // Clears the field only if it still holds this dialog, so closing an old
                        // box does not forget a newer one.
                        if (sStatusDialog == d) sStatusDialog = null;
                    });
            d.show();
            sStatusDialog = d;
            result[0] = "OK|0|";
            latch.countDown();
            return;
        }
        MaterialAlertDialogBuilder b =
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.method_dialog_title)
                        .setMessage(
                                text.isEmpty()
                                        ? activity.getString(R.string.dd_dialog_untitled)
                                        : text)
                        .setCancelable(false);
        // With abortOnly the single positive button means CANCEL, and ack has no effect; a
        // positive delayMs still arms the timer below.
        if (abortOnly) {
            b.setPositiveButton(
                    R.string.dd_dialog_abort,
                    (dlg, which) -> {
                        if (completed.compareAndSet(false, true)) {
                            result[0] = "CANCEL";
                            latch.countDown();
                        }
                    });
        } else {
            b.setPositiveButton(
                            android.R.string.ok,
                            (dlg, which) -> {
                                if (completed.compareAndSet(false, true)) {
                                    result[0] = "OK|0|";
                                    latch.countDown();
                                }
                            })
                    .setNegativeButton(
                            R.string.dd_dialog_abort,
                            (dlg, which) -> {
                                if (completed.compareAndSet(false, true)) {
                                    result[0] = "CANCEL";
                                    latch.countDown();
                                }
                            });
        }
        final AlertDialog d = b.create();
        dRef[0] = d;
        // 对话框以其他方式关闭时也要解锁。
        d.setOnDismissListener(
                dlg -> {
                    if (completed.compareAndSet(false, true)) {
                        // Closed by neither a button nor the timer: a timed box counts as
                        // acknowledged (OK), anything else as CANCEL.
                        result[0] = delayMs > 0 ? "OK|0|" : "CANCEL";
                        latch.countDown();
                    }
                });
        d.show();
        if (delayMs > 0) {
            // For delayMs 1500 this fires after 1.5 s on the main thread. It sets completed before
            // dismissing, so the dismiss listener that follows is a no-op.
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(
                            () -> {
                                if (completed.compareAndSet(false, true)) {
                                    result[0] = "OK|0|";
                                    latch.countDown();
                                    AlertDialog d2 = dRef[0];
                                    if (d2 != null && d2.isShowing()) d2.dismiss();
                                }
                            },
                            delayMs);
        }
    }

    /** 组合框：单选列表 → result[0] = "OK|<idx>|<text>"，或取消即中止。 */
    private static void buildCombo(
            Activity activity, JSONObject req, String text, String[] result, CountDownLatch latch) {
        JSONArray items = req.optJSONArray("items");
        List<String> listItems = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                listItems.add(items.optString(i, ""));
            }
        }
        // With an empty list and no ack or delayMs in the request, buildMessage takes the status
        // path and returns "OK|0|" immediately.
        if (listItems.isEmpty()) {
            // 没选项可选；退成消息框，避免卡死。
            buildMessage(activity, req, text, false, result, latch);
            return;
        }
        int curIndex = req.optInt("curIndex", 0);
        // An out-of-range default is reset to the first item, e.g. curIndex 5 with three items
        // becomes 0.
        if (curIndex < 0 || curIndex >= listItems.size()) curIndex = 0;
        android.widget.LinearLayout column = new android.widget.LinearLayout(activity);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad / 2, pad, pad / 2);
        if (!text.isEmpty()) {
            TextView header = new TextView(activity);
            header.setText(text);
            header.setTextSize(14);
            header.setPadding(0, 0, 0, pad / 2);
            column.addView(header);
        }
        android.widget.RadioGroup group = new android.widget.RadioGroup(activity);
        group.setOrientation(android.widget.RadioGroup.VERTICAL);
        for (int i = 0; i < listItems.size(); i++) {
            android.widget.RadioButton rb = new android.widget.RadioButton(activity);
            rb.setText(listItems.get(i));
            // Each button's view id equals its list index, so the group's checked id maps straight
            // back to listItems.
            rb.setId(i);
            group.addView(rb);
            if (i == curIndex) rb.setChecked(true);
        }
        column.addView(group);
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(column);
        final int initialIndex = curIndex;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.method_dialog_title)
                .setView(scroll)
                .setPositiveButton(
                        android.R.string.ok,
                        (dlg, which) -> {
                            // getCheckedRadioButtonId is -1 when nothing is checked; in that case,
                            // or with any id outside the list, the initial index is reported.
                            int sel = initialIndex;
                            int id = group.getCheckedRadioButtonId();
                            if (id >= 0 && id < listItems.size()) sel = id;
                            // Choosing "Low" at index 2 yields "OK|2|Low".
                            result[0] = "OK|" + sel + "|" + listItems.get(sel);
                            latch.countDown();
                        })
                .setNegativeButton(
                        R.string.dd_dialog_abort,
                        (dlg, which) -> {
                            result[0] = "CANCEL";
                            latch.countDown();
                        })
                .setCancelable(false)
                .show();
    }

    /** 编辑框：可编辑行 → result[0] = "OK|0|<text>"，或取消即中止。 */
    private static void buildEdit(
            Activity activity, JSONObject req, String text, String[] result, CountDownLatch latch) {
        String editType = req.optString("editType", "EDIT_BOX_TYPE_STRING");
        String editValue = req.optString("editValue", "");
        // 0 or a missing key means no length limit; see the filter below.
        int editSize = req.optInt("editSize", 0);

        View view = LayoutInflater.from(activity).inflate(R.layout.input_general, null);
        EditText edit = view.findViewById(R.id.edit_input);
        edit.setText(editValue);
        edit.setSelection(edit.getText().length());
        TextView help = view.findViewById(R.id.edit_help);
        String range = rangeHint(req);
        // "Enter gain" with range "0 ~ 100" becomes "Enter gain\n(0 ~ 100)"; with no text the help
        // shows just "0 ~ 100".
        if (!range.isEmpty()) text = text.isEmpty() ? range : (text + "\n(" + range + ")");
        if (!text.isEmpty()) {
            help.setText(text);
            help.setVisibility(View.VISIBLE);
        }

        // The input type only shapes the keyboard; the returned text is not checked against the
        // type or the range.
        switch (editType) {
            case "EDIT_BOX_TYPE_INTEGER":
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "EDIT_BOX_TYPE_FLOAT":
                edit.setInputType(
                        InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "EDIT_BOX_TYPE_PASSWORD":
                edit.setInputType(
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "EDIT_BOX_TYPE_STRING":
            default:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        // The length filter is applied only for sizes 1 to 255; any other value leaves input
        // unlimited.
        if (editSize > 0 && editSize < 256) {
            edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(editSize)});
        }

        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.method_dialog_title)
                .setView(view)
                .setPositiveButton(
                        android.R.string.ok,
                        (dlg, which) -> {
                            // Typing 42 yields "OK|0|42". The dialog is not cancelable, so only
                            // the two buttons release the waiter.
                            result[0] = "OK|0|" + edit.getText().toString();
                            latch.countDown();
                        })
                .setNegativeButton(
                        R.string.dd_dialog_abort,
                        (dlg, which) -> {
                            result[0] = "CANCEL";
                            latch.countDown();
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * 日期 / 时间 → result[0] = "OK|0|<formatted>"，或取消即中止。
     *
     * <p>在可用的 FragmentActivity 上使用 Material 日期/时间选择器；否则退回框架的
     * {@link DatePickerDialog}/{@link TimePickerDialog}。确定按钮回写结果，取消只解锁
     * （结果保持 CANCEL）。
     */
    private static void buildDateOrTime(
            Activity activity, String type, String text, String[] result, CountDownLatch latch) {
        Calendar cal = Calendar.getInstance();
        // Material pickers are shown as fragments, which need a FragmentActivity that is neither
        // finishing nor destroyed; otherwise the framework dialogs are used.
        if (!(activity instanceof FragmentActivity)
                || activity.isFinishing()
                || activity.isDestroyed()) {
            // 回退到框架选择器。
            if ("TIME".equals(type)) {
                TimePickerDialog d =
                        new TimePickerDialog(
                                activity,
                                (view, hour, minute) -> {
                                    // Locale.US keeps the digits ASCII; 9:05 is written as
                                    // "OK|0|09:05" on the 24-hour clock.
                                    result[0] =
                                            String.format(
                                                    Locale.US, "OK|0|%02d:%02d", hour, minute);
                                    latch.countDown();
                                },
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                true);
                // A cancel only releases the latch, leaving result[0] at CANCEL.
                d.setOnCancelListener(dialog -> latch.countDown());
                d.show();
            } else {
                DatePickerDialog d =
                        new DatePickerDialog(
                                activity,
                                (view, year, month, day) -> {
                                    // The picker reports months from 0, so March arrives as 2 and
                                    // is written as 03.
                                    result[0] =
                                            String.format(
                                                    Locale.US,
                                                    "OK|0|%04d-%02d-%02d",
                                                    year,
                                                    month + 1,
                                                    day);
                                    latch.countDown();
                                },
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));
                d.setOnCancelListener(dialog -> latch.countDown());
                d.show();
            }
            return;
        }
        FragmentActivity fa = (FragmentActivity) activity;
        // The positive, negative and cancel callbacks share this flag, so the latch is counted
        // down once whichever fires first.
        final java.util.concurrent.atomic.AtomicBoolean done =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        if ("TIME".equals(type)) {
            MaterialTimePicker.Builder tb =
                    AppPickers.timeBuilder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setHour(cal.get(Calendar.HOUR_OF_DAY))
                            .setMinute(cal.get(Calendar.MINUTE));
            if (!text.isEmpty()) tb.setTitleText(text);
            MaterialTimePicker picker = tb.build();
            picker.setCancelable(false);
            picker.addOnPositiveButtonClickListener(
                    view -> {
                        result[0] =
                                String.format(
                                        Locale.US,
                                        "OK|0|%02d:%02d",
                                        picker.getHour(),
                                        picker.getMinute());
                        if (done.compareAndSet(false, true)) latch.countDown();
                    });
            picker.addOnNegativeButtonClickListener(
                    view -> {
                        if (done.compareAndSet(false, true)) latch.countDown();
                    });
            picker.addOnCancelListener(
                    dialog -> {
                        if (done.compareAndSet(false, true)) latch.countDown();
                    });
            // The picker is non-cancelable, so the callbacks above usually fire only from its
            // buttons.
            picker.show(fa.getSupportFragmentManager(), "dd-time");
        } else {
            // 以 UTC 零点表示今天的本地日期：MaterialDatePicker 的选中值按 UTC 解读，
            // 这样任何时区下都不会有 ±1 天的偏移。
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear drops the time fields and the offset, so the millis below are exactly midnight
            // UTC of the local date.
            utc.clear();
            utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            MaterialDatePicker.Builder<Long> db =
                    AppPickers.dateBuilder().setSelection(utc.getTimeInMillis());
            if (!text.isEmpty()) db.setTitleText(text);
            MaterialDatePicker<Long> picker = db.build();
            picker.setCancelable(false);
            picker.addOnPositiveButtonClickListener(
                    (MaterialPickerOnPositiveButtonClickListener<Long>)
                            selection -> {
                                // selection 是选中日的 UTC 毫秒；按 UTC 读年月日，
                                // 保持选中日不受时区影响。
                                Calendar sel = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                sel.setTimeInMillis(selection);
                                result[0] =
                                        String.format(
                                                Locale.US,
                                                "OK|0|%04d-%02d-%02d",
                                                sel.get(Calendar.YEAR),
                                                sel.get(Calendar.MONTH) + 1,
                                                sel.get(Calendar.DAY_OF_MONTH));
                                if (done.compareAndSet(false, true)) latch.countDown();
                            });
            picker.addOnNegativeButtonClickListener(
                    view -> {
                        if (done.compareAndSet(false, true)) latch.countDown();
                    });
            picker.addOnCancelListener(
                    dialog -> {
                        if (done.compareAndSet(false, true)) latch.countDown();
                    });
            picker.show(fa.getSupportFragmentManager(), "dd-date");
        }
    }

    /** 可选 minMax 范围（{@code minMax[]} 元素 0）→ "最小 ~ 最大"，无则 ""。 */
    private static String rangeHint(JSONObject req) {
        // Only the first element of minMax is used. Float edits read fLo/fHi as doubles, e.g. "0.5
        // ~ 2.0"; all others read iLo/iHi as longs, e.g. {"iLo":1,"iHi":10} gives "1 ~ 10".
        // Missing keys show as NaN or 0.
        JSONArray minMax = req.optJSONArray("minMax");
        if (minMax == null || minMax.length() == 0) return "";
        JSONObject mm = minMax.optJSONObject(0);
        if (mm == null) return "";
        if ("EDIT_BOX_TYPE_FLOAT".equals(req.optString("editType", ""))) {
            return mm.optDouble("fLo") + " ~ " + mm.optDouble("fHi");
        }
        return mm.optLong("iLo") + " ~ " + mm.optLong("iHi");
    }

    // ------------------------------------------------------------------
    // 动态模式：一个只带中止按钮的消息框，按 ddItemId 就地更新文字，
    // 不阻塞调用方等待用户；由 dismissDynamic 关闭。用户中止后，同一
    // ddItemId 的后续请求返回 CANCEL。
    // ------------------------------------------------------------------
    private static String showDynamic(Activity activity, JSONObject req) {
        // A missing ddItemId counts as 0, so id-less requests all share one box.
        int ddItemId = req.optInt("ddItemId", 0);
        final String text = req.optString("text", "");

        // 用户已中止该项：直接返回 CANCEL。
        if (sDynamicAborted && sDynamicItemId == ddItemId) {
            return "CANCEL";
        }

        AlertDialog existing = sDynamicDialog;
        // Same id with the box still up: the text update is posted to the UI thread and OK is
        // returned without waiting for it.
        if (existing != null && existing.isShowing() && sDynamicItemId == ddItemId) {
            activity.runOnUiThread(
                    () -> {
                        TextView tv = existing.findViewById(R.id.text_dynamic_message);
                        if (tv != null) tv.setText(text);
                    });
            return "OK|0|";
        }

        // 首次（或 ddItemId 变了）：在 UI 线程建框，最多等 2 秒。
        CountDownLatch latch = new CountDownLatch(1);
        // Starting a new box clears any earlier abort so this request starts live; this runs
        // before the UI task can set the flag again.
        sDynamicAborted = false;
        activity.runOnUiThread(
                () -> {
                    try {
                        // 先关掉极简状态框，避免叠加。
                        dismissStatus();
                        AlertDialog old = sDynamicDialog;
                        // Only one dynamic box exists at a time; the identity check in the dismiss
                        // listener keeps this old box's dismissal from clearing the newer box's
                        // state.
                        if (old != null && old.isShowing()) old.dismiss();
                        View view =
                                LayoutInflater.from(activity)
                                        .inflate(R.layout.dialog_dynamic_message, null);
                        TextView tv = view.findViewById(R.id.text_dynamic_message);
                        tv.setText(text);
                        AlertDialog d =
                                new MaterialAlertDialogBuilder(activity)
                                        .setView(view)
                                        .setPositiveButton(
                                                R.string.dd_dialog_abort,
                                                (dlg, w) -> {
                                                    // The button also dismisses the box; because the
                                                    // flag is now set, the listener keeps
                                                    // sDynamicItemId, so later requests with this id get
                                                    // CANCEL.
                                                    sDynamicAborted = true;
                                                })
                                        .setCancelable(false)
                                        .create();
                        d.setOnDismissListener(
                                x -> {
                                    if (sDynamicDialog == d) {
                                        if (!sDynamicAborted) sDynamicItemId = -1;
                                        sDynamicDialog = null;
                                    }
                                });
                        // The id and dialog are published before show, so a request arriving next
                        // can find the showing box and update it in place.
                        sDynamicItemId = ddItemId;
                        sDynamicDialog = d;
                        d.show();
                    } catch (Exception e) {
                        Log.e(TAG, "建动态框失败: " + e);
                        sDynamicAborted = true;
                    } finally {
                        // In finally, so the waiting worker is released whether the build
                        // succeeded or failed.
                        latch.countDown();
                    }
                });

        try {
            // Waits at most 2 s and ignores whether the box actually appeared; the caller gets OK
            // either way.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "OK|0|";
    }

    /** 关闭动态框，并把动态状态（ID、中止标志）复位为空闲。 */
    public static void dismissDynamic() {
        // The shared fields are reset at once on the calling thread. Since sDynamicDialog is
        // already null, the box's dismiss listener finds no match and leaves the reset state
        // alone. With no foreground activity, the state is still cleared but no dismissal is
        // posted.
        AlertDialog dialog = sDynamicDialog;
        sDynamicDialog = null;
        sDynamicItemId = -1;
        sDynamicAborted = false;
        if (dialog == null) return;
        Activity activity = HhcApp.getCurrentActivity();
        if (activity == null) return;
        activity.runOnUiThread(
                () -> {
                    try {
                        if (dialog.isShowing()) dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                });
    }
}
