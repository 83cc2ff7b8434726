/*
 * Binds R.layout.item_feedback_message: a LinearLayout root with a bubble TextView, a meta
 * TextView and an inner LinearLayout row. bind looks up the two TextViews and the row by id and
 * takes feedbackMsgRoot from the root itself. If a child is missing, it throws naming the first
 * one. inflate produces the view tree and hands its root to bind.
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

import com.quamevan.hhc.R;

public final class ItemFeedbackMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView feedbackMsgBubble;

  @NonNull
  public final TextView feedbackMsgMeta;

  /**
   * Refers to the same object as rootView; bind fills it from the root rather than by lookup.
   */
  @NonNull
  public final LinearLayout feedbackMsgRoot;

  @NonNull
  public final LinearLayout feedbackMsgRow;

  private ItemFeedbackMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView feedbackMsgBubble, @NonNull TextView feedbackMsgMeta,
      @NonNull LinearLayout feedbackMsgRoot, @NonNull LinearLayout feedbackMsgRow) {
    this.rootView = rootView;
    this.feedbackMsgBubble = feedbackMsgBubble;
    this.feedbackMsgMeta = feedbackMsgMeta;
    this.feedbackMsgRoot = feedbackMsgRoot;
    this.feedbackMsgRow = feedbackMsgRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFeedbackMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFeedbackMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind receives this root; attachment follows only when requested and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_feedback_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFeedbackMessageBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // id is set ahead of each lookup so the error names the missing view; the bubble is checked
      // first, then meta, then row.
      id = R.id.feedback_msg_bubble;
      TextView feedbackMsgBubble = ViewBindings.findChildViewById(rootView, id);
      if (feedbackMsgBubble == null) {
        break missingId;
      }

      id = R.id.feedback_msg_meta;
      TextView feedbackMsgMeta = ViewBindings.findChildViewById(rootView, id);
      if (feedbackMsgMeta == null) {
        break missingId;
      }

      // Taken from the root between the meta and row lookups. A root that is not a LinearLayout
      // therefore throws ClassCastException here, even when feedback_msg_row is also missing.
      LinearLayout feedbackMsgRoot = (LinearLayout) rootView;

      id = R.id.feedback_msg_row;
      LinearLayout feedbackMsgRow = ViewBindings.findChildViewById(rootView, id);
      if (feedbackMsgRow == null) {
        break missingId;
      }

      return new ItemFeedbackMessageBinding((LinearLayout) rootView, feedbackMsgBubble,
          feedbackMsgMeta, feedbackMsgRoot, feedbackMsgRow);
    }
    // Example: with feedback_msg_meta absent, the break comes right after the bubble lookup and
    // the message names feedback_msg_meta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
