/*
 * Binds the activity_device_log layout: a LinearLayout root with a TextView text_device_log and a
 * ScrollView text_device_log_scroll somewhere below it. inflate produces the tree and bind
 * resolves both ids. An instance is built only when both ids are found, so neither field of a
 * returned binding is null.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class ActivityDeviceLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textDeviceLog;

  @NonNull
  public final ScrollView textDeviceLogScroll;

  /**
   * Private; bind is the sole caller, after both lookups succeed.
   */
  private ActivityDeviceLogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textDeviceLog, @NonNull ScrollView textDeviceLogScroll) {
    this.rootView = rootView;
    this.textDeviceLog = textDeviceLog;
    this.textDeviceLogScroll = textDeviceLogScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the root comes back rather than the parent. attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_device_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceLogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported in the exception.
    int id;
    missingId: {
      id = R.id.text_device_log;
      // Lookups search every level beneath the root, so the TextView is found whether or not it
      // sits inside the ScrollView.
      TextView textDeviceLog = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceLog == null) {
        break missingId;
      }

      id = R.id.text_device_log_scroll;
      ScrollView textDeviceLogScroll = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceLogScroll == null) {
        break missingId;
      }

      return new ActivityDeviceLogBinding((LinearLayout) rootView, textDeviceLog,
          textDeviceLogScroll);
    }
    // The text view is checked first, so when both are missing the message names text_device_log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
