/*
 * Drives payment of one order: it either creates a new order for the product id in the intent or
 * loads an existing order by id, shows the order's subject, amount, number and expiry, then hands
 * the order string to the Alipay helper and polls the server until the order is reported paid,
 * failed or closed, or the poll budget runs out. The order and Alipay callbacks work through the
 * shared fields orderId, orderInfo, polling, pollCount and lastAlipayStatus, and each first
 * returns early if the activity is finishing or destroyed. The outcome comes from the server's
 * order status; the Alipay status only shortens how long polling waits before giving up.
 */
package com.quamevan.hhc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.databinding.ActivityPaymentBinding;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.purchase.AlipayPay;
import com.quamevan.hhc.purchase.PurchaseApi;

import java.util.Locale;
import java.util.Objects;

/**
 * 订单支付页。
 *
 * <p>创建或加载订单后调用支付宝支付，并轮询服务端订单状态；支付结果以服务端为准。</p>
 */
public class PaymentActivity extends BaseActivity {

    /**
     * Intent keys for launching this page; when EXTRA_ORDER_ID is non-empty the existing order is
     * loaded and the product extras are optional, otherwise EXTRA_PRODUCT_ID and EXTRA_TITLE must
     * both be non-empty or the page finishes at once.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_PRICE = "price";
    public static final String EXTRA_PRICE_CENTS = "price_cents";
    public static final String EXTRA_DURATION_DAYS = "duration_days";
    public static final String EXTRA_PAYMENT_MODE = "payment_mode";
    public static final String EXTRA_ORDER_ID = "order_id";

    /**
     * Polls are spaced 1.5 s apart, the first one 1.5 s after startPolling, so MAX_POLL of 80
     * means at least 80 × 1.5 s = 120 s of checking before the pending-result dialog appears.
     */
    private static final long POLL_INTERVAL_MS = 1500L;
    private static final int MAX_POLL = 80;

    private ActivityPaymentBinding binding;
    /**
     * Handler on the main looper used for the delayed poll tasks; onDestroy clears all of its
     * callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Server order id and the order string for the payment SDK, both filled from the create or
     * query response; startPolling and startAlipay respectively refuse to run while the one they
     * need is empty.
     */
    private String orderId;
    private String orderInfo;
    private String productId;
    private PurchaseApi.Order order;
    /**
     * polling gates pollOnce and its response callback, so a scheduled or in-flight poll does
     * nothing once onPaid, a terminal result or onDestroy has cleared it; pollCount counts poll
     * responses since the last startPolling.
     */
    private boolean polling;
    private int pollCount;
    /**
     * True when launched with an order id; it switches the failure dialogs from retry, which
     * creates a new order, to back, which finishes the page.
     */
    private boolean existingOrder;
    /**
     * Status string from the last Alipay callback, null until one arrives, so in mock mode only
     * the MAX_POLL limit ends polling.
     */
    private String lastAlipayStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPaymentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.payment_title);

        productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        String existingOrderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        existingOrder = !TextUtils.isEmpty(existingOrderId);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
        String price = getIntent().getStringExtra(EXTRA_PRICE);
        long priceCents = getIntent().getLongExtra(EXTRA_PRICE_CENTS, 0L);
        // A new order needs both a product id and a title; missing either ends the page before any
        // request is sent.
        if (!existingOrder && (TextUtils.isEmpty(productId) || TextUtils.isEmpty(title))) {
            finish();
            return;
        }
        // The price text falls back to the cents extra when no formatted price is given, e.g. 1999
        // cents becomes ¥19.99; with neither, the amount stays empty until the server's order
        // fills it.
        if (price == null) {
            price = priceCents > 0 ? formatMoney(priceCents) : "";
        }

        // For an existing order the product line shows a loading text until fillOrder replaces it
        // with the server's subject or plan name.
        binding.textProduct.setText(existingOrder ? getString(R.string.payment_order_loading) : title);
        binding.textDesc.setText(TextUtils.isEmpty(subtitle) ? "-" : subtitle);
        binding.textBind.setText(TrialGate.bindSummary(this));
        binding.textAmount.setText(price);
        binding.btnPay.setText(getString(R.string.payment_pay_now, price));
        binding.radioAlipay.setChecked(true);
        binding.btnPay.setOnClickListener(v -> startAlipay());
        binding.textOrderNo.setVisibility(View.GONE);
        binding.progressPay.setVisibility(View.GONE);

        // Both paths start by disabling the button through setBusy; only enablePay, reached from a
        // server response, turns it back on.
        if (existingOrder) {
            loadOrder(existingOrderId);
        } else {
            createOrder();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag and every queued callback stops delayed pollOnce tasks from running
        // against a destroyed activity; responses already in flight are dropped by their own
        // isDestroyed checks.
        polling = false;
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Fetches an order that already exists: code 2001 leads to the login-expired dialog and other
     * errors to the failure dialog; a paid order goes straight to onPaid, a failed or closed one
     * shows the closed dialog, and an unpaid order without an order string cannot be paid here, so
     * the button stays disabled. Unlike createOrder it does not look at the payment mode before
     * enabling payment.
     */
    private void loadOrder(String orderId) {
        String token = LoginSession.getToken();
        if (TextUtils.isEmpty(token)) {
            showLoginExpired();
            return;
        }
        setBusy(R.string.payment_order_loading, true);
        PurchaseApi.queryOrder(token, orderId, (code, message, detail) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (code != 0 || detail == null) {
                if (code == 2001) {
                    showLoginExpired();
                } else {
                    showOrderFailed(message);
                }
                return;
            }
            this.order = detail;
            this.orderId = detail.orderId;
            // The response may carry an updated account profile, which is copied into the session
            // before the order is shown.
            if (detail.raw != null) {
                LoginSession.updateProfile(detail.raw);
            }
            fillOrder(detail);
            if (detail.paid || "paid".equals(detail.status)) {
                onPaid();
                return;
            }
            if ("failed".equals(detail.status) || "closed".equals(detail.status)) {
                showOrderResultFailed(R.string.payment_closed_title, getString(R.string.payment_closed_msg));
                return;
            }
            orderInfo = detail.orderInfo;
            if (TextUtils.isEmpty(orderInfo)) {
                binding.progressPay.setVisibility(View.GONE);
                binding.btnPay.setEnabled(false);
                showOrderUnavailable();
                return;
            }
            enablePay(detail.amountCents);
        });
    }

    /**
     * Asks the server for a new order for productId; it is also the retry action of the failure
     * dialogs when the page was not opened for an existing order. Code 2015 shows the pay-disabled
     * dialog and code 2001 the login-expired dialog.
     */
    private void createOrder() {
        String token = LoginSession.getToken();
        if (TextUtils.isEmpty(token)) {
            showLoginExpired();
            return;
        }
        setBusy(R.string.payment_creating, true);
        binding.textOrderNo.setVisibility(View.GONE);
        PurchaseApi.createOrder(token, productId, (code, message, detail) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (code != 0 || detail == null) {
                if (code == 2015) {
                    showPayDisabled();
                } else if (code == 2001) {
                    showLoginExpired();
                } else {
                    showOrderFailed(message);
                }
                return;
            }
            this.order = detail;
            this.orderId = detail.orderId;
            this.orderInfo = detail.orderInfo;
            if (detail.raw != null) {
                LoginSession.updateProfile(detail.raw);
            }
            fillOrder(detail);
            if (detail.paid || "paid".equals(detail.status)) {
                onPaid();
                return;
            }
            // Only alipay mode with a non-empty order string lets the user press pay; any mode
            // other than alipay or mock is treated as payment disabled.
            if ("alipay".equals(detail.paymentMode) && !TextUtils.isEmpty(orderInfo)) {
                enablePay(detail.amountCents);
            } else if ("mock".equals(detail.paymentMode)) {
                // mock 模式：不调用真实支付渠道，直接轮询服务端订单状态。
                startPolling();
            } else {
                showPayDisabled();
            }
        });
    }

    /**
     * Overwrites the intent's placeholders with server data: subject is preferred over plan name,
     * a zero or negative amount keeps the intent price, and the order number line gets an expiry
     * line only when expireAt is positive.
     */
    private void fillOrder(PurchaseApi.Order detail) {
        if (!TextUtils.isEmpty(detail.subject)) {
            binding.textProduct.setText(detail.subject);
        } else if (!TextUtils.isEmpty(detail.planName)) {
            binding.textProduct.setText(detail.planName);
        }
        if (detail.amountCents > 0) {
            String price = formatMoney(detail.amountCents);
            binding.textAmount.setText(price);
            binding.btnPay.setText(getString(R.string.payment_pay_now, price));
        }
        if (!TextUtils.isEmpty(detail.orderId)) {
            binding.textOrderNo.setVisibility(View.VISIBLE);
            StringBuilder no = new StringBuilder(getString(R.string.payment_order_no, detail.orderId));
            if (detail.expireAt > 0) {
                no.append("\n").append(getString(R.string.payment_order_expire, TrialGate.formatDate(detail.expireAt)));
            }
            binding.textOrderNo.setText(no);
        }
    }

    /**
     * Re-enables the button after setBusy; a non-positive amount falls back to the generic pay
     * label instead of showing ¥0.00.
     */
    private void enablePay(long amountCents) {
        binding.progressPay.setVisibility(View.GONE);
        binding.btnPay.setEnabled(true);
        binding.btnPay.setText(amountCents > 0
                ? getString(R.string.payment_pay_now, formatMoney(amountCents))
                : getString(R.string.payment_pay_now_default));
    }

    /**
     * Divides by 100.0 and prints two decimals with Locale.US so the decimal separator is a dot,
     * e.g. 12345 gives ¥123.45 and 5 gives ¥0.05.
     */
    private static String formatMoney(long cents) {
        return "¥" + String.format(Locale.US, "%.2f", cents / 100.0);
    }

    /**
     * Whatever status Alipay returns, the result is confirmed by polling the server; the status is
     * kept only to decide how soon polling may give up.
     */
    private void startAlipay() {
        if (TextUtils.isEmpty(orderInfo)) {
            showOrderFailed("");
            return;
        }
        setBusy(R.string.payment_paying, true);
        AlipayPay.pay(this, orderInfo, (status, text) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            lastAlipayStatus = status;
            startPolling();
        });
    }

    /**
     * Resets the counter so each payment attempt gets a fresh poll budget; the first query runs
     * one interval later, not immediately.
     */
    private void startPolling() {
        if (TextUtils.isEmpty(orderId)) {
            showOrderFailed("");
            return;
        }
        polling = true;
        pollCount = 0;
        setBusy(R.string.payment_checking, true);
        main.postDelayed(this::pollOnce, POLL_INTERVAL_MS);
    }

    /**
     * One server query per call, rescheduling itself until a terminal state. Paid, failed and
     * closed statuses end polling at once; an error response or any other status only advances
     * pollCount. After Alipay status 6001 it gives up after 10 responses (about 15 s) with the
     * cancelled dialog, after 4000 or 6002 after 6 (about 9 s) with the failed dialog, and
     * otherwise after MAX_POLL with the pending dialog.
     */
    private void pollOnce() {
        if (!polling || isFinishing() || isDestroyed()) {
            return;
        }
        String token = LoginSession.getToken();
        if (TextUtils.isEmpty(token)) {
            polling = false;
            showLoginExpired();
            return;
        }
        PurchaseApi.queryOrder(token, orderId, (code, message, detail) -> {
            // Checked again after the network round trip because onPaid, a terminal result or
            // onDestroy may have stopped polling while the query was running.
            if (!polling || isFinishing() || isDestroyed()) {
                return;
            }
            if (code == 0 && detail != null) {
                if (detail.raw != null) {
                    LoginSession.updateProfile(detail.raw);
                }
                if (detail.paid || "paid".equals(detail.status)) {
                    onPaid();
                    return;
                }
                if ("failed".equals(detail.status)) {
                    polling = false;
                    showOrderResultFailed(R.string.payment_failed_title, message);
                    return;
                }
                if ("closed".equals(detail.status)) {
                    polling = false;
                    showOrderResultFailed(R.string.payment_closed_title, getString(R.string.payment_closed_msg));
                    return;
                }
            }
            pollCount++;
            if ("6001".equals(lastAlipayStatus) && pollCount >= 10) {
                polling = false;
                showOrderResultFailed(R.string.payment_cancelled_title, getString(R.string.payment_cancelled_msg));
                return;
            }
            if (("4000".equals(lastAlipayStatus) || "6002".equals(lastAlipayStatus)) && pollCount >= 6) {
                polling = false;
                showOrderResultFailed(R.string.payment_failed_title, getString(R.string.payment_order_failed));
                return;
            }
            if (pollCount >= MAX_POLL) {
                polling = false;
                showResultPending();
                return;
            }
            // The next poll is scheduled only after this response is handled, so queries from one
            // polling run never overlap.
            main.postDelayed(this::pollOnce, POLL_INTERVAL_MS);
        });
    }

    /**
     * Stops polling, locks the button in its paid state and refreshes the account profile before
     * the success dialog so the session holds the new license; the dialog still appears if the
     * profile request fails or no token is left.
     */
    private void onPaid() {
        polling = false;
        binding.progressPay.setVisibility(View.GONE);
        binding.btnPay.setEnabled(false);
        binding.btnPay.setText(R.string.payment_paid);
        String token = LoginSession.getToken();
        if (TextUtils.isEmpty(token)) {
            showSuccess();
            return;
        }
        LoginApi.profile(token, (code, message, profile) -> {
            if (code == 0 && profile != null) {
                LoginSession.updateProfile(profile);
            }
            showSuccess();
        });
    }

    /**
     * With progress true the button is disabled and relabelled with the given text while the
     * spinner shows.
     */
    private void setBusy(int textRes, boolean progress) {
        binding.btnPay.setEnabled(!progress);
        binding.progressPay.setVisibility(progress ? View.VISIBLE : View.GONE);
        binding.btnPay.setText(textRes);
    }

    private void showSuccess() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.payment_success_title)
                .setMessage(R.string.payment_success_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.payment_done, (d, w) -> {
                    // RESULT_OK is set only here, and the dialog is not cancelable, so it is
                    // dismissed only through this button.
                    setResult(RESULT_OK);
                    finish();
                })
                .show();
    }

    private void showPayDisabled() {
        binding.btnPay.setEnabled(false);
        binding.btnPay.setText(R.string.purchase_pay_disabled);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.purchase_pay_disabled)
                .setMessage(R.string.purchase_pay_disabled_msg)
                .setNegativeButton(R.string.trial_close, (d, w) -> finish());
        // The support button is added only when a contact is configured; without it the only
        // choice is closing the page.
        if (TrialGate.hasContact()) {
            builder.setPositiveButton(R.string.trial_contact_support,
                    (d, w) -> TrialGate.openContact(this));
        }
        builder.show();
    }

    private void showLoginExpired() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.login_session_expired_title)
                .setMessage(R.string.login_session_expired_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .show();
    }

    /**
     * An empty message falls back to the generic order-failed text; the positive button retries by
     * creating a new order, or goes back when the page was opened for an existing order.
     */
    private void showOrderFailed(String message) {
        binding.progressPay.setVisibility(View.GONE);
        binding.btnPay.setEnabled(false);
        String text = TextUtils.isEmpty(message) ? getString(R.string.payment_order_failed) : message;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.payment_failed_title)
                .setMessage(text)
                .setPositiveButton(existingOrder ? R.string.payment_back : R.string.payment_retry, (d, w) -> {
                    if (existingOrder) {
                        finish();
                    } else {
                        createOrder();
                    }
                })
                .setNegativeButton(R.string.trial_close, (d, w) -> finish())
                .show();
    }

    /**
     * Same buttons as showOrderFailed but with a caller-chosen title, used for terminal order
     * states reported by the server.
     */
    private void showOrderResultFailed(int titleRes, String message) {
        binding.progressPay.setVisibility(View.GONE);
        binding.btnPay.setEnabled(false);
        new MaterialAlertDialogBuilder(this)
                .setTitle(titleRes)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.payment_order_failed) : message)
                .setPositiveButton(existingOrder ? R.string.payment_back : R.string.payment_retry, (d, w) -> {
                    if (existingOrder) {
                        finish();
                    } else {
                        createOrder();
                    }
                })
                .setNegativeButton(R.string.trial_close, (d, w) -> finish())
                .show();
    }

    private void showOrderUnavailable() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.payment_failed_title)
                .setMessage(R.string.payment_order_pay_unavailable)
                .setPositiveButton(R.string.payment_back, (d, w) -> finish())
                .show();
    }

    /**
     * Shown when the poll budget runs out without a terminal status; the page closes without
     * setting a result.
     */
    private void showResultPending() {
        binding.progressPay.setVisibility(View.GONE);
        binding.btnPay.setEnabled(false);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.payment_result_pending_title)
                .setMessage(R.string.payment_result_pending_msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
