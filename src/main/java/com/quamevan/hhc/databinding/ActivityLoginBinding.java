/*
 * Binds the login screen. inflate builds activity_login, and bind looks up twenty-one required
 * views under the ConstraintLayout root and returns them as public final fields. The views fall
 * into groups: a toggle group with email and phone mode buttons, and an input field plus a
 * TextInputLayout for each of email, phone and code. Others are buttons for send-code, login,
 * trial and enterprise, a card named as a demo menu, text views for notice, error, version and
 * company, and a progress bar, scroll view and bottom info layout. bind stops at the first id it
 * cannot find and throws, so either all twenty-one fields are set or no instance exists.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quamevan.hhc.R;

/**
 * Every field is final and non-null; none is reassigned after the constructor.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomInfo;

  /**
   * Typed as a MaterialCardView despite the btn prefix, so it offers card methods, not
   * MaterialButton ones.
   */
  @NonNull
  public final MaterialCardView btnDemoMenu;

  @NonNull
  public final MaterialButton btnEnterprise;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnModeEmail;

  @NonNull
  public final MaterialButton btnModePhone;

  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final MaterialButton btnTrial;

  /**
   * Each input comes as two fields: the TextInputEditText holding the text and a TextInputLayout.
   * The layout field is its own lookup, not derived from the edit text.
   */
  @NonNull
  public final TextInputEditText inputCode;

  @NonNull
  public final TextInputLayout inputCodeLayout;

  @NonNull
  public final TextInputEditText inputEmail;

  @NonNull
  public final TextInputLayout inputEmailLayout;

  @NonNull
  public final TextInputEditText inputPhone;

  @NonNull
  public final TextInputLayout inputPhoneLayout;

  /**
   * The toggle group and the two mode buttons are separate fields; nothing in this class ties the
   * buttons to the group.
   */
  @NonNull
  public final MaterialButtonToggleGroup loginModeGroup;

  @NonNull
  public final TextView loginNotice;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextView textAppVer;

  @NonNull
  public final TextView textCompany;

  @NonNull
  public final TextView textLoginError;

  /**
   * Private and called only from bind. Arguments arrive in the same alphabetical id order as the
   * fields.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomInfo, @NonNull MaterialCardView btnDemoMenu,
      @NonNull MaterialButton btnEnterprise, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnModeEmail, @NonNull MaterialButton btnModePhone,
      @NonNull MaterialButton btnSendCode, @NonNull MaterialButton btnTrial,
      @NonNull TextInputEditText inputCode, @NonNull TextInputLayout inputCodeLayout,
      @NonNull TextInputEditText inputEmail, @NonNull TextInputLayout inputEmailLayout,
      @NonNull TextInputEditText inputPhone, @NonNull TextInputLayout inputPhoneLayout,
      @NonNull MaterialButtonToggleGroup loginModeGroup, @NonNull TextView loginNotice,
      @NonNull ProgressBar loginProgress, @NonNull ScrollView loginScroll,
      @NonNull TextView textAppVer, @NonNull TextView textCompany,
      @NonNull TextView textLoginError) {
    this.rootView = rootView;
    this.bottomInfo = bottomInfo;
    this.btnDemoMenu = btnDemoMenu;
    this.btnEnterprise = btnEnterprise;
    this.btnLogin = btnLogin;
    this.btnModeEmail = btnModeEmail;
    this.btnModePhone = btnModePhone;
    this.btnSendCode = btnSendCode;
    this.btnTrial = btnTrial;
    this.inputCode = inputCode;
    this.inputCodeLayout = inputCodeLayout;
    this.inputEmail = inputEmail;
    this.inputEmailLayout = inputEmailLayout;
    this.inputPhone = inputPhone;
    this.inputPhoneLayout = inputPhoneLayout;
    this.loginModeGroup = loginModeGroup;
    this.loginNotice = loginNotice;
    this.loginProgress = loginProgress;
    this.loginScroll = loginScroll;
    this.textAppVer = textAppVer;
    this.textCompany = textCompany;
    this.textLoginError = textLoginError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the view bind received, cast to ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving the caller to place the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root, not the parent, before
    // bind runs.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // parent must be non-null here; a null parent with attachToParent true throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its id, which names it in the error.
    int id;
    missingId: {
      id = R.id.bottom_info;
      // Lookups follow id order from bottom_info to text_login_error. That order decides which id
      // an error reports when more than one is absent.
      LinearLayout bottomInfo = ViewBindings.findChildViewById(rootView, id);
      if (bottomInfo == null) {
        break missingId;
      }

      id = R.id.btn_demo_menu;
      MaterialCardView btnDemoMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnDemoMenu == null) {
        break missingId;
      }

      id = R.id.btn_enterprise;
      MaterialButton btnEnterprise = ViewBindings.findChildViewById(rootView, id);
      if (btnEnterprise == null) {
        break missingId;
      }

      id = R.id.btn_login;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_mode_email;
      MaterialButton btnModeEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnModeEmail == null) {
        break missingId;
      }

      id = R.id.btn_mode_phone;
      MaterialButton btnModePhone = ViewBindings.findChildViewById(rootView, id);
      if (btnModePhone == null) {
        break missingId;
      }

      id = R.id.btn_send_code;
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btn_trial;
      MaterialButton btnTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnTrial == null) {
        break missingId;
      }

      id = R.id.input_code;
      // The generic result is cast to TextInputEditText on assignment. If input_code were a plain
      // EditText, a ClassCastException would surface here instead of the missing-view error.
      TextInputEditText inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.input_code_layout;
      // input_code_layout is required in its own right, so a layout that keeps input_code but
      // drops input_code_layout still fails at this check.
      TextInputLayout inputCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputCodeLayout == null) {
        break missingId;
      }

      id = R.id.input_email;
      TextInputEditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.input_email_layout;
      TextInputLayout inputEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputEmailLayout == null) {
        break missingId;
      }

      id = R.id.input_phone;
      TextInputEditText inputPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputPhone == null) {
        break missingId;
      }

      id = R.id.input_phone_layout;
      TextInputLayout inputPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputPhoneLayout == null) {
        break missingId;
      }

      id = R.id.login_mode_group;
      // The group is checked after all the buttons, so a missing group is reported only when every
      // button id is present.
      MaterialButtonToggleGroup loginModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (loginModeGroup == null) {
        break missingId;
      }

      id = R.id.login_notice;
      TextView loginNotice = ViewBindings.findChildViewById(rootView, id);
      if (loginNotice == null) {
        break missingId;
      }

      id = R.id.login_progress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.login_scroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.text_app_ver;
      TextView textAppVer = ViewBindings.findChildViewById(rootView, id);
      if (textAppVer == null) {
        break missingId;
      }

      id = R.id.text_company;
      TextView textCompany = ViewBindings.findChildViewById(rootView, id);
      if (textCompany == null) {
        break missingId;
      }

      id = R.id.text_login_error;
      TextView textLoginError = ViewBindings.findChildViewById(rootView, id);
      if (textLoginError == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups succeed. The cast needs the layout root to be a
      // ConstraintLayout.
      return new ActivityLoginBinding((ConstraintLayout) rootView, bottomInfo, btnDemoMenu,
          btnEnterprise, btnLogin, btnModeEmail, btnModePhone, btnSendCode, btnTrial, inputCode,
          inputCodeLayout, inputEmail, inputEmailLayout, inputPhone, inputPhoneLayout,
          loginModeGroup, loginNotice, loginProgress, loginScroll, textAppVer, textCompany,
          textLoginError);
    }
    // Example: if btn_send_code and text_company were both absent, the checks stop at
    // btn_send_code, the seventh lookup, and the message ends in id/btn_send_code.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
