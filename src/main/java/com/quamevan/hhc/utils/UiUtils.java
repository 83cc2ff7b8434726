/*
 * Shows toasts and Material dialogs against whatever Activity HhcApp reports as current. For
 * toasts only, it falls back to the Application context when no Activity is available. makeToast
 * builds every toast by inflating toast_custom and putting the text into its toast_text view, and
 * showErrorToast and the colored quickToast then restyle that same view with a rounded background.
 * The progress dialogs cannot be cancelled by the user, so the caller must keep the returned
 * dialog or ProgressHandle to close them. ProgressHandle moves every view update onto the main
 * thread.
 */
package com.quamevan.hhc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quamevan.hhc.HhcApp;

public class UiUtils {
    @SuppressWarnings("unused")
    private static final String TAG = UiUtils.class.getSimpleName();

    /**
     * 显示一个统一样式的错误 Toast (带红色背景)。
     *
     * @param message 需要显示的错误信息
     */
    public static void showErrorToast(String message) {
        // Null or empty messages show nothing, so callers can pass raw error strings without
        // checking them first.
        if (message == null || message.isEmpty()) {
            return;
        }

        // 优先使用当前有视图的 Activity 上下文，这样更可靠
        ContextWrapper currentActivity = HhcApp.getCurrentActivity();
        // The colors read below are resolved from the theme of the context that inflates the
        // layout, so a current Activity lends its own theme; the Application is only the fallback.
        if (currentActivity == null) {
            // 作为备用方案，使用 Application Context
            currentActivity = HhcApp.getInstance();
        }
        Toast toast = makeToast(currentActivity, message, Toast.LENGTH_LONG);
        // makeToast returns null only when no context exists at all, and then nothing is shown.
        if (toast == null) {
            return;
        }

        // getView returns the custom layout that makeToast installed with setView, so the styling
        // below acts on toast_custom.
        View layout = toast.getView();
        if (layout != null) {
            // **动态获取 M3 的 error 颜色**
            @ColorInt int errorColor = MaterialColors.getColor(layout, R.attr.colorError);
            @ColorInt int onErrorColor = MaterialColors.getColor(layout, R.attr.colorOnError);

            // **使用代码创建并设置与主题契合的动态背景和文字颜色**
            layout.setBackground(roundedBg(currentActivity, errorColor));
            TextView tv = layout.findViewById(com.quamevan.hhc.R.id.toast_text);
            // toast_text is optional: without it the toast still shows, with only the new
            // background.
            if (tv != null) {

                tv.setTextColor(onErrorColor); // 文字为 M3 的“错误上色”
            }
        }

        toast.show();


    }


    /**
     * 创建一个可定制的 Toast，与当前 M3 主题自动适配。
     *
     * @param context  任何上下文；若为 null 则尝试用当前 Activity，最后用 Application。
     * @param text     要显示的文本。
     * @param duration Toast.LENGTH_SHORT / Toast.LENGTH_LONG
     * @return 构建好的 Toast；若没有可用上下文则返回 null。
     */

    public static Toast makeToast(@Nullable Context context, @NonNull CharSequence text, int duration) {
        // 1) 解析一个可靠的 Context（优先参数，其次当前 Activity，最后 Application）
        if (context == null) {
            // Fallback order is the given context, then the current Activity, then the Application
            // instance; null comes back only when all three are missing.
            context = HhcApp.getCurrentActivity();
        }
        if (context == null) {
            context = HhcApp.getInstance();
        }
        if (context == null) {
            return null; // 没有任何可用上下文就别弹了
        }

        // 2) 创建 Toast，并填充自定义布局
        Toast toast = new Toast(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(com.quamevan.hhc.R.layout.toast_custom, null);

        // A layout without toast_text still yields a toast, just with no text set.
        TextView tv = layout.findViewById(com.quamevan.hhc.R.id.toast_text);
        if (tv != null) {
            tv.setText(text);
        }
        // The custom view must be set here because the styling helpers fetch it again with
        // getView.
        toast.setView(layout);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * 便捷重载：使用资源字符串。
     *
     * @param resId    资源 ID
     * @param duration Toast.LENGTH_*
     */
    public static Toast makeToast(@Nullable Context context, int resId, int duration) {
        // Unlike the text overload, this one falls back only to the current Activity, not the
        // Application, and returns null without one because the string resource cannot be
        // resolved.
        if (context == null) {
            context = HhcApp.getCurrentActivity();
        }
        if (context == null) {
            // 如果最终都没拿到 context，就没法换算字符串资源 -> 直接返回 null（调用处安全）
            return null;
        }
        CharSequence text = context.getString(resId);
        return makeToast(context, text, duration);
    }


    /**
     * Solid rounded rectangle; the 20 is in dp and is scaled by screen density, e.g. density 3.0
     * gives a 60px radius.
     */
    private static GradientDrawable roundedBg(Context context, @ColorInt int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        float radius = 20 * context.getResources().getDisplayMetrics().density;
        bg.setCornerRadius(radius);
        return bg;
    }


    public interface askDialogCallback {
        void onButtonCheckFinish();
    }

    //处理AlertDialog浮窗显示
    public static void askDialog(String title, String message, askDialogCallback cb) {
        // The dialog attaches to whichever Activity is current at the moment of the call.
        Activity act = HhcApp.getCurrentActivity();
        // OK runs the callback; Cancel only cancels the dialog and never calls cb, so cb sees
        // confirmations only.
        AlertDialog dlg = new MaterialAlertDialogBuilder(act)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> cb.onButtonCheckFinish())
                .setNegativeButton(android.R.string.cancel, (d, w) -> d.cancel())
                .create();
        // A null title leaves a message-only dialog.
        if (title != null) dlg.setTitle(title);
        dlg.show();
    }

    public static void askDialog(String message, askDialogCallback cb) {
        askDialog(null, message, cb);
    }


    public static void Alert(String message) {
        // A positive button with a null listener just closes the dialog; these plain alerts report
        // nothing back.
        new MaterialAlertDialogBuilder(HhcApp.getCurrentActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    public static void Alert(int messageId) {
        new MaterialAlertDialogBuilder(HhcApp.getCurrentActivity())
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The int overloads take string resource ids, which the builder resolves against the current
     * Activity.
     */
    public static void Alert(String title, String message) {
        new MaterialAlertDialogBuilder(HhcApp.getCurrentActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void Alert(int titleId, int messageId) {
        new MaterialAlertDialogBuilder(HhcApp.getCurrentActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void quickToast(int msgSecId) {
        Activity act = HhcApp.getCurrentActivity();
        // Unlike makeToast, the quick toasts need a live Activity and do nothing without one; they
        // always use the short duration.
        if (act == null) return;          // 没窗口别弹 Toast，避免崩溃
        Toast toast = makeToast(act, act.getString(msgSecId), Toast.LENGTH_SHORT);
        if (toast != null) toast.show();
    }

    public static void quickToast(String msgSec) {
        Activity act = HhcApp.getCurrentActivity();
        if (act == null) return;
        Toast toast = makeToast(act, msgSec, Toast.LENGTH_SHORT);
        if (toast != null) toast.show();
    }

    /**
     * color is a packed ARGB int used only as the rounded background; the text keeps the color the
     * layout defines.
     */
    public static void quickToast(String msgSec, int color) {
        Activity act = HhcApp.getCurrentActivity();
        if (act == null) return;
        Toast toast = makeToast(act, msgSec, Toast.LENGTH_SHORT);
        if (toast == null) return;

        View layout = toast.getView();
        if (layout != null) {
            // 动态圆角背景
            layout.setBackground(roundedBg(act, color));
        }
        toast.show();
    }

    public static AlertDialog showConnecting(Context ctx) {
        // Uses the connecting string from resources; the caller must dismiss the returned dialog
        // because the user cannot cancel it.
        return showConnecting(ctx, ctx.getString(com.quamevan.hhc.R.string.connect_state_connecting));
    }

    /**
     * 确定进度条（0~100%）
     */
    public static final class ProgressHandle {
        private final AlertDialog dlg;
        private final CircularProgressIndicator ring;
        private final TextView percent;
        private final TextView message;

        ProgressHandle(AlertDialog dlg, CircularProgressIndicator ring, TextView percent, TextView message) {
            this.dlg = dlg;
            this.ring = ring;
            this.percent = percent;
            this.message = message;
        }

        public void setProgress(int pct) {
            // Clamped to 0..100 before display, e.g. 150 shows 100% and -5 shows 0%.
            final int p = Math.max(0, Math.min(100, pct));
            main(() -> {
                ring.setProgressCompat(p, /*animate=*/true);
                percent.setText(p + "%");
            });
        }

        public void setMessage(String msg) {
            main(() -> message.setText(msg));
        }

        public void dismiss() {
            main(() -> {
                try {
                    // isShowing guards against dismissing twice, and any exception from dismiss is
                    // swallowed, so dismiss may be called more than once.
                    if (dlg.isShowing()) dlg.dismiss();
                } catch (Exception ignored) {
                }
            });
        }

        private void main(Runnable r) {
            // Runs inline when already on the main thread, otherwise posts to the main looper,
            // where posted updates run in the order they were sent.
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * 连接中对话框
     **/
    public static AlertDialog showConnecting(Context context, String message) {
        // The layout's message TextView is optional; without it the dialog shows with no text.
        View view = LayoutInflater.from(context).inflate(com.quamevan.hhc.R.layout.dialog_indeterminate_progress, null);
        TextView tv = view.findViewById(com.quamevan.hhc.R.id.message);
        if (tv != null) tv.setText(message);

        // setCancelable(false) blocks back presses and outside taps, so only code holding the
        // returned dialog can close it.
        AlertDialog dlg = new MaterialAlertDialogBuilder(context)
                .setView(view)
                .setCancelable(false)
                .create();

        dlg.show();
        return dlg;
    }

    /**
     * 显示确定进度对话框
     *
     * @param ctx     上下文
     * @param message 提示文本（可给初始信息）
     * @return ProgressHandle 句柄：setProgress / setMessage / dismiss
     */
    public static ProgressHandle showProgress(Context ctx, String message) {
        View v = LayoutInflater.from(ctx).inflate(com.quamevan.hhc.R.layout.dialog_determinate_progress, null);
        CircularProgressIndicator ring = v.findViewById(com.quamevan.hhc.R.id.dd_progress_ring);
        TextView percent = v.findViewById(com.quamevan.hhc.R.id.dd_progress_text);
        TextView msg = v.findViewById(com.quamevan.hhc.R.id.message);

        if (msg != null) msg.setText(message);

        AlertDialog dlg = new MaterialAlertDialogBuilder(ctx)
                .setView(v)
                .setCancelable(false)
                .create();

        dlg.show();

        // The ring and percent views are used later without null checks, so
        // dialog_determinate_progress must provide both ids.
        ProgressHandle h = new ProgressHandle(dlg, ring, percent, msg);
        // 初始态
        h.setProgress(0);
        return h;
    }


}
