/*
 * Gives typed access to the views of the item_nlu_message layout, whose root is a LinearLayout
 * holding a card, a layout and three text views that are found by ID. Either inflate overload
 * builds the view tree and hands it to bind. Callers may also call bind directly on a view
 * inflated elsewhere. bind resolves every child once and throws if any is absent, so a constructed
 * binding always holds all its references and needs no further lookups.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class ItemNluMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nluMsgBubble;

  @NonNull
  public final MaterialCardView nluMsgCard;

  @NonNull
  public final LinearLayout nluMsgCards;

  /**
   * Same object as rootView: bind fills it by casting the root, not by an ID lookup, so the layout
   * needs no child with this ID.
   */
  @NonNull
  public final LinearLayout nluMsgRoot;

  @NonNull
  public final TextView nluMsgText;

  @NonNull
  public final TextView nluMsgTime;

  private ItemNluMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView nluMsgBubble,
      @NonNull MaterialCardView nluMsgCard, @NonNull LinearLayout nluMsgCards,
      @NonNull LinearLayout nluMsgRoot, @NonNull TextView nluMsgText, @NonNull TextView nluMsgTime) {
    this.rootView = rootView;
    this.nluMsgBubble = nluMsgBubble;
    this.nluMsgCard = nluMsgCard;
    this.nluMsgCards = nluMsgCards;
    this.nluMsgRoot = nluMsgRoot;
    this.nluMsgText = nluMsgText;
    this.nluMsgTime = nluMsgTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNluMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNluMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with false and attaches manually below, so the parent's layout params still apply.
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.item_nlu_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNluMessageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block.
    int id;
    // id is declared outside the labelled block so the code after it can report which lookup
    // failed. When two views are missing, the earlier one in this order is named, e.g.
    // nlu_msg_card before nlu_msg_text.
    missingId: {
      id = R.id.nlu_msg_bubble;
      TextView nluMsgBubble = ViewBindings.findChildViewById(rootView, id);
      if (nluMsgBubble == null) {
        break missingId;
      }

      id = R.id.nlu_msg_card;
      MaterialCardView nluMsgCard = ViewBindings.findChildViewById(rootView, id);
      if (nluMsgCard == null) {
        break missingId;
      }

      id = R.id.nlu_msg_cards;
      LinearLayout nluMsgCards = ViewBindings.findChildViewById(rootView, id);
      if (nluMsgCards == null) {
        break missingId;
      }

      // No lookup here; if the root is not a LinearLayout, this cast throws ClassCastException
      // before the remaining views are checked.
      LinearLayout nluMsgRoot = (LinearLayout) rootView;

      id = R.id.nlu_msg_text;
      TextView nluMsgText = ViewBindings.findChildViewById(rootView, id);
      if (nluMsgText == null) {
        break missingId;
      }

      id = R.id.nlu_msg_time;
      TextView nluMsgTime = ViewBindings.findChildViewById(rootView, id);
      if (nluMsgTime == null) {
        break missingId;
      }

      return new ItemNluMessageBinding((LinearLayout) rootView, nluMsgBubble, nluMsgCard, nluMsgCards,
          nluMsgRoot, nluMsgText, nluMsgTime);
    }
    // Reached only through a break; turns the numeric id into its resource name, in the form
    // package:id/entry, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
