/*
 * Binds the preference_widget_seekbar layout: a LinearLayout root containing a SeekBar and two
 * TextViews, each found by ID. Both inflate overloads end in bind. bind resolves my_seekbar, then
 * my_seekbar_text_max, then my_seekbar_text_min, and throws naming the first absent one.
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

public final class PreferenceWidgetSeekbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar mySeekbar;

  @NonNull
  public final TextView mySeekbarTextMax;

  @NonNull
  public final TextView mySeekbarTextMin;

  private PreferenceWidgetSeekbarBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar mySeekbar, @NonNull TextView mySeekbarTextMax,
      @NonNull TextView mySeekbarTextMin) {
    this.rootView = rootView;
    this.mySeekbar = mySeekbar;
    this.mySeekbarTextMax = mySeekbarTextMax;
    this.mySeekbarTextMin = mySeekbarTextMin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetSeekbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the root's layout_ attributes are ignored and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWidgetSeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and calling addView separately lets the parent supply layout params
    // without the inflater attaching; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.preference_widget_seekbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetSeekbarBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block.
    int id;
    // Lookup order fixes the report: with my_seekbar_text_max and my_seekbar_text_min both
    // missing, only my_seekbar_text_max is named.
    missingId: {
      id = R.id.my_seekbar;
      SeekBar mySeekbar = ViewBindings.findChildViewById(rootView, id);
      if (mySeekbar == null) {
        break missingId;
      }

      id = R.id.my_seekbar_text_max;
      TextView mySeekbarTextMax = ViewBindings.findChildViewById(rootView, id);
      if (mySeekbarTextMax == null) {
        break missingId;
      }

      id = R.id.my_seekbar_text_min;
      TextView mySeekbarTextMin = ViewBindings.findChildViewById(rootView, id);
      if (mySeekbarTextMin == null) {
        break missingId;
      }

      // The LinearLayout cast comes last, so a wrong root type surfaces only once all three
      // children exist.
      return new PreferenceWidgetSeekbarBinding((LinearLayout) rootView, mySeekbar, mySeekbarTextMax,
          mySeekbarTextMin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
