/*
 * Binds the feedback list screen. inflate builds activity_feedback_list, and bind finds four
 * required views under the FrameLayout root and returns them as public final fields. The fields
 * cover an empty-state layout, a list container, a progress bar and a scroll view. Which of them
 * is visible at a time is left to the caller. Any missing id aborts bind with a
 * NullPointerException naming it.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class ActivityFeedbackListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout feedbackEmpty;

  @NonNull
  public final LinearLayout feedbackListContainer;

  @NonNull
  public final ProgressBar feedbackProgress;

  @NonNull
  public final ScrollView feedbackScroll;

  /**
   * Private, so instances exist only through bind, and every field is therefore non-null.
   */
  private ActivityFeedbackListBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout feedbackEmpty, @NonNull LinearLayout feedbackListContainer,
      @NonNull ProgressBar feedbackProgress, @NonNull ScrollView feedbackScroll) {
    this.rootView = rootView;
    this.feedbackEmpty = feedbackEmpty;
    this.feedbackListContainer = feedbackListContainer;
    this.feedbackProgress = feedbackProgress;
    this.feedbackScroll = feedbackScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the layout's own root, while parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.activity_feedback_list, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackListBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.feedback_empty;
      // Lookups run in this fixed order, so when several ids are missing only the earliest one is
      // reported, for example feedback_empty.
      LinearLayout feedbackEmpty = ViewBindings.findChildViewById(rootView, id);
      if (feedbackEmpty == null) {
        break missingId;
      }

      id = R.id.feedback_list_container;
      LinearLayout feedbackListContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackListContainer == null) {
        break missingId;
      }

      id = R.id.feedback_progress;
      ProgressBar feedbackProgress = ViewBindings.findChildViewById(rootView, id);
      if (feedbackProgress == null) {
        break missingId;
      }

      id = R.id.feedback_scroll;
      ScrollView feedbackScroll = ViewBindings.findChildViewById(rootView, id);
      if (feedbackScroll == null) {
        break missingId;
      }

      // This cast succeeds only if the layout's top element is a FrameLayout.
      return new ActivityFeedbackListBinding((FrameLayout) rootView, feedbackEmpty,
          feedbackListContainer, feedbackProgress, feedbackScroll);
    }
    // getResourceName turns the failed id into its package:id/name form. For example, the message
    // ends in id/feedback_scroll when only the scroll view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
