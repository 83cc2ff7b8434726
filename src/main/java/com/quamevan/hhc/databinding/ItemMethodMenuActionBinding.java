/*
 * Wraps R.layout.item_method_menu_action, whose whole layout is one MaterialButton. There are no
 * child views to look up, so bind only checks for null and casts the root.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ItemMethodMenuActionBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private ItemMethodMenuActionBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMethodMenuActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMethodMenuActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind gets the button itself; it is added to the parent only when
    // requested.
    View root = inflater.inflate(R.layout.item_method_menu_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMethodMenuActionBinding bind(@NonNull View rootView) {
    // A null view throws NullPointerException with the message rootView; this is the only failure
    // besides the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a MaterialButton.
    return new ItemMethodMenuActionBinding((MaterialButton) rootView);
  }
}
