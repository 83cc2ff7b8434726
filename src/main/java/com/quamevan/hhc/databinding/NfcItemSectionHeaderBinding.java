/*
 * Binds the nfc_item_section_header layout, a LinearLayout root holding two TextViews located by
 * ID. The inflate overloads build the tree and defer to bind. bind checks both children in order,
 * time first, and only then builds the object.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class NfcItemSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nfcSectionTime;

  @NonNull
  public final TextView nfcSectionTitle;

  private NfcItemSectionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView nfcSectionTime, @NonNull TextView nfcSectionTitle) {
    this.rootView = rootView;
    this.nfcSectionTime = nfcSectionTime;
    this.nfcSectionTitle = nfcSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater ignores the root's layout_ attributes, and the view stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NfcItemSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.nfc_item_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NfcItemSectionHeaderBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block.
    int id;
    // If both views are missing, the message names nfc_sectionTime, since the first failed lookup
    // breaks out before the second runs.
    missingId: {
      id = R.id.nfc_sectionTime;
      TextView nfcSectionTime = ViewBindings.findChildViewById(rootView, id);
      if (nfcSectionTime == null) {
        break missingId;
      }

      id = R.id.nfc_sectionTitle;
      TextView nfcSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (nfcSectionTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, but only after both children
      // were found.
      return new NfcItemSectionHeaderBinding((LinearLayout) rootView, nfcSectionTime,
          nfcSectionTitle);
    }
    // Builds a name like package:id/nfc_sectionTitle from the numeric id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
