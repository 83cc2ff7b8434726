/*
 * Binds the fragment_method_menu layout to typed references: a MaterialToolbar, a ListView, a
 * TextView, a HorizontalScrollView and two LinearLayouts, all under a LinearLayout root. inflate
 * creates the tree and then passes its root to bind. bind looks up the six ids in alphabetical
 * order and throws on the first one that is absent. A returned binding therefore holds six
 * non-null views, and its public final fields let callers reach each of them without repeating the
 * lookups.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.quamevan.hhc.R;

public final class FragmentMethodMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout barMethodPath;

  @NonNull
  public final LinearLayout layoutMethodPath;

  @NonNull
  public final ListView listMethodMenu;

  @NonNull
  public final HorizontalScrollView scrollMethodPath;

  @NonNull
  public final TextView textMethodEmpty;

  @NonNull
  public final MaterialToolbar toolbarMethodMenu;

  /**
   * barMethodPath and layoutMethodPath share the LinearLayout type. Swapping them here or in bind
   * would compile and silently exchange the two fields.
   */
  private FragmentMethodMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout barMethodPath, @NonNull LinearLayout layoutMethodPath,
      @NonNull ListView listMethodMenu, @NonNull HorizontalScrollView scrollMethodPath,
      @NonNull TextView textMethodEmpty, @NonNull MaterialToolbar toolbarMethodMenu) {
    this.rootView = rootView;
    this.barMethodPath = barMethodPath;
    this.layoutMethodPath = layoutMethodPath;
    this.listMethodMenu = listMethodMenu;
    this.scrollMethodPath = scrollMethodPath;
    this.textMethodEmpty = textMethodEmpty;
    this.toolbarMethodMenu = toolbarMethodMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMethodMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with no attaching, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMethodMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view equal to this layout's root. The
    // parent contributes only layout params.
    View root = inflater.inflate(R.layout.fragment_method_menu, parent, false);
    // A null parent together with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMethodMenuBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its view id in id for the error message below.
    int id;
    // Each step records its id before the lookup, so a failure leaves the right id for the
    // message. If list_method_menu and toolbar_method_menu are both missing, list_method_menu is
    // reported.
    missingId: {
      id = R.id.bar_method_path;
      LinearLayout barMethodPath = ViewBindings.findChildViewById(rootView, id);
      if (barMethodPath == null) {
        break missingId;
      }

      id = R.id.layout_method_path;
      LinearLayout layoutMethodPath = ViewBindings.findChildViewById(rootView, id);
      if (layoutMethodPath == null) {
        break missingId;
      }

      id = R.id.list_method_menu;
      ListView listMethodMenu = ViewBindings.findChildViewById(rootView, id);
      if (listMethodMenu == null) {
        break missingId;
      }

      id = R.id.scroll_method_path;
      // This lookup needs a HorizontalScrollView. A view of any other class under
      // scroll_method_path fails the assignment with ClassCastException.
      HorizontalScrollView scrollMethodPath = ViewBindings.findChildViewById(rootView, id);
      if (scrollMethodPath == null) {
        break missingId;
      }

      id = R.id.text_method_empty;
      TextView textMethodEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textMethodEmpty == null) {
        break missingId;
      }

      id = R.id.toolbar_method_menu;
      // The Material toolbar class is required here. A plain androidx Toolbar under this id would
      // fail the assignment.
      MaterialToolbar toolbarMethodMenu = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMethodMenu == null) {
        break missingId;
      }

      // The root must be a LinearLayout for the cast to succeed.
      return new FragmentMethodMenuBinding((LinearLayout) rootView, barMethodPath,
          layoutMethodPath, listMethodMenu, scrollMethodPath, textMethodEmpty, toolbarMethodMenu);
    }
    // The thrown message has the form "Missing required view with ID:
    // com.quamevan.hhc:id/text_method_empty" when text_method_empty is the first view missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
