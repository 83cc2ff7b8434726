/*
 * Gives typed access to the eight views of the activity_payment layout below its LinearLayout
 * root. Inflation flows through the three-argument inflate into bind. bind looks up each child by
 * id in a fixed order and constructs the binding only when every lookup succeeds; one missing view
 * aborts with an exception naming it. The fields are final and set once in the private
 * constructor, so a binding always holds the views found in the layout it was built from.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ActivityPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPay;

  @NonNull
  public final ProgressBar progressPay;

  @NonNull
  public final RadioButton radioAlipay;

  @NonNull
  public final TextView textAmount;

  @NonNull
  public final TextView textBind;

  @NonNull
  public final TextView textDesc;

  @NonNull
  public final TextView textOrderNo;

  @NonNull
  public final TextView textProduct;

  /**
   * Private, so bind is the only way in and every field has passed its null check first.
   */
  private ActivityPaymentBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnPay,
      @NonNull ProgressBar progressPay, @NonNull RadioButton radioAlipay,
      @NonNull TextView textAmount, @NonNull TextView textBind, @NonNull TextView textDesc,
      @NonNull TextView textOrderNo, @NonNull TextView textProduct) {
    this.rootView = rootView;
    this.btnPay = btnPay;
    this.progressPay = progressPay;
    this.radioAlipay = radioAlipay;
    this.textAmount = textAmount;
    this.textBind = textBind;
    this.textDesc = textDesc;
    this.textOrderNo = textOrderNo;
    this.textProduct = textProduct;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent: the root comes back detached and gets no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded; the view is added after inflating, which is why a true flag
    // with a null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // Lookups run in field order, and that order decides which id the error reports when several
      // views are absent.
      id = R.id.btn_pay;
      MaterialButton btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.progress_pay;
      ProgressBar progressPay = ViewBindings.findChildViewById(rootView, id);
      if (progressPay == null) {
        break missingId;
      }

      id = R.id.radio_alipay;
      RadioButton radioAlipay = ViewBindings.findChildViewById(rootView, id);
      if (radioAlipay == null) {
        break missingId;
      }

      id = R.id.text_amount;
      TextView textAmount = ViewBindings.findChildViewById(rootView, id);
      if (textAmount == null) {
        break missingId;
      }

      // The search is scoped to rootView, so this finds the text_bind view of this layout even
      // though the purchase layout uses the same id.
      id = R.id.text_bind;
      TextView textBind = ViewBindings.findChildViewById(rootView, id);
      if (textBind == null) {
        break missingId;
      }

      id = R.id.text_desc;
      TextView textDesc = ViewBindings.findChildViewById(rootView, id);
      if (textDesc == null) {
        break missingId;
      }

      id = R.id.text_order_no;
      TextView textOrderNo = ViewBindings.findChildViewById(rootView, id);
      if (textOrderNo == null) {
        break missingId;
      }

      id = R.id.text_product;
      TextView textProduct = ViewBindings.findChildViewById(rootView, id);
      if (textProduct == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a missing child is reported before a
      // wrong root type could surface as ClassCastException.
      return new ActivityPaymentBinding((LinearLayout) rootView, btnPay, progressPay, radioAlipay,
          textAmount, textBind, textDesc, textOrderNo, textProduct);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
