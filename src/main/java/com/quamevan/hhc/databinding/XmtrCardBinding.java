/*
 * Binds the xmtr_card layout to final typed fields: a MaterialCardView root holding two
 * MaterialButtons, an ImageView, a LinearLayout and six TextViews. Both inflate overloads build
 * the tree and pass it to bind. bind looks up the children in a fixed order, then either returns
 * the holder or throws naming the first id it could not find. cardView2 is not a child but the
 * root itself, so it and rootView always refer to the same object.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class XmtrCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnAdvancedDd;

  @NonNull
  public final MaterialButton btnNormalDd;

  @NonNull
  public final LinearLayout cardFieldXmtrMac;

  /**
   * Same object as rootView, assigned by casting the root in bind.
   */
  @NonNull
  public final MaterialCardView cardView2;

  @NonNull
  public final ImageView imageXmtr;

  @NonNull
  public final TextView textXmtrAddr;

  @NonNull
  public final TextView textXmtrBrand;

  @NonNull
  public final TextView textXmtrDd;

  @NonNull
  public final TextView textXmtrMac;

  @NonNull
  public final TextView textXmtrModel;

  @NonNull
  public final TextView textXmtrTag;

  private XmtrCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnAdvancedDd, @NonNull MaterialButton btnNormalDd,
      @NonNull LinearLayout cardFieldXmtrMac, @NonNull MaterialCardView cardView2,
      @NonNull ImageView imageXmtr, @NonNull TextView textXmtrAddr, @NonNull TextView textXmtrBrand,
      @NonNull TextView textXmtrDd, @NonNull TextView textXmtrMac, @NonNull TextView textXmtrModel,
      @NonNull TextView textXmtrTag) {
    this.rootView = rootView;
    this.btnAdvancedDd = btnAdvancedDd;
    this.btnNormalDd = btnNormalDd;
    this.cardFieldXmtrMac = cardFieldXmtrMac;
    this.cardView2 = cardView2;
    this.imageXmtr = imageXmtr;
    this.textXmtrAddr = textXmtrAddr;
    this.textXmtrBrand = textXmtrBrand;
    this.textXmtrDd = textXmtrDd;
    this.textXmtrMac = textXmtrMac;
    this.textXmtrModel = textXmtrModel;
    this.textXmtrTag = textXmtrTag;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static XmtrCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is in no container until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XmtrCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent only informs the inflater. The view is added below
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.xmtr_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XmtrCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any lookup that finds nothing breaks out of this block to the error path. Only when all ten
    // lookups succeed does execution reach the return.
    missingId: {
      id = R.id.btn_advanced_dd;
      MaterialButton btnAdvancedDd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvancedDd == null) {
        break missingId;
      }

      id = R.id.btn_normal_dd;
      MaterialButton btnNormalDd = ViewBindings.findChildViewById(rootView, id);
      if (btnNormalDd == null) {
        break missingId;
      }

      id = R.id.card_field_xmtr_mac;
      LinearLayout cardFieldXmtrMac = ViewBindings.findChildViewById(rootView, id);
      if (cardFieldXmtrMac == null) {
        break missingId;
      }

      // This root cast sits between the third and fourth lookups. A missing btn_advanced_dd,
      // btn_normal_dd or card_field_xmtr_mac is reported before a wrong root type throws
      // ClassCastException. A wrong root type, in turn, throws before any later missing view is
      // checked.
      MaterialCardView cardView2 = (MaterialCardView) rootView;

      id = R.id.image_xmtr;
      ImageView imageXmtr = ViewBindings.findChildViewById(rootView, id);
      if (imageXmtr == null) {
        break missingId;
      }

      id = R.id.text_xmtr_addr;
      TextView textXmtrAddr = ViewBindings.findChildViewById(rootView, id);
      if (textXmtrAddr == null) {
        break missingId;
      }

      id = R.id.text_xmtr_brand;
      TextView textXmtrBrand = ViewBindings.findChildViewById(rootView, id);
      if (textXmtrBrand == null) {
        break missingId;
      }

      id = R.id.text_xmtr_dd;
      TextView textXmtrDd = ViewBindings.findChildViewById(rootView, id);
      if (textXmtrDd == null) {
        break missingId;
      }

      id = R.id.text_xmtr_mac;
      TextView textXmtrMac = ViewBindings.findChildViewById(rootView, id);
      if (textXmtrMac == null) {
        break missingId;
      }

      id = R.id.text_xmtr_model;
      TextView textXmtrModel = ViewBindings.findChildViewById(rootView, id);
      if (textXmtrModel == null) {
        break missingId;
      }

      id = R.id.text_xmtr_tag;
      TextView textXmtrTag = ViewBindings.findChildViewById(rootView, id);
      if (textXmtrTag == null) {
        break missingId;
      }

      // This cast of rootView repeats the one already made for cardView2, so it cannot fail once
      // execution gets here.
      return new XmtrCardBinding((MaterialCardView) rootView, btnAdvancedDd, btnNormalDd,
          cardFieldXmtrMac, cardView2, imageXmtr, textXmtrAddr, textXmtrBrand, textXmtrDd,
          textXmtrMac, textXmtrModel, textXmtrTag);
    }
    // id holds the value assigned just before the failed lookup. If text_xmtr_dd is absent, that
    // id is named even when text_xmtr_mac, which is checked later, is also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
