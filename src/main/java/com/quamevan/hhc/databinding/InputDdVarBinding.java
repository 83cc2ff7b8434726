/*
 * Holds the views of R.layout.input_dd_var: a LinearLayout root with a message TextView, a
 * TextInputEditText and a TextInputLayout. inflate creates the layout and passes the root to bind.
 * bind finds the three children in a fixed order and throws naming the first one absent, so every
 * public field is non-null once an instance exists. Callers read and change these views directly
 * through the public final fields.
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

public final class InputDdVarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView editInputMessage;

  @NonNull
  public final TextInputEditText editInputVar;

  @NonNull
  public final TextInputLayout editInputVarLayout;

  private InputDdVarBinding(@NonNull LinearLayout rootView, @NonNull TextView editInputMessage,
      @NonNull TextInputEditText editInputVar, @NonNull TextInputLayout editInputVarLayout) {
    this.rootView = rootView;
    this.editInputMessage = editInputMessage;
    this.editInputVar = editInputVar;
    this.editInputVarLayout = editInputVarLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InputDdVarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is detached and gets no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputDdVarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.input_dd_var, parent, false);
    if (attachToParent) {
      // Attaches only after inflation; a null parent with attachToParent true throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputDdVarBinding bind(@NonNull View rootView) {
    // Breaks out to the error below on the first missing child view.
    int id;
    missingId: {
      // id is assigned before each lookup so that a break leaves it pointing at the missing view.
      // When several are absent, edit_input_message is checked first.
      id = R.id.edit_input_message;
      TextView editInputMessage = ViewBindings.findChildViewById(rootView, id);
      if (editInputMessage == null) {
        break missingId;
      }

      id = R.id.edit_input_var;
      // The generic lookup is cast to TextInputEditText on assignment, so a view of another class
      // under this id throws ClassCastException.
      TextInputEditText editInputVar = ViewBindings.findChildViewById(rootView, id);
      if (editInputVar == null) {
        break missingId;
      }

      id = R.id.edit_input_var_layout;
      TextInputLayout editInputVarLayout = ViewBindings.findChildViewById(rootView, id);
      if (editInputVarLayout == null) {
        break missingId;
      }

      return new InputDdVarBinding((LinearLayout) rootView, editInputMessage, editInputVar,
          editInputVarLayout);
    }
    // Example: if only edit_input_var_layout is missing, the first two lookups pass and id holds
    // R.id.edit_input_var_layout. Its full resource name then ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
