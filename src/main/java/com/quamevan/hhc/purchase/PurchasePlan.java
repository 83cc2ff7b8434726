/*
 * Immutable display model for one purchase card, built by ProductCatalog and rendered by
 * PurchasePlanAdapter.
 */
package com.quamevan.hhc.purchase;

/**
 * 一个可购买的套餐；{@code contactOnly} 的套餐只能联系购买，不走支付流程。
 */
public final class PurchasePlan {
    public final String productId;
    public final String title;
    public final String subtitle;
    /**
     * price is ready-to-show text while priceCents holds the same amount as an integer, e.g.
     * ¥500.00 and 50000; durationDays is 0 for the hardware plan.
     */
    public final String price;
    public final long priceCents;
    public final int durationDays;
    public final boolean contactOnly;

    public PurchasePlan(String productId, String title, String subtitle, String price, long priceCents,
            int durationDays, boolean contactOnly) {
        this.productId = productId;
        this.title = title;
        this.subtitle = subtitle;
        this.price = price;
        this.priceCents = priceCents;
        this.durationDays = durationDays;
        this.contactOnly = contactOnly;
    }
}
