/*
 * Starts an Alipay app payment for a server-issued order string and reports a status and memo back
 * on the main thread. pay runs PayTask.payV2 on a new thread named alipay-pay, reduces the
 * returned map to two strings, then posts the callback through the shared main-looper Handler
 * MAIN, dropping it if the activity is finishing or destroyed.
 */
package com.quamevan.hhc.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝 APP 支付。
 * <p>
 * 订单信息（{@code orderInfo}）由服务器返回，原样交给 {@link PayTask#payV2}。
 */
public final class AlipayPay {

    /**
     * Status strings to compare against what pay delivers; pay itself substitutes STATUS_FAILED
     * whenever the SDK gives no usable status.
     */
    public static final String STATUS_SUCCESS = "9000";
    public static final String STATUS_PROCESSING = "8000";
    public static final String STATUS_CANCELLED = "6001";
    public static final String STATUS_NETWORK = "6002";
    public static final String STATUS_DUPLICATE = "5000";
    public static final String STATUS_FAILED = "4000";

    public interface Callback {
        void onResult(String resultStatus, String memo);
    }

    private AlipayPay() {}

    /**
     * 拉起支付宝收银台。{@link PayTask#payV2} 在后台线程调用；
     * 回调投递到主线程，并在 activity 已结束或销毁时跳过。
     */
    public static void pay(Activity activity, String orderInfo, Callback callback) {
        // A null activity returns without any callback, so the caller gets no result at all.
        if (activity == null) return;
        if (TextUtils.isEmpty(orderInfo)) {
            // Empty input still reports through the main thread with STATUS_FAILED, and this path
            // skips the activity-state check.
            MAIN.post(() -> callback.onResult(STATUS_FAILED, "empty orderInfo"));
            return;
        }
        new Thread(() -> {
            String status = STATUS_FAILED;
            String memo = "";
            try {
                PayTask task = new PayTask(activity);
                Map<String, String> result = task.payV2(orderInfo, true);
                if (result != null) {
                    status = result.get("resultStatus");
                    memo = result.get("memo");
                }
            } catch (Throwable t) {
                memo = String.valueOf(t);
            }
            // A null result map, a null or empty resultStatus, or a thrown Throwable all end as
            // STATUS_FAILED; for a Throwable the memo is its string form.
            final String finalStatus = status != null && !status.isEmpty() ? status : STATUS_FAILED;
            final String finalMemo = memo != null ? memo : "";
            MAIN.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                callback.onResult(finalStatus, finalMemo);
            });
        }, "alipay-pay").start();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
}
