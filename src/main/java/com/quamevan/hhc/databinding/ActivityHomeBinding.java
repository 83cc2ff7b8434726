/*
 * Binds the home screen layout. inflate builds activity_home, and bind finds seven required views
 * below the ConstraintLayout root. These are a fragment container, a bottom navigation view, a web
 * view with its progress bar, and a card with text and a close button. bind walks the ids in a
 * fixed order and either returns an instance with all seven fields set or throws, naming the first
 * id it could not find. Nothing here wires the views together; the public final fields let the
 * owner attach listeners and content itself.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.quamevan.hhc.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView feedbackReplyBubble;

  @NonNull
  public final ImageButton feedbackReplyBubbleClose;

  @NonNull
  public final TextView feedbackReplyBubbleText;

  /**
   * Holds only a reference to the FragmentContainerView; this class places no fragment in it.
   */
  @NonNull
  public final FragmentContainerView navHostFragmentActivityMain;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final ProgressBar toolsProgress;

  @NonNull
  public final WebView toolsWebView;

  /**
   * Private; bind is the only caller, and it passes every view already checked for null.
   */
  private ActivityHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView feedbackReplyBubble,
      @NonNull ImageButton feedbackReplyBubbleClose,
      @NonNull TextView feedbackReplyBubbleText,
      @NonNull FragmentContainerView navHostFragmentActivityMain,
      @NonNull BottomNavigationView navView, @NonNull ProgressBar toolsProgress,
      @NonNull WebView toolsWebView) {
    this.rootView = rootView;
    this.feedbackReplyBubble = feedbackReplyBubble;
    this.feedbackReplyBubbleClose = feedbackReplyBubbleClose;
    this.feedbackReplyBubbleText = feedbackReplyBubbleText;
    this.navHostFragmentActivityMain = navHostFragmentActivityMain;
    this.navView = navView;
    this.toolsProgress = toolsProgress;
    this.toolsWebView = toolsWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout's own root rather than the parent, which the
    // cast in bind depends on.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.feedback_reply_bubble;
      // feedbackReplyBubble is typed MaterialCardView, so a view of another class under this id
      // fails with ClassCastException at this assignment.
      MaterialCardView feedbackReplyBubble = ViewBindings.findChildViewById(rootView, id);
      if (feedbackReplyBubble == null) {
        break missingId;
      }

      id = R.id.feedback_reply_bubble_close;
      ImageButton feedbackReplyBubbleClose = ViewBindings.findChildViewById(rootView, id);
      if (feedbackReplyBubbleClose == null) {
        break missingId;
      }

      id = R.id.feedback_reply_bubble_text;
      TextView feedbackReplyBubbleText = ViewBindings.findChildViewById(rootView, id);
      if (feedbackReplyBubbleText == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment_activity_main;
      // The container is found by id like any other view. The search starts below rootView, so
      // this id on the root itself would not count.
      FragmentContainerView navHostFragmentActivityMain = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragmentActivityMain == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.tools_progress;
      ProgressBar toolsProgress = ViewBindings.findChildViewById(rootView, id);
      if (toolsProgress == null) {
        break missingId;
      }

      id = R.id.tools_web_view;
      // The WebView is the last lookup, so it is reported missing only when the other six are all
      // present.
      WebView toolsWebView = ViewBindings.findChildViewById(rootView, id);
      if (toolsWebView == null) {
        break missingId;
      }

      // The layout root must be a ConstraintLayout for this cast to succeed.
      return new ActivityHomeBinding((ConstraintLayout) rootView, feedbackReplyBubble,
          feedbackReplyBubbleClose, feedbackReplyBubbleText, navHostFragmentActivityMain, navView,
          toolsProgress, toolsWebView);
    }
    // Example: a layout lacking nav_view passes the four lookups before it and throws with a
    // message ending in id/nav_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
