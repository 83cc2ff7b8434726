/*
 * Wraps a tree inflated from dd_menu_item, whose root is a LinearLayout holding two ImageViews and
 * three TextViews. inflate creates the tree and then bind checks that image_menu_item,
 * image_var_trend, text_help, text_label and text_value can all be found. Only after every lookup
 * succeeds does bind call the private constructor. The public final fields then give direct access
 * to each view for as long as the binding is kept.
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

public final class DdMenuItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageMenuItem;

  @NonNull
  public final ImageView imageVarTrend;

  @NonNull
  public final TextView textHelp;

  @NonNull
  public final TextView textLabel;

  @NonNull
  public final TextView textValue;

  private DdMenuItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageMenuItem,
      @NonNull ImageView imageVarTrend, @NonNull TextView textHelp, @NonNull TextView textLabel,
      @NonNull TextView textValue) {
    this.rootView = rootView;
    this.imageMenuItem = imageMenuItem;
    this.imageVarTrend = imageVarTrend;
    this.textHelp = textHelp;
    this.textLabel = textLabel;
    this.textValue = textValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DdMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is detached and has no parent-derived layout params. The caller decides where and
    // how the root is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DdMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is not attached at this point, so inflate returns the LinearLayout root itself and
    // not the parent.
    View root = inflater.inflate(R.layout.dd_menu_item, parent, false);
    // Adding after inflation means parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DdMenuItemBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its view id in id for the error message below.
    int id;
    // Each failed lookup jumps past the constructor call with id still set to that view. If
    // text_help and text_value are both missing, the message names text_help, since it is checked
    // first.
    missingId: {
      id = R.id.image_menu_item;
      ImageView imageMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (imageMenuItem == null) {
        break missingId;
      }

      id = R.id.image_var_trend;
      ImageView imageVarTrend = ViewBindings.findChildViewById(rootView, id);
      if (imageVarTrend == null) {
        break missingId;
      }

      id = R.id.text_help;
      TextView textHelp = ViewBindings.findChildViewById(rootView, id);
      if (textHelp == null) {
        break missingId;
      }

      id = R.id.text_label;
      TextView textLabel = ViewBindings.findChildViewById(rootView, id);
      if (textLabel == null) {
        break missingId;
      }

      id = R.id.text_value;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new DdMenuItemBinding((LinearLayout) rootView, imageMenuItem, imageVarTrend, textHelp,
          textLabel, textValue);
    }
    // The message reads "Missing required view with ID: " followed by the resource name, such as
    // com.quamevan.hhc:id/text_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
