/*
 * Binds the scan_group layout to final typed fields: a MaterialCardView root holding a collapse
 * ImageView, a title TextView and two LinearLayouts. inflate creates the tree and hands it to
 * bind, which checks the four children in order and throws naming the first id it could not find.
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

import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class ScanGroupBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as rootView, because bind casts the root itself into this field
   * instead of looking it up.
   */
  @NonNull
  public final MaterialCardView cardView2;

  @NonNull
  public final ImageView collapse;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final LinearLayout layoutGroupItems;

  @NonNull
  public final LinearLayout layoutGroupTitle;

  private ScanGroupBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardView2, @NonNull ImageView collapse,
      @NonNull TextView groupTitle, @NonNull LinearLayout layoutGroupItems,
      @NonNull LinearLayout layoutGroupTitle) {
    this.rootView = rootView;
    this.cardView2 = cardView2;
    this.collapse = collapse;
    this.groupTitle = groupTitle;
    this.layoutGroupItems = layoutGroupItems;
    this.layoutGroupTitle = layoutGroupTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when a parent is given. Attaching, when requested, happens in the
    // next step, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.scan_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanGroupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // The root is cast before any child lookup. A root that is not a MaterialCardView therefore
      // throws ClassCastException before any missing-view check runs.
      MaterialCardView cardView2 = (MaterialCardView) rootView;

      id = R.id.collapse;
      ImageView collapse = ViewBindings.findChildViewById(rootView, id);
      if (collapse == null) {
        break missingId;
      }

      id = R.id.group_title;
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupTitle == null) {
        break missingId;
      }

      id = R.id.layout_group_items;
      LinearLayout layoutGroupItems = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupItems == null) {
        break missingId;
      }

      id = R.id.layout_group_title;
      LinearLayout layoutGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupTitle == null) {
        break missingId;
      }

      return new ScanGroupBinding((MaterialCardView) rootView, cardView2, collapse, groupTitle,
          layoutGroupItems, layoutGroupTitle);
    }
    // Reached only through a break, and id names the view that failed. For example, it names
    // group_title when collapse was found but group_title was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
