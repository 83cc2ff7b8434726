/*
 * Binds the activity_purchase_web layout, whose root LinearLayout holds a progress bar and a
 * WebView. inflate feeds bind, which returns a binding only after finding both children and
 * otherwise throws with the missing id.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class ActivityPurchaseWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressWeb;

  /**
   * Only the reference is kept; settings, clients and page loading are left to the caller.
   */
  @NonNull
  public final WebView webView;

  private ActivityPurchaseWebBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressWeb, @NonNull WebView webView) {
    this.rootView = rootView;
    this.progressWeb = progressWeb;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaseWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced false so the inflater returns the layout root itself. Attaching happens
    // afterward only when requested, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_purchase_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaseWebBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // Checked before web_view, so if both are missing the exception names progress_web.
      id = R.id.progress_web;
      ProgressBar progressWeb = ViewBindings.findChildViewById(rootView, id);
      if (progressWeb == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityPurchaseWebBinding((LinearLayout) rootView, progressWeb, webView);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
