/*
 * Builds a holder of typed references to the views of the activity_welcome layout. Both inflate
 * methods turn the layout into a view tree and hand its root to bind. bind looks up the four
 * required views by id and passes them, with the root, to the private constructor. bind also
 * accepts a tree inflated elsewhere, as long as its root is a ConstraintLayout. Every reference is
 * final, so a binding always points at the same views.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final TextView textAppVer;

  @NonNull
  public final TextView textInitStage;

  private ActivityWelcomeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView,
      @NonNull ProgressBar progressBar2, @NonNull TextView textAppVer,
      @NonNull TextView textInitStage) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.progressBar2 = progressBar2;
    this.textAppVer = textAppVer;
    this.textInitStage = textInitStage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's own layout_ attributes produce no layout params, and the root
    // stays detached until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets parent supply layout params for the root. Attaching is done
    // separately below so that inflate returns the layout's own root and not the parent, and bind
    // gets that root.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its view id in id for the error message below.
    int id;
    // The lookups run in a fixed order, and the first missing view breaks out of the block, so
    // only that view is named. If both imageView and text_init_stage are absent, the message names
    // imageView.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.text_app_ver;
      TextView textAppVer = ViewBindings.findChildViewById(rootView, id);
      if (textAppVer == null) {
        break missingId;
      }

      id = R.id.text_init_stage;
      TextView textInitStage = ViewBindings.findChildViewById(rootView, id);
      if (textInitStage == null) {
        break missingId;
      }

      // The cast expects the root to be a ConstraintLayout; any other root class fails here with
      // ClassCastException.
      return new ActivityWelcomeBinding((ConstraintLayout) rootView, imageView, progressBar2,
          textAppVer, textInitStage);
    }
    // getResourceName returns the id in package:type/entry form, such as
    // com.quamevan.hhc:id/text_app_ver, and that text is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
