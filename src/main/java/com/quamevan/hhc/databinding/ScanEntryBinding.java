/*
 * Binds the scan_entry layout, whose root is a LinearLayout, to typed references for its two
 * ImageViews, seven TextViews and one divider View. Both inflate overloads build the view tree and
 * pass its root to bind. bind looks up each child by id in a fixed order, then either builds the
 * holder or throws naming the first id it could not find. Every reference is final, so a holder
 * always points into the same single tree under rootView.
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

import com.quamevan.hhc.R;

/**
 * Instances come only from inflate or bind because the constructor is private, and each one covers
 * exactly one view tree.
 */
public final class ScanEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconLeft;

  @NonNull
  public final ImageView iconSig;

  @NonNull
  public final TextView textDeviceGo;

  @NonNull
  public final TextView textDevicePv;

  @NonNull
  public final TextView textDeviceRssi;

  @NonNull
  public final TextView textDeviceSv;

  @NonNull
  public final TextView textDeviceTitle;

  @NonNull
  public final TextView textUpdateTime;

  @NonNull
  public final TextView textUpgradeTip;

  @NonNull
  public final View viewDeviceDivider;

  /**
   * Receives views that bind has already found to be non-null, and does no checks of its own.
   */
  private ScanEntryBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconLeft,
      @NonNull ImageView iconSig, @NonNull TextView textDeviceGo, @NonNull TextView textDevicePv,
      @NonNull TextView textDeviceRssi, @NonNull TextView textDeviceSv,
      @NonNull TextView textDeviceTitle, @NonNull TextView textUpdateTime,
      @NonNull TextView textUpgradeTip, @NonNull View viewDeviceDivider) {
    this.rootView = rootView;
    this.iconLeft = iconLeft;
    this.iconSig = iconSig;
    this.textDeviceGo = textDeviceGo;
    this.textDevicePv = textDevicePv;
    this.textDeviceRssi = textDeviceRssi;
    this.textDeviceSv = textDeviceSv;
    this.textDeviceTitle = textDeviceTitle;
    this.textUpdateTime = textUpdateTime;
    this.textUpgradeTip = textUpgradeTip;
    this.viewDeviceDivider = viewDeviceDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it goes to the inflater with attach set to false. Layout parameters
    // can then be built from it, while adding the view is left to the explicit step below.
    View root = inflater.inflate(R.layout.scan_entry, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so that case needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanEntryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labeled block. Execution only passes the end of the
    // block on failure, because success returns from inside it.
    missingId: {
      id = R.id.icon_left;
      ImageView iconLeft = ViewBindings.findChildViewById(rootView, id);
      if (iconLeft == null) {
        break missingId;
      }

      id = R.id.icon_sig;
      ImageView iconSig = ViewBindings.findChildViewById(rootView, id);
      if (iconSig == null) {
        break missingId;
      }

      id = R.id.text_device_go;
      TextView textDeviceGo = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceGo == null) {
        break missingId;
      }

      id = R.id.text_device_pv;
      TextView textDevicePv = ViewBindings.findChildViewById(rootView, id);
      if (textDevicePv == null) {
        break missingId;
      }

      id = R.id.text_device_rssi;
      TextView textDeviceRssi = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceRssi == null) {
        break missingId;
      }

      id = R.id.text_device_sv;
      TextView textDeviceSv = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceSv == null) {
        break missingId;
      }

      id = R.id.text_device_title;
      TextView textDeviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceTitle == null) {
        break missingId;
      }

      id = R.id.text_update_time;
      TextView textUpdateTime = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateTime == null) {
        break missingId;
      }

      id = R.id.text_upgrade_tip;
      TextView textUpgradeTip = ViewBindings.findChildViewById(rootView, id);
      if (textUpgradeTip == null) {
        break missingId;
      }

      id = R.id.view_device_divider;
      View viewDeviceDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDeviceDivider == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after all ten lookups succeed. A root of another type
      // with every child present therefore fails with ClassCastException, not with the
      // missing-view error.
      return new ScanEntryBinding((LinearLayout) rootView, iconLeft, iconSig, textDeviceGo,
          textDevicePv, textDeviceRssi, textDeviceSv, textDeviceTitle, textUpdateTime,
          textUpgradeTip, viewDeviceDivider);
    }
    // id still holds the value set just before the failed lookup. If icon_sig and
    // text_device_title were both absent, icon_sig is reported, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
