/*
 * Binds R.layout.input_general: a LinearLayout root holding a help TextView, a TextInputEditText
 * and a TextInputLayout. Either inflate path ends in bind. bind looks up the three children by id
 * in a fixed order and builds the binding only when all exist; otherwise it throws naming the
 * first missing id.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quamevan.hhc.R;

public final class InputGeneralBinding implements ViewBinding {
  /**
   * Returned by getRoot; the caller adds it to a container unless inflate attached it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView editHelp;

  @NonNull
  public final TextInputEditText editInput;

  @NonNull
  public final TextInputLayout editInputLayout;

  private InputGeneralBinding(@NonNull LinearLayout rootView, @NonNull TextView editHelp,
      @NonNull TextInputEditText editInput, @NonNull TextInputLayout editInputLayout) {
    this.rootView = rootView;
    this.editHelp = editHelp;
    this.editInput = editInput;
    this.editInputLayout = editInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputGeneralBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputGeneralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the new root rather than the parent; a given parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.input_general, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputGeneralBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // id is set before each lookup, so the error after the block names the view that was
      // missing.
      id = R.id.edit_help;
      TextView editHelp = ViewBindings.findChildViewById(rootView, id);
      if (editHelp == null) {
        break missingId;
      }

      id = R.id.edit_input;
      TextInputEditText editInput = ViewBindings.findChildViewById(rootView, id);
      if (editInput == null) {
        break missingId;
      }

      id = R.id.edit_input_layout;
      TextInputLayout editInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (editInputLayout == null) {
        break missingId;
      }

      // Reached only after three successful lookups; the root cast throws ClassCastException if
      // the layout root is not a LinearLayout.
      return new InputGeneralBinding((LinearLayout) rootView, editHelp, editInput, editInputLayout);
    }
    // Example: with edit_help absent, the first check breaks at once, so the message names
    // edit_help even if the other two are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
