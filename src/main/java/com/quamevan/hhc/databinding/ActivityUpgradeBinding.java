/*
 * Binds the activity_upgrade layout: a ListView, a circular progress bar and a progress text view
 * under a LinearLayout root. inflate creates the root and passes it to bind. bind looks up the
 * three children by id and returns the binding only if all are found, otherwise throwing with the
 * missing id.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class ActivityUpgradeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * No adapter is set here; what the list shows comes from the code holding the binding.
   */
  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar progressCircular;

  @NonNull
  public final TextView textProgress;

  private ActivityUpgradeBinding(@NonNull LinearLayout rootView, @NonNull ListView listView,
      @NonNull ProgressBar progressCircular, @NonNull TextView textProgress) {
    this.rootView = rootView;
    this.listView = listView;
    this.progressCircular = progressCircular;
    this.textProgress = textProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView call below, so the inflater returns this layout's root. A
    // true attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpgradeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // The list is looked up first, then the progress bar, then the text. That order decides
      // which id is reported when several are missing.
      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.progress_circular;
      ProgressBar progressCircular = ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
        break missingId;
      }

      id = R.id.text_progress;
      TextView textProgress = ViewBindings.findChildViewById(rootView, id);
      if (textProgress == null) {
        break missingId;
      }

      return new ActivityUpgradeBinding((LinearLayout) rootView, listView, progressCircular,
          textProgress);
    }
    // id names the view whose lookup returned null, so the message carries that view's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
