/*
 * Binds the purchase_plan_item layout, a MaterialCardView root holding a button, a radio button
 * and three TextViews, each found by ID. Either inflate overload builds the tree and passes it to
 * bind. bind resolves the five children in a fixed order and constructs the binding only when all
 * exist, so callers get every reference or an exception.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class PurchasePlanItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as MaterialCardView, so callers can use card methods on it
   * without a cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnPlanBuy;

  @NonNull
  public final RadioButton radioPlan;

  @NonNull
  public final TextView textPlanPrice;

  @NonNull
  public final TextView textPlanSubtitle;

  @NonNull
  public final TextView textPlanTitle;

  private PurchasePlanItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnPlanBuy, @NonNull RadioButton radioPlan,
      @NonNull TextView textPlanPrice, @NonNull TextView textPlanSubtitle,
      @NonNull TextView textPlanTitle) {
    this.rootView = rootView;
    this.btnPlanBuy = btnPlanBuy;
    this.radioPlan = radioPlan;
    this.textPlanPrice = textPlanPrice;
    this.textPlanSubtitle = textPlanSubtitle;
    this.textPlanTitle = textPlanTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchasePlanItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes are ignored and the card is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchasePlanItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; addView does it below, so the parent's
    // layout params still shape the root, and a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.purchase_plan_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchasePlanItemBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block.
    int id;
    // Order matters for the message: if btn_plan_buy and text_plan_title are both absent, the
    // exception names btn_plan_buy, since the first failure breaks out before later lookups run.
    missingId: {
      id = R.id.btn_plan_buy;
      MaterialButton btnPlanBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnPlanBuy == null) {
        break missingId;
      }

      id = R.id.radio_plan;
      RadioButton radioPlan = ViewBindings.findChildViewById(rootView, id);
      if (radioPlan == null) {
        break missingId;
      }

      id = R.id.text_plan_price;
      TextView textPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPlanPrice == null) {
        break missingId;
      }

      id = R.id.text_plan_subtitle;
      TextView textPlanSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textPlanSubtitle == null) {
        break missingId;
      }

      id = R.id.text_plan_title;
      TextView textPlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (textPlanTitle == null) {
        break missingId;
      }

      // The cast to MaterialCardView runs only after all five lookups pass; a different root type
      // throws ClassCastException.
      return new PurchasePlanItemBinding((MaterialCardView) rootView, btnPlanBuy, radioPlan,
          textPlanPrice, textPlanSubtitle, textPlanTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
