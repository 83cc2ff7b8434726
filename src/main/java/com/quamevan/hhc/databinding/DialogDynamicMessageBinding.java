/*
 * Binds the dialog_dynamic_message layout, a LinearLayout root with one required TextView,
 * text_dynamic_message. inflate creates the tree and bind checks that the TextView exists before
 * constructing the binding.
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

import com.quamevan.hhc.R;

public final class DialogDynamicMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textDynamicMessage;

  private DialogDynamicMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textDynamicMessage) {
    this.rootView = rootView;
    this.textDynamicMessage = textDynamicMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDynamicMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // The root comes back without a parent, so placing it is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDynamicMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that bind receives the layout root; any attaching happens on the
    // next lines.
    View root = inflater.inflate(R.layout.dialog_dynamic_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDynamicMessageBinding bind(@NonNull View rootView) {
    int id = R.id.text_dynamic_message;
    TextView textDynamicMessage = ViewBindings.findChildViewById(rootView, id);
    // With a single view there is no labeled block: a missing text_dynamic_message throws straight
    // away, and the message carries its resource name.
    if (textDynamicMessage == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // This cast fails with ClassCastException if the root is not a LinearLayout.
    return new DialogDynamicMessageBinding((LinearLayout) rootView, textDynamicMessage);
  }
}
