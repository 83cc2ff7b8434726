/*
 * Shows the account's license and binding summary and a list of plans, and sends the chosen plan
 * to the payment page. It starts with the local catalog and payment disabled, then replaces both
 * with the server's product list, payment mode and purchasable flag; selectedPlan, paymentMode and
 * purchasable together decide what the buy button and the selected-plan line show. Contact-only
 * plans are never picked as the default and instead open a hardware contact dialog.
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.databinding.ActivityPurchaseBinding;
import com.quamevan.hhc.login.CompanyProfile;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.purchase.ProductCatalog;
import com.quamevan.hhc.purchase.PurchaseApi;
import com.quamevan.hhc.purchase.PurchasePlan;
import com.quamevan.hhc.purchase.PurchasePlanAdapter;

import java.util.List;
import java.util.Objects;

/**
 * 账户与购买管理页。
 *
 * <p>本页展示套餐状态和当前绑定信息，提供套餐选择、购买入口和硬件购买咨询。</p>
 */
public class PurchaseActivity extends BaseActivity {

    private ActivityPurchaseBinding binding;
    private PurchasePlanAdapter adapter;
    private PurchasePlan selectedPlan;
    /**
     * Payment stays off until the server reports otherwise; see isPaymentEnabled.
     */
    private String paymentMode = "disabled";
    private boolean purchasable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPurchaseBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.purchase_title);

        // The local plans are shown and payment is forced off before loadProducts, so a missing
        // token or a failed request leaves a visible but non-purchasable list.
        binding.btnBuyNow.setOnClickListener(v -> gotoPayment());
        bindPlans(ProductCatalog.plans(this));
        applyPaymentState("disabled", false);
        refreshStatus();
        loadProducts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the page, such as after the payment page closes, so the license
        // text reflects profile updates stored in the session.
        refreshStatus();
    }

    private void refreshStatus() {
        binding.textStatus.setText(TrialGate.licenseSummary(this));
        binding.textBind.setText(TrialGate.bindSummary(this));
    }

    /**
     * Any error disables payment and keeps the current list; code 2001 also shows a login-expired
     * toast. On success the session profile is updated first so refreshStatus shows the current
     * license, then the server plans replace the list, and the payment state is applied last so it
     * can relabel the selected plan.
     */
    private void loadProducts() {
        String token = LoginSession.getToken();
        if (TextUtils.isEmpty(token)) {
            applyPaymentState("disabled", false);
            return;
        }
        PurchaseApi.products(token, (code, message, detail) -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (code != 0 || detail == null) {
                applyPaymentState("disabled", false);
                if (code == 2001) {
                    Toast.makeText(this, R.string.login_expired, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (detail.current != null) {
                LoginSession.updateProfile(detail.current);
            }
            refreshStatus();
            bindPlans(ProductCatalog.fromServer(this, detail.products));
            applyPaymentState(detail.paymentMode, detail.purchasable);
        });
    }

    /**
     * Rebuilds the adapter each time but keeps the previous choice when the new list has a
     * non-contact plan with the same product id; otherwise the first non-contact plan is chosen.
     * If every plan is contact-only, this call selects nothing.
     */
    private void bindPlans(List<PurchasePlan> plans) {
        String selectedProductId = selectedPlan == null ? null : selectedPlan.productId;
        adapter = new PurchasePlanAdapter(plans, new PurchasePlanAdapter.Listener() {
            @Override
            public void onPlanSelected(PurchasePlan plan) {
                selectPlan(plan);
            }

            @Override
            public void onContact(PurchasePlan plan) {
                showHardwareContact();
            }
        });
        binding.recyclerPlans.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerPlans.setAdapter(adapter);

        PurchasePlan defaultPlan = null;
        for (PurchasePlan plan : plans) {
            if (!plan.contactOnly && plan.productId.equals(selectedProductId)) {
                defaultPlan = plan;
                break;
            }
        }
        if (defaultPlan == null) {
            for (PurchasePlan plan : plans) {
                if (!plan.contactOnly) {
                    defaultPlan = plan;
                    break;
                }
            }
        }
        if (defaultPlan != null) {
            selectedPlan = defaultPlan;
            adapter.setSelectedProductId(defaultPlan.productId);
            selectPlan(defaultPlan);
        }
    }

    /**
     * The selected-plan line names the plan only when payment is enabled and otherwise shows the
     * disabled hint, so it must be redone whenever the payment state changes, which
     * applyPaymentState does.
     */
    private void selectPlan(PurchasePlan plan) {
        selectedPlan = plan;
        if (isPaymentEnabled()) {
            binding.textSelectedPlan.setText(getString(R.string.purchase_selected_plan, plan.title));
        } else {
            binding.textSelectedPlan.setText(R.string.purchase_pay_disabled_hint);
        }
    }

    private void applyPaymentState(String mode, boolean available) {
        // A null mode from the server is treated as disabled.
        paymentMode = mode == null ? "disabled" : mode;
        purchasable = available;
        boolean enabled = isPaymentEnabled();
        binding.btnBuyNow.setEnabled(enabled);
        binding.btnBuyNow.setText(enabled
                ? R.string.purchase_buy_now
                : R.string.purchase_pay_disabled);
        if (selectedPlan != null) {
            selectPlan(selectedPlan);
        }
    }

    /**
     * Both conditions are needed: mode mock with purchasable true enables buying, while mode
     * alipay with purchasable false does not.
     */
    private boolean isPaymentEnabled() {
        return purchasable && !"disabled".equals(paymentMode);
    }

    /**
     * Requires a selected plan and enabled payment, otherwise a toast or the pay-disabled dialog
     * is shown. The extras carry the product id and title, which the payment page needs to create
     * an order, plus display text and price that it shows until the server's order replaces them.
     */
    private void gotoPayment() {
        if (selectedPlan == null) {
            Toast.makeText(this, R.string.purchase_select_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isPaymentEnabled()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.purchase_pay_disabled)
                    .setMessage(R.string.purchase_pay_disabled_msg)
                    .setNegativeButton(R.string.trial_close, null);
            if (TrialGate.hasContact()) {
                builder.setPositiveButton(R.string.trial_contact_support,
                        (d, w) -> TrialGate.openContact(this));
            }
            builder.show();
            return;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PRODUCT_ID, selectedPlan.productId);
        intent.putExtra(PaymentActivity.EXTRA_TITLE, selectedPlan.title);
        intent.putExtra(PaymentActivity.EXTRA_SUBTITLE, selectedPlan.subtitle);
        intent.putExtra(PaymentActivity.EXTRA_PRICE, selectedPlan.price);
        intent.putExtra(PaymentActivity.EXTRA_PRICE_CENTS, selectedPlan.priceCents);
        intent.putExtra(PaymentActivity.EXTRA_DURATION_DAYS, selectedPlan.durationDays);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT_MODE, paymentMode);
        startActivity(intent);
    }

    /**
     * The message text and the support button both depend on whether the company profile has a
     * phone number.
     */
    private void showHardwareContact() {
        String tel = CompanyProfile.getTel();
        String message = TextUtils.isEmpty(tel)
                ? getString(R.string.purchase_hw_no_tel)
                : getString(R.string.purchase_hw_msg, tel);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.purchase_hw_title)
                .setMessage(message)
                .setNegativeButton(R.string.trial_close, null);
        if (!TextUtils.isEmpty(tel)) {
            builder.setPositiveButton(R.string.trial_contact_support,
                    (d, w) -> TrialGate.openContact(this));
        }
        builder.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
