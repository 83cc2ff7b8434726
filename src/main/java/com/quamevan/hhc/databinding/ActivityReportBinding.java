/*
 * Binds the activity_report layout: a send button and two text input fields, each with its
 * wrapping TextInputLayout, all under a LinearLayout root. inflate hands the new root to bind.
 * bind searches for the five children by id and builds the binding only when all exist, otherwise
 * throwing with the first missing id.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quamevan.hhc.R;

public final class ActivityReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionReportSend2;

  /**
   * The inner edit field and its TextInputLayout are separate fields found by separate ids. The
   * text is read from this object, while hint and error display belong to the wrapper.
   */
  @NonNull
  public final TextInputEditText reportTextContact;

  @NonNull
  public final TextInputLayout reportTextContactLayout;

  @NonNull
  public final TextInputEditText reportTextContent;

  @NonNull
  public final TextInputLayout reportTextContentLayout;

  private ActivityReportBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionReportSend2, @NonNull TextInputEditText reportTextContact,
      @NonNull TextInputLayout reportTextContactLayout,
      @NonNull TextInputEditText reportTextContent,
      @NonNull TextInputLayout reportTextContentLayout) {
    this.rootView = rootView;
    this.actionReportSend2 = actionReportSend2;
    this.reportTextContact = reportTextContact;
    this.reportTextContactLayout = reportTextContactLayout;
    this.reportTextContent = reportTextContent;
    this.reportTextContentLayout = reportTextContentLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so its return value is always this layout's root. Attaching is
    // done below when asked, and a true flag requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReportBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.action_report_send2;
      MaterialButton actionReportSend2 = ViewBindings.findChildViewById(rootView, id);
      if (actionReportSend2 == null) {
        break missingId;
      }

      // The contact edit field is sought before its wrapping layout; if both are missing, the
      // message names report_text_contact.
      id = R.id.report_text_contact;
      TextInputEditText reportTextContact = ViewBindings.findChildViewById(rootView, id);
      if (reportTextContact == null) {
        break missingId;
      }

      id = R.id.report_text_contact_layout;
      TextInputLayout reportTextContactLayout = ViewBindings.findChildViewById(rootView, id);
      if (reportTextContactLayout == null) {
        break missingId;
      }

      id = R.id.report_text_content;
      TextInputEditText reportTextContent = ViewBindings.findChildViewById(rootView, id);
      if (reportTextContent == null) {
        break missingId;
      }

      id = R.id.report_text_content_layout;
      TextInputLayout reportTextContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (reportTextContentLayout == null) {
        break missingId;
      }

      return new ActivityReportBinding((LinearLayout) rootView, actionReportSend2,
          reportTextContact, reportTextContactLayout, reportTextContent, reportTextContentLayout);
    }
    // Reached only by a break, never by falling through, since a successful run returns from
    // inside the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
