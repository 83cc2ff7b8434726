/*
 * Binds R.layout.item_feedback_card, whose root is a MaterialCardView holding three TextViews
 * (status, summary, time) and a LinearLayout row. bind finds the four children by id in a fixed
 * order and throws naming the first one missing. The card itself is not looked up but taken from
 * the root. inflate creates the layout and passes the root to bind.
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

public final class ItemFeedbackCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The same object as rootView: bind assigns the cast root here, so getRoot and this field both
   * refer to the card.
   */
  @NonNull
  public final MaterialCardView feedbackCard;

  @NonNull
  public final TextView feedbackStatus;

  @NonNull
  public final TextView feedbackSummary;

  @NonNull
  public final TextView feedbackTime;

  @NonNull
  public final LinearLayout feedbackUnreadRow;

  private ItemFeedbackCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView feedbackCard, @NonNull TextView feedbackStatus,
      @NonNull TextView feedbackSummary, @NonNull TextView feedbackTime,
      @NonNull LinearLayout feedbackUnreadRow) {
    this.rootView = rootView;
    this.feedbackCard = feedbackCard;
    this.feedbackStatus = feedbackStatus;
    this.feedbackSummary = feedbackSummary;
    this.feedbackTime = feedbackTime;
    this.feedbackUnreadRow = feedbackUnreadRow;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedbackCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeedbackCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the new root as the returned view for bind; attachment follows only on
    // request.
    View root = inflater.inflate(R.layout.item_feedback_card, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeedbackCardBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // This is a cast, not a lookup, so it can never trigger the missing-view error. A root that
      // is not a MaterialCardView throws ClassCastException here instead, before any child is
      // checked.
      MaterialCardView feedbackCard = (MaterialCardView) rootView;

      // id tracks the current lookup, so a break leaves the missing view's id for the message.
      id = R.id.feedback_status;
      TextView feedbackStatus = ViewBindings.findChildViewById(rootView, id);
      if (feedbackStatus == null) {
        break missingId;
      }

      id = R.id.feedback_summary;
      TextView feedbackSummary = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSummary == null) {
        break missingId;
      }

      id = R.id.feedback_time;
      TextView feedbackTime = ViewBindings.findChildViewById(rootView, id);
      if (feedbackTime == null) {
        break missingId;
      }

      id = R.id.feedback_unread_row;
      LinearLayout feedbackUnreadRow = ViewBindings.findChildViewById(rootView, id);
      if (feedbackUnreadRow == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as feedbackCard.
      return new ItemFeedbackCardBinding((MaterialCardView) rootView, feedbackCard, feedbackStatus,
          feedbackSummary, feedbackTime, feedbackUnreadRow);
    }
    // Example: if feedback_time is absent, the status and summary lookups pass and the break
    // leaves id at R.id.feedback_time. Its full resource name is then appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
