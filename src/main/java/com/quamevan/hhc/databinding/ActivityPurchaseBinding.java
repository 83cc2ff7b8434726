/*
 * Binds the activity_purchase layout: a button, a RecyclerView and three text views under a
 * LinearLayout root. Both inflate overloads end in bind. bind resolves the five children by id in
 * order and either returns the binding or throws for the first child it cannot find.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ActivityPurchaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBuyNow;

  /**
   * Held only as a reference; no adapter or layout manager is set here, so the list shows nothing
   * until the caller supplies them.
   */
  @NonNull
  public final RecyclerView recyclerPlans;

  @NonNull
  public final TextView textBind;

  @NonNull
  public final TextView textSelectedPlan;

  @NonNull
  public final TextView textStatus;

  private ActivityPurchaseBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBuyNow,
      @NonNull RecyclerView recyclerPlans, @NonNull TextView textBind,
      @NonNull TextView textSelectedPlan, @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.btnBuyNow = btnBuyNow;
    this.recyclerPlans = recyclerPlans;
    this.textBind = textBind;
    this.textSelectedPlan = textSelectedPlan;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving the caller to place the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false even when the caller asks to attach, so the returned view is this
    // layout's own LinearLayout and not the parent. addView below does any attaching.
    View root = inflater.inflate(R.layout.activity_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaseBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.btn_buy_now;
      MaterialButton btnBuyNow = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyNow == null) {
        break missingId;
      }

      id = R.id.recycler_plans;
      RecyclerView recyclerPlans = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlans == null) {
        break missingId;
      }

      // The same id appears in the payment layout; since the search starts at rootView, the view
      // found belongs to this layout.
      id = R.id.text_bind;
      TextView textBind = ViewBindings.findChildViewById(rootView, id);
      if (textBind == null) {
        break missingId;
      }

      id = R.id.text_selected_plan;
      TextView textSelectedPlan = ViewBindings.findChildViewById(rootView, id);
      if (textSelectedPlan == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      return new ActivityPurchaseBinding((LinearLayout) rootView, btnBuyNow, recyclerPlans,
          textBind, textSelectedPlan, textStatus);
    }
    // The name comes from the id left by the failing step. With btn_buy_now present but
    // recycler_plans absent, id still holds recycler_plans when the break lands here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
