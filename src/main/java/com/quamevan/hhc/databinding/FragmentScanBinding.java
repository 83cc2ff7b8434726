/*
 * Holds typed references to the scan screen's views: a ScrollView root, three MaterialCardViews, a
 * LinearLayout, a SpinKitView progress indicator and two TextViews. Callers either call inflate,
 * which inflates R.layout.fragment_scan and passes the root to bind, or call bind directly on a
 * view tree that already exists. bind looks up each child by id in a fixed order. It then builds
 * the binding or throws on the first id it cannot find, so a constructed instance never holds a
 * null field. All fields are final, so the references stay fixed for the object's lifetime.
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

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class FragmentScanBinding implements ViewBinding {
  /**
   * The layout's top view, reachable only through getRoot. bind casts it to ScrollView, so a
   * layout with any other root type fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardViewDemoMenu;

  @NonNull
  public final MaterialCardView cardViewOfflineMenu;

  @NonNull
  public final MaterialCardView cardViewVirtualDevice;

  @NonNull
  public final LinearLayout layoutDeviceGroups;

  @NonNull
  public final SpinKitView scanProgressBar;

  @NonNull
  public final TextView textDeviceCount;

  @NonNull
  public final TextView textScanLog;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private FragmentScanBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardViewDemoMenu, @NonNull MaterialCardView cardViewOfflineMenu,
      @NonNull MaterialCardView cardViewVirtualDevice, @NonNull LinearLayout layoutDeviceGroups,
      @NonNull SpinKitView scanProgressBar, @NonNull TextView textDeviceCount,
      @NonNull TextView textScanLog) {
    this.rootView = rootView;
    this.cardViewDemoMenu = cardViewDemoMenu;
    this.cardViewOfflineMenu = cardViewOfflineMenu;
    this.cardViewVirtualDevice = cardViewVirtualDevice;
    this.layoutDeviceGroups = layoutDeviceGroups;
    this.scanProgressBar = scanProgressBar;
    this.textDeviceCount = textDeviceCount;
    this.textScanLog = textScanLog;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached;
    // the caller must add it to a view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches separately below. The inflater then returns the new root
    // rather than the parent, and a given parent still supplies layout params during inflation.
    View root = inflater.inflate(R.layout.fragment_scan, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; a null parent with attachToParent true throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScanBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // id is set before each lookup, so at a break it still names the view that was missing.
      // Because the lookups run in this order, only the first of several missing views is
      // reported.
      id = R.id.card_view_demo_menu;
      // findChildViewById searches the views below rootView and returns null when none has the id.
      // Its generic result is cast to the variable's type on assignment, so a view of another
      // class under this id throws ClassCastException.
      MaterialCardView cardViewDemoMenu = ViewBindings.findChildViewById(rootView, id);
      if (cardViewDemoMenu == null) {
        break missingId;
      }

      id = R.id.card_view_offline_menu;
      MaterialCardView cardViewOfflineMenu = ViewBindings.findChildViewById(rootView, id);
      if (cardViewOfflineMenu == null) {
        break missingId;
      }

      id = R.id.card_view_virtual_device;
      MaterialCardView cardViewVirtualDevice = ViewBindings.findChildViewById(rootView, id);
      if (cardViewVirtualDevice == null) {
        break missingId;
      }

      id = R.id.layout_device_groups;
      LinearLayout layoutDeviceGroups = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceGroups == null) {
        break missingId;
      }

      id = R.id.scan_progress_bar;
      SpinKitView scanProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (scanProgressBar == null) {
        break missingId;
      }

      id = R.id.text_device_count;
      TextView textDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceCount == null) {
        break missingId;
      }

      id = R.id.textScanLog;
      TextView textScanLog = ViewBindings.findChildViewById(rootView, id);
      if (textScanLog == null) {
        break missingId;
      }

      // All seven lookups succeeded by this point; only the root still needs a cast.
      return new FragmentScanBinding((ScrollView) rootView, cardViewDemoMenu, cardViewOfflineMenu,
          cardViewVirtualDevice, layoutDeviceGroups, scanProgressBar, textDeviceCount, textScanLog);
    }
    // Example: if card_view_offline_menu is absent, the block breaks with id set to
    // R.id.card_view_offline_menu. The message then ends with that id's full resource name in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
