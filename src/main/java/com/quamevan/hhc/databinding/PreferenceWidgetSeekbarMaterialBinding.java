/*
 * Binds the preference_widget_seekbar_material layout, a LinearLayout root with a SeekBar, a value
 * TextView and two TextViews that use the platform's title and summary IDs. The inflate overloads
 * create the tree and pass it to bind. bind resolves the four children in a fixed order and throws
 * naming the first absent one; the root is cast only after all are found.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class PreferenceWidgetSeekbarMaterialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar seekbar;

  @NonNull
  public final TextView seekbarValue;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  private PreferenceWidgetSeekbarMaterialBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar seekbar, @NonNull TextView seekbarValue, @NonNull TextView summary,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.seekbar = seekbar;
    this.seekbarValue = seekbarValue;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetSeekbarMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent, so the root's layout_ attributes are ignored and it stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWidgetSeekbarMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so attaching is left to addView, which requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.preference_widget_seekbar_material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetSeekbarMaterialBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block.
    int id;
    missingId: {
      id = R.id.seekbar;
      SeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.seekbar_value;
      TextView seekbarValue = ViewBindings.findChildViewById(rootView, id);
      if (seekbarValue == null) {
        break missingId;
      }

      // These two IDs come from android.R.id, not the app's R, so the layout must use the platform
      // summary and title IDs. A failure here reports a name in the android package, such as
      // android:id/summary.
      id = android.R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new PreferenceWidgetSeekbarMaterialBinding((LinearLayout) rootView, seekbar,
          seekbarValue, summary, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
