/*
 * Binds R.layout.item_nlu_card: a MaterialCardView root holding four TextViews for buttonNluMenu
 * and the path, title and value texts. inflate inflates the layout and passes its root to bind.
 * bind finds the four children by id in a fixed order and builds the binding, or throws naming the
 * first id it could not find.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class ItemNluCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as TextView; bind casts the found view to TextView, so the view under button_nlu_menu
   * must be a TextView or a subclass of it.
   */
  @NonNull
  public final TextView buttonNluMenu;

  @NonNull
  public final TextView textNluCardPath;

  @NonNull
  public final TextView textNluCardTitle;

  @NonNull
  public final TextView textNluCardValue;

  private ItemNluCardBinding(@NonNull MaterialCardView rootView, @NonNull TextView buttonNluMenu,
      @NonNull TextView textNluCardPath, @NonNull TextView textNluCardTitle,
      @NonNull TextView textNluCardValue) {
    this.rootView = rootView;
    this.buttonNluMenu = buttonNluMenu;
    this.textNluCardPath = textNluCardPath;
    this.textNluCardTitle = textNluCardTitle;
    this.textNluCardValue = textNluCardValue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNluCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach, so the caller must place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNluCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here, so the inflater returns the card itself for bind.
    View root = inflater.inflate(R.layout.item_nlu_card, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNluCardBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // id is updated before each lookup, so the missing-view error names the one that failed.
      id = R.id.button_nlu_menu;
      TextView buttonNluMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonNluMenu == null) {
        break missingId;
      }

      id = R.id.text_nlu_card_path;
      TextView textNluCardPath = ViewBindings.findChildViewById(rootView, id);
      if (textNluCardPath == null) {
        break missingId;
      }

      id = R.id.text_nlu_card_title;
      TextView textNluCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (textNluCardTitle == null) {
        break missingId;
      }

      id = R.id.text_nlu_card_value;
      TextView textNluCardValue = ViewBindings.findChildViewById(rootView, id);
      if (textNluCardValue == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a MaterialCardView.
      return new ItemNluCardBinding((MaterialCardView) rootView, buttonNluMenu, textNluCardPath,
          textNluCardTitle, textNluCardValue);
    }
    // Example: if text_nlu_card_title is missing, the first two lookups pass and the message names
    // text_nlu_card_title; text_nlu_card_value is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
