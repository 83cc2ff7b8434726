/*
 * Wraps the views of the activity_nfc_config layout so callers reach them as typed final fields
 * instead of repeated lookups. Both inflate overloads end in bind, and a caller holding an already
 * inflated root can call bind directly. bind resolves each required child by id and builds the
 * binding only when all are present. Otherwise it throws, naming the first id it could not find.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.quamevan.hhc.R;

public final class ActivityNfcConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nfcBottomContainer;

  @NonNull
  public final ListView nfcList;

  /**
   * Not found by id: bind assigns it the root view itself, so it is the outer LinearLayout and the
   * same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout nfcMain;

  @NonNull
  public final MaterialButton nfcModeRead;

  @NonNull
  public final MaterialButton nfcModeWrite;

  @NonNull
  public final MaterialButtonToggleGroup nfcRwModeGroup;

  private ActivityNfcConfigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nfcBottomContainer, @NonNull ListView nfcList,
      @NonNull LinearLayout nfcMain, @NonNull MaterialButton nfcModeRead,
      @NonNull MaterialButton nfcModeWrite, @NonNull MaterialButtonToggleGroup nfcRwModeGroup) {
    this.rootView = rootView;
    this.nfcBottomContainer = nfcBottomContainer;
    this.nfcList = nfcList;
    this.nfcMain = nfcMain;
    this.nfcModeRead = nfcModeRead;
    this.nfcModeWrite = nfcModeWrite;
    this.nfcRwModeGroup = nfcRwModeGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNfcConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNfcConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so attaching is done below by hand while the
    // parent still supplies layout params. A true attachToParent therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_nfc_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNfcConfigBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.nfc_bottomContainer;
      LinearLayout nfcBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (nfcBottomContainer == null) {
        break missingId;
      }

      id = R.id.nfc_list;
      ListView nfcList = ViewBindings.findChildViewById(rootView, id);
      if (nfcList == null) {
        break missingId;
      }

      // Taken from the root by a cast, not a lookup. A root that is not a LinearLayout fails here
      // with ClassCastException before the remaining ids are checked.
      LinearLayout nfcMain = (LinearLayout) rootView;

      id = R.id.nfc_modeRead;
      MaterialButton nfcModeRead = ViewBindings.findChildViewById(rootView, id);
      if (nfcModeRead == null) {
        break missingId;
      }

      id = R.id.nfc_modeWrite;
      MaterialButton nfcModeWrite = ViewBindings.findChildViewById(rootView, id);
      if (nfcModeWrite == null) {
        break missingId;
      }

      id = R.id.nfc_rwModeGroup;
      MaterialButtonToggleGroup nfcRwModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (nfcRwModeGroup == null) {
        break missingId;
      }

      return new ActivityNfcConfigBinding((LinearLayout) rootView, nfcBottomContainer, nfcList,
          nfcMain, nfcModeRead, nfcModeWrite, nfcRwModeGroup);
    }
    // Reached only through a break, so id holds the first missing view in lookup order. If both
    // nfc_list and nfc_modeWrite are absent, the message names nfc_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
