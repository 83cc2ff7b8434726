/*
 * Binds the feedback detail screen. inflate builds activity_feedback_detail and passes its root to
 * bind, which finds five required views, casts the root to LinearLayout and wraps them in a new
 * instance. The fields expose a progress bar, a message container, a scroll view, and a reply
 * input with its send button. All of them are non-null once bind returns. bind throws at the first
 * missing view, so a layout that drops or renames one of these ids fails at bind time.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ActivityFeedbackDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar feedbackDetailProgress;

  @NonNull
  public final LinearLayout feedbackMessageContainer;

  @NonNull
  public final ScrollView feedbackMessageScroll;

  @NonNull
  public final EditText feedbackReplyInput;

  @NonNull
  public final MaterialButton feedbackReplySend;

  /**
   * Only bind calls this, and only after all five lookups succeed.
   */
  private ActivityFeedbackDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar feedbackDetailProgress,
      @NonNull LinearLayout feedbackMessageContainer,
      @NonNull ScrollView feedbackMessageScroll, @NonNull EditText feedbackReplyInput,
      @NonNull MaterialButton feedbackReplySend) {
    this.rootView = rootView;
    this.feedbackDetailProgress = feedbackDetailProgress;
    this.feedbackMessageContainer = feedbackMessageContainer;
    this.feedbackMessageScroll = feedbackMessageScroll;
    this.feedbackReplyInput = feedbackReplyInput;
    this.feedbackReplySend = feedbackReplySend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned view is the layout's own root, which bind
    // expects. Attaching happens separately.
    View root = inflater.inflate(R.layout.activity_feedback_detail, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackDetailBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.feedback_detail_progress;
      ProgressBar feedbackDetailProgress = ViewBindings.findChildViewById(rootView, id);
      if (feedbackDetailProgress == null) {
        break missingId;
      }

      id = R.id.feedback_message_container;
      // feedbackMessageContainer and the root are both LinearLayout, but findChildViewById only
      // searches below rootView. This id must therefore belong to a descendant, not to the root
      // itself.
      LinearLayout feedbackMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackMessageContainer == null) {
        break missingId;
      }

      id = R.id.feedback_message_scroll;
      ScrollView feedbackMessageScroll = ViewBindings.findChildViewById(rootView, id);
      if (feedbackMessageScroll == null) {
        break missingId;
      }

      id = R.id.feedback_reply_input;
      EditText feedbackReplyInput = ViewBindings.findChildViewById(rootView, id);
      if (feedbackReplyInput == null) {
        break missingId;
      }

      id = R.id.feedback_reply_send;
      MaterialButton feedbackReplySend = ViewBindings.findChildViewById(rootView, id);
      if (feedbackReplySend == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException unless the layout's top element is a
      // LinearLayout.
      return new ActivityFeedbackDetailBinding((LinearLayout) rootView, feedbackDetailProgress,
          feedbackMessageContainer, feedbackMessageScroll, feedbackReplyInput, feedbackReplySend);
    }
    // Example: without feedback_reply_send in the layout, the four earlier lookups pass, and the
    // message names id/feedback_reply_send.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
