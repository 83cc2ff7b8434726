/*
 * Binds the enterprise registration screen's layout to typed fields. inflate builds the view tree
 * from activity_enterprise_register and hands its root to bind. bind looks up seven required views
 * by id, casts the root to ScrollView and stores them all in a new instance. Callers read the
 * public final fields directly and use getRoot() for the whole screen. Any missing view makes bind
 * throw instead of returning a partly filled object.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

/**
 * Each field is set once by the private constructor, and bind only calls that constructor after
 * every lookup succeeds, so no field is ever null on a returned instance.
 */
public final class ActivityEnterpriseRegisterBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnCopyAppId;

  @NonNull
  public final MaterialButton btnRecheck;

  @NonNull
  public final ProgressBar checkProgress;

  @NonNull
  public final ImageView imageQrCode;

  @NonNull
  public final TextView textAppId;

  @NonNull
  public final TextView textError;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after all seven
   * views were found.
   */
  private ActivityEnterpriseRegisterBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnCopyAppId,
      @NonNull MaterialButton btnRecheck, @NonNull ProgressBar checkProgress,
      @NonNull ImageView imageQrCode, @NonNull TextView textAppId, @NonNull TextView textError) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCopyAppId = btnCopyAppId;
    this.btnRecheck = btnRecheck;
    this.checkProgress = checkProgress;
    this.imageQrCode = imageQrCode;
    this.textAppId = textAppId;
    this.textError = textError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same view bind received, typed as the ScrollView it was cast to.
    return rootView;
  }

  @NonNull
  public static ActivityEnterpriseRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build the root's layout params from, and the
    // result is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnterpriseRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the returned view is the layout's own root, which
    // bind needs. The parent only lends its layout params, and any attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_enterprise_register, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnterpriseRegisterBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches the views under rootView and returns null when none has this
      // id. A view of another type at this id fails the assignment with ClassCastException.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_copy_app_id;
      MaterialButton btnCopyAppId = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyAppId == null) {
        break missingId;
      }

      id = R.id.btn_recheck;
      MaterialButton btnRecheck = ViewBindings.findChildViewById(rootView, id);
      if (btnRecheck == null) {
        break missingId;
      }

      id = R.id.check_progress;
      ProgressBar checkProgress = ViewBindings.findChildViewById(rootView, id);
      if (checkProgress == null) {
        break missingId;
      }

      id = R.id.image_qr_code;
      ImageView imageQrCode = ViewBindings.findChildViewById(rootView, id);
      if (imageQrCode == null) {
        break missingId;
      }

      id = R.id.text_app_id;
      TextView textAppId = ViewBindings.findChildViewById(rootView, id);
      if (textAppId == null) {
        break missingId;
      }

      id = R.id.text_error;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view. The cast throws ClassCastException if
      // the layout root is not a ScrollView.
      return new ActivityEnterpriseRegisterBinding((ScrollView) rootView, btnBack, btnCopyAppId,
          btnRecheck, checkProgress, imageQrCode, textAppId, textError);
    }
    // id still holds the failed lookup, and getResourceName returns a package:type/entry name. So
    // for a missing copy button the message ends with id/btn_copy_app_id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
