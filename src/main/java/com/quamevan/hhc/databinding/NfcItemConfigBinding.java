/*
 * Gives typed access to the nfc_item_config layout: a FrameLayout root with two TextViews and a
 * plain View, each found by ID below the root. The inflate overloads create the tree and pass it
 * to bind. bind resolves all three children before constructing the object and throws naming the
 * first absent ID.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class NfcItemConfigBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView nfcConfigLabel;

  @NonNull
  public final TextView nfcConfigValue;

  /**
   * Typed as plain View, so any widget class carrying this ID satisfies bind.
   */
  @NonNull
  public final View nfcEditHighlight;

  private NfcItemConfigBinding(@NonNull FrameLayout rootView, @NonNull TextView nfcConfigLabel,
      @NonNull TextView nfcConfigValue, @NonNull View nfcEditHighlight) {
    this.rootView = rootView;
    this.nfcConfigLabel = nfcConfigLabel;
    this.nfcConfigValue = nfcConfigValue;
    this.nfcEditHighlight = nfcEditHighlight;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NfcItemConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NfcItemConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not handed to the inflater; attaching happens through addView afterwards,
    // so a true flag with a null parent fails there.
    View root = inflater.inflate(R.layout.nfc_item_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NfcItemConfigBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block.
    int id;
    missingId: {
      id = R.id.nfc_configLabel;
      TextView nfcConfigLabel = ViewBindings.findChildViewById(rootView, id);
      if (nfcConfigLabel == null) {
        break missingId;
      }

      id = R.id.nfc_configValue;
      TextView nfcConfigValue = ViewBindings.findChildViewById(rootView, id);
      if (nfcConfigValue == null) {
        break missingId;
      }

      id = R.id.nfc_editHighlight;
      View nfcEditHighlight = ViewBindings.findChildViewById(rootView, id);
      if (nfcEditHighlight == null) {
        break missingId;
      }

      // The cast to FrameLayout runs only after all three lookups succeed, so a missing child is
      // reported before a wrongly typed root.
      return new NfcItemConfigBinding((FrameLayout) rootView, nfcConfigLabel, nfcConfigValue,
          nfcEditHighlight);
    }
    // Example: with nfc_configValue absent, id still holds the value assigned just before the
    // break, so the message names nfc_configValue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
