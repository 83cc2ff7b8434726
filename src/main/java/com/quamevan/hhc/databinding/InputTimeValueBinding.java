/*
 * Binds R.layout.input_time_value: a LinearLayout root with three EditTexts (editTimeHour,
 * editTimeMinute, editTimeSecond) and a message TextView. inflate inflates the layout and hands
 * the root to bind. bind finds each child by id and either builds an instance with all four fields
 * set or throws naming the first one missing. Nothing here reads, parses or combines the text of
 * the three inputs.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quamevan.hhc.R;

public final class InputTimeValueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTimeHour;

  @NonNull
  public final TextView editTimeMessage;

  @NonNull
  public final EditText editTimeMinute;

  @NonNull
  public final EditText editTimeSecond;

  private InputTimeValueBinding(@NonNull LinearLayout rootView, @NonNull EditText editTimeHour,
      @NonNull TextView editTimeMessage, @NonNull EditText editTimeMinute,
      @NonNull EditText editTimeSecond) {
    this.rootView = rootView;
    this.editTimeHour = editTimeHour;
    this.editTimeMessage = editTimeMessage;
    this.editTimeMinute = editTimeMinute;
    this.editTimeSecond = editTimeSecond;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputTimeValueBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the root comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputTimeValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation, so bind receives this root and not the parent; attachment
    // follows only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.input_time_value, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputTimeValueBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // Lookups run hour, message, minute, second, and id follows each one, so the error names the
      // first absent view in that order.
      id = R.id.edit_time_hour;
      EditText editTimeHour = ViewBindings.findChildViewById(rootView, id);
      if (editTimeHour == null) {
        break missingId;
      }

      // Example: if both edit_time_message and edit_time_second are missing, the break happens
      // here and only edit_time_message is reported.
      id = R.id.edit_time_message;
      TextView editTimeMessage = ViewBindings.findChildViewById(rootView, id);
      if (editTimeMessage == null) {
        break missingId;
      }

      id = R.id.edit_time_minute;
      EditText editTimeMinute = ViewBindings.findChildViewById(rootView, id);
      if (editTimeMinute == null) {
        break missingId;
      }

      id = R.id.edit_time_second;
      EditText editTimeSecond = ViewBindings.findChildViewById(rootView, id);
      if (editTimeSecond == null) {
        break missingId;
      }

      // The constructor takes hour, message, minute, second, matching the field order; all four
      // are known to be non-null here.
      return new InputTimeValueBinding((LinearLayout) rootView, editTimeHour, editTimeMessage,
          editTimeMinute, editTimeSecond);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
