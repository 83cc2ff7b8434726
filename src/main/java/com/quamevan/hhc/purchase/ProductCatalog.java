/*
 * Builds the PurchasePlan cards offered for purchase, either from a fixed built-in set or from
 * products returned by PurchaseApi. fromServer converts each usable server product, formatting its
 * duration and price into display strings, and appends the contact-only hardware plan. When
 * nothing usable arrives it falls back to plans, which already ends with that hardware plan.
 */
package com.quamevan.hhc.purchase;

import android.content.Context;
import android.text.TextUtils;

import com.quamevan.hhc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ProductCatalog {
    public static final String PRODUCT_1Y = "year1";
    public static final String PRODUCT_2Y = "year2";
    public static final String PRODUCT_3Y = "year3";
    public static final String PRODUCT_HARDWARE = "hardware_offline_handheld";

    private ProductCatalog() {}

    /**
     * Built-in prices are written twice, as display text and in cents, e.g. ¥500.00 and 50_000;
     * nothing here derives one from the other.
     */
    public static List<PurchasePlan> plans(Context context) {
        return new ArrayList<>(Arrays.asList(
                new PurchasePlan(PRODUCT_1Y, context.getString(R.string.purchase_plan_1y),
                        context.getString(R.string.purchase_plan_1y_desc), "¥500.00", 50_000L, 365, false),
                new PurchasePlan(PRODUCT_2Y, context.getString(R.string.purchase_plan_2y),
                        context.getString(R.string.purchase_plan_2y_desc), "¥800.00", 80_000L, 730, false),
                new PurchasePlan(PRODUCT_3Y, context.getString(R.string.purchase_plan_3y),
                        context.getString(R.string.purchase_plan_3y_desc), "¥1000.00", 100_000L, 1095, false),
                hardware(context)));
    }

    public static List<PurchasePlan> fromServer(Context context, List<PurchaseApi.Product> products) {
        List<PurchasePlan> plans = new ArrayList<>();
        if (products != null) {
            for (PurchaseApi.Product product : products) {
                // Null entries and entries without a productId are dropped, and a missing name
                // falls back to the productId as title.
                if (product == null || TextUtils.isEmpty(product.productId)) continue;
                String title = TextUtils.isEmpty(product.name) ? product.productId : product.name;
                plans.add(new PurchasePlan(product.productId, title, durationText(context,
                        product.durationDays), priceText(product.currency, product.priceCents),
                        product.priceCents, product.durationDays, false));
            }
        }
        // Returning here keeps the hardware plan from being added twice, since the built-in list
        // already contains it.
        if (plans.isEmpty()) return plans(context);
        plans.add(hardware(context));
        return plans;
    }

    private static PurchasePlan hardware(Context context) {
        return new PurchasePlan(PRODUCT_HARDWARE, context.getString(R.string.purchase_plan_hw),
                context.getString(R.string.purchase_plan_hw_desc), "¥5000.00", 500_000L, 0, true);
    }

    private static String durationText(Context context, int days) {
        if (days <= 0) return "";
        // Whole multiples of 365 are shown as years (730 gives 2), anything else as a day count
        // (400 stays 400); zero or negative gives an empty subtitle.
        if (days % 365 == 0) {
            return context.getString(R.string.purchase_plan_duration_years, days / 365);
        }
        return context.getString(R.string.purchase_plan_duration_days, days);
    }

    private static String priceText(String currency, long priceCents) {
        // Locale.US keeps a period as decimal separator: 12345 cents gives 123.45, shown as
        // ¥123.45 for CNY or no currency and as USD 123.45 for USD.
        String number = String.format(Locale.US, "%.2f", priceCents / 100.0);
        if (TextUtils.isEmpty(currency) || "CNY".equalsIgnoreCase(currency)) return "¥" + number;
        return currency + " " + number;
    }
}
