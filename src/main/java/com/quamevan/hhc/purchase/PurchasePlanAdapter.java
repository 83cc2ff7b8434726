/*
 * Renders purchase plans as selectable cards in a RecyclerView and reports taps to a Listener. The
 * adapter keeps the selected productId itself. Binding compares each plan against it to set the
 * radio button and a thicker, highlighted outline. Contact-only plans hide the radio, show a
 * contact button and are never shown as selected. Tapping an ordinary card updates the selection
 * and rebinds the whole list before the listener is told.
 */
package com.quamevan.hhc.purchase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

import java.util.List;

/**
 * 授权套餐卡片列表：点击普通卡片即选中并回调 {@link Listener#onPlanSelected}；
 * 硬件卡片（{@link PurchasePlan#contactOnly}）点击整张卡片或其按钮回调 {@link Listener#onContact}。
 */
public class PurchasePlanAdapter extends RecyclerView.Adapter<PurchasePlanAdapter.VH> {

    public interface Listener {
        /** 普通套餐卡片被选中。 */
        void onPlanSelected(PurchasePlan plan);

        /** 硬件（contact-only）卡片或其按钮被点击。 */
        void onContact(PurchasePlan plan);
    }

    /**
     * Holds the views looked up once from purchase_plan_item so each bind reuses them without
     * searching the layout again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final RadioButton radio;
        final TextView title;
        final TextView subtitle;
        final TextView price;
        final MaterialButton buy;

        VH(View v) {
            super(v);
            radio = v.findViewById(R.id.radio_plan);
            title = v.findViewById(R.id.text_plan_title);
            subtitle = v.findViewById(R.id.text_plan_subtitle);
            price = v.findViewById(R.id.text_plan_price);
            buy = v.findViewById(R.id.btn_plan_buy);
        }
    }

    /**
     * Kept by reference as passed; the adapter only reads it.
     */
    private final List<PurchasePlan> plans;
    private final Listener listener;
    private String selectedProductId;

    public PurchasePlanAdapter(List<PurchasePlan> plans, Listener listener) {
        this.plans = plans;
        this.listener = listener;
    }

    /**
     * Redraws every card, because the previously selected card must lose its highlight and its
     * position is not tracked.
     */
    public void setSelectedProductId(String productId) {
        selectedProductId = productId;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_plan_item, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        PurchasePlan plan = plans.get(position);
        final Context ctx = holder.itemView.getContext();
        boolean contact = plan.contactOnly;
        // A null selectedProductId matches no plan, so nothing is highlighted until one is chosen.
        boolean selected = !contact && plan.productId.equals(selectedProductId);
        holder.radio.setVisibility(contact ? View.GONE : View.VISIBLE);
        holder.radio.setChecked(selected);
        holder.buy.setVisibility(contact ? View.VISIBLE : View.GONE);
        // Visibility, checked state and text are set on every bind because a recycled holder may
        // still carry the other card type's state.
        holder.buy.setText(R.string.trial_contact_support);
        holder.title.setText(plan.title);
        holder.subtitle.setText(plan.subtitle);
        holder.price.setText(plan.price);

        MaterialCardView card = (MaterialCardView) holder.itemView;
        card.setStrokeColor(selected
                ? ContextCompat.getColor(ctx, R.color.outline_button)
                : ContextCompat.getColor(ctx, R.color.outline_default));
        // Selected cards get a 2dp outline in the button colour, all others 1dp in the default
        // outline colour.
        card.setStrokeWidth(selected ? dp(ctx, 2) : dp(ctx, 1));

        holder.itemView.setOnClickListener(v -> {
            if (contact) {
                listener.onContact(plan);
            } else {
                // The selection is stored before the listener runs, so the listener already sees
                // this plan as selected.
                setSelectedProductId(plan.productId);
                listener.onPlanSelected(plan);
            }
        });
        holder.buy.setOnClickListener(v -> listener.onContact(plan));
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels with rounding: at density 2.75, 2dp is 5.5 and rounds to 6 pixels.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }
}
