/*
 * Wraps the preference_widget_material_switch layout, whose root is a MaterialSwitch, and exposes
 * that one switch under two names, getRoot and switchWidget. No child lookups occur, so bind can
 * fail only on a null or wrongly typed view.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.quamevan.hhc.R;

public final class PreferenceWidgetMaterialSwitchBinding implements ViewBinding {
  @NonNull
  private final MaterialSwitch rootView;

  /**
   * Same instance as rootView, not a separate child.
   */
  @NonNull
  public final MaterialSwitch switchWidget;

  private PreferenceWidgetMaterialSwitchBinding(@NonNull MaterialSwitch rootView,
      @NonNull MaterialSwitch switchWidget) {
    this.rootView = rootView;
    this.switchWidget = switchWidget;
  }

  @Override
  @NonNull
  public MaterialSwitch getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetMaterialSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWidgetMaterialSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below rather than by the inflater, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.preference_widget_material_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetMaterialSwitchBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A view that is not a MaterialSwitch throws ClassCastException at this first cast.
    MaterialSwitch switchWidget = (MaterialSwitch) rootView;

    return new PreferenceWidgetMaterialSwitchBinding((MaterialSwitch) rootView, switchWidget);
  }
}
