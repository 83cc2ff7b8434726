/*
 * Binds the activity_rating layout: a rating bar, a comment field and a submit button inside a
 * LinearLayout root. inflate produces the root and hands it to bind. bind resolves the three
 * children in order and throws if any is missing, so callers never receive a binding with a null
 * field.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ActivityRatingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RatingBar ratingBar;

  /**
   * A plain EditText; reading its text and the bar's value is left to the code holding the
   * binding.
   */
  @NonNull
  public final EditText ratingComment;

  @NonNull
  public final MaterialButton ratingSubmit;

  private ActivityRatingBinding(@NonNull LinearLayout rootView, @NonNull RatingBar ratingBar,
      @NonNull EditText ratingComment, @NonNull MaterialButton ratingSubmit) {
    this.rootView = rootView;
    this.ratingBar = ratingBar;
    this.ratingComment = ratingComment;
    this.ratingSubmit = ratingSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRatingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. addView below attaches when asked and needs
    // that parent to be non-null.
    View root = inflater.inflate(R.layout.activity_rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRatingBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // Each step sets id before searching, so a failed search leaves the labeled block with id
      // naming the view just sought.
      id = R.id.rating_bar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.rating_comment;
      EditText ratingComment = ViewBindings.findChildViewById(rootView, id);
      if (ratingComment == null) {
        break missingId;
      }

      id = R.id.rating_submit;
      MaterialButton ratingSubmit = ViewBindings.findChildViewById(rootView, id);
      if (ratingSubmit == null) {
        break missingId;
      }

      // The root is cast only here, after all three lookups. A root of another type fails with
      // ClassCastException rather than the missing-view message.
      return new ActivityRatingBinding((LinearLayout) rootView, ratingBar, ratingComment,
          ratingSubmit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
