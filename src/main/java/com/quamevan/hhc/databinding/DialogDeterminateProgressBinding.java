/*
 * Gives typed access to the dialog_determinate_progress layout: a Material
 * CircularProgressIndicator, two TextViews and the LinearLayout root. inflate creates the tree and
 * hands its root to bind. bind finds dd_progress_ring, dd_progress_text and message in that order
 * and constructs the binding only if all three are present.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quamevan.hhc.R;

public final class DialogDeterminateProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CircularProgressIndicator ddProgressRing;

  @NonNull
  public final TextView ddProgressText;

  @NonNull
  public final TextView message;

  private DialogDeterminateProgressBinding(@NonNull LinearLayout rootView,
      @NonNull CircularProgressIndicator ddProgressRing, @NonNull TextView ddProgressText,
      @NonNull TextView message) {
    this.rootView = rootView;
    this.ddProgressRing = ddProgressRing;
    this.ddProgressText = ddProgressText;
    this.message = message;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeterminateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeterminateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view equal to this layout's root, with the
    // parent used only for layout params.
    View root = inflater.inflate(R.layout.dialog_determinate_progress, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeterminateProgressBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its view id in id for the error message below.
    int id;
    missingId: {
      id = R.id.dd_progress_ring;
      // The Material CircularProgressIndicator type is checked by the assignment. A plain
      // ProgressBar under this id would fail with ClassCastException.
      CircularProgressIndicator ddProgressRing = ViewBindings.findChildViewById(rootView, id);
      if (ddProgressRing == null) {
        break missingId;
      }

      id = R.id.dd_progress_text;
      TextView ddProgressText = ViewBindings.findChildViewById(rootView, id);
      if (ddProgressText == null) {
        break missingId;
      }

      // dialog_indeterminate_progress also uses R.id.message. The lookup only searches under this
      // rootView, so it finds this layout's view.
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      return new DialogDeterminateProgressBinding((LinearLayout) rootView, ddProgressRing,
          ddProgressText, message);
    }
    // The first missing id in lookup order is named. For example, if dd_progress_ring is present
    // but dd_progress_text is not, the message names dd_progress_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
