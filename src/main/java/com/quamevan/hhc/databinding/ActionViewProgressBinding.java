/*
 * Binds the action_view_progress layout, a FrameLayout root with a CircularProgressIndicator, a
 * TextView and an ImageView below it. The root is exposed twice, through getRoot() and through
 * ddActionSlot. The three children are looked up by id in bind and must all be present. inflate
 * creates the tree and defers to bind for the lookups.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quamevan.hhc.R;

public final class ActionViewProgressBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView: bind casts the root rather than searching for a child, so this view
   * can never be the missing one.
   */
  @NonNull
  public final FrameLayout ddActionSlot;

  @NonNull
  public final CircularProgressIndicator ddProgressRing;

  @NonNull
  public final TextView ddProgressText;

  @NonNull
  public final ImageView ddReloadIcon;

  private ActionViewProgressBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout ddActionSlot, @NonNull CircularProgressIndicator ddProgressRing,
      @NonNull TextView ddProgressText, @NonNull ImageView ddReloadIcon) {
    this.rootView = rootView;
    this.ddActionSlot = ddActionSlot;
    this.ddProgressRing = ddProgressRing;
    this.ddProgressText = ddProgressText;
    this.ddReloadIcon = ddReloadIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionViewProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionViewProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.action_view_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionViewProgressBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported in the exception.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type throws ClassCastException
      // immediately, not the missing-view exception.
      FrameLayout ddActionSlot = (FrameLayout) rootView;

      // Lookup order decides the reported id: ring, then text, then reload icon. If only the text
      // and the icon are absent, the message names dd_progress_text.
      id = R.id.dd_progress_ring;
      CircularProgressIndicator ddProgressRing = ViewBindings.findChildViewById(rootView, id);
      if (ddProgressRing == null) {
        break missingId;
      }

      id = R.id.dd_progress_text;
      TextView ddProgressText = ViewBindings.findChildViewById(rootView, id);
      if (ddProgressText == null) {
        break missingId;
      }

      id = R.id.dd_reload_icon;
      ImageView ddReloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (ddReloadIcon == null) {
        break missingId;
      }

      return new ActionViewProgressBinding((FrameLayout) rootView, ddActionSlot, ddProgressRing,
          ddProgressText, ddReloadIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
