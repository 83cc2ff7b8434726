/*
 * Binds the activity_remote_mode layout: three buttons, three text views and a ScrollView under a
 * LinearLayout root. Callers get the binding either from inflate, which always routes through
 * bind, or from bind directly on an existing root. bind looks up the seven children by id one at a
 * time. The first absent one ends the search and is named in a NullPointerException; only a
 * complete set reaches the private constructor.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ActivityRemoteModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnCopyLog;

  @NonNull
  public final MaterialButton disconnectRemote;

  @NonNull
  public final TextView textAssistHelp;

  @NonNull
  public final TextView textInviteCode;

  /**
   * Found by its own search from the root, like textRemoteLog; neither view is reached through the
   * other.
   */
  @NonNull
  public final ScrollView textLogScroll;

  @NonNull
  public final TextView textRemoteLog;

  private ActivityRemoteModeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearLog, @NonNull MaterialButton btnCopyLog,
      @NonNull MaterialButton disconnectRemote, @NonNull TextView textAssistHelp,
      @NonNull TextView textInviteCode, @NonNull ScrollView textLogScroll,
      @NonNull TextView textRemoteLog) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnCopyLog = btnCopyLog;
    this.disconnectRemote = disconnectRemote;
    this.textAssistHelp = textAssistHelp;
    this.textInviteCode = textInviteCode;
    this.textLogScroll = textLogScroll;
    this.textRemoteLog = textRemoteLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemoteModeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is created detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemoteModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView rather than passed to the inflater. The inflater
    // therefore returns this layout's root, which is the view bind expects.
    View root = inflater.inflate(R.layout.activity_remote_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRemoteModeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      // Seven lookups in field order; the order matters only for which id the exception names when
      // several are missing.
      id = R.id.btn_clear_log;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btn_copy_log;
      MaterialButton btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.disconnect_remote;
      MaterialButton disconnectRemote = ViewBindings.findChildViewById(rootView, id);
      if (disconnectRemote == null) {
        break missingId;
      }

      id = R.id.text_assist_help;
      TextView textAssistHelp = ViewBindings.findChildViewById(rootView, id);
      if (textAssistHelp == null) {
        break missingId;
      }

      id = R.id.text_invite_code;
      TextView textInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (textInviteCode == null) {
        break missingId;
      }

      id = R.id.text_log_scroll;
      ScrollView textLogScroll = ViewBindings.findChildViewById(rootView, id);
      if (textLogScroll == null) {
        break missingId;
      }

      id = R.id.text_remote_log;
      TextView textRemoteLog = ViewBindings.findChildViewById(rootView, id);
      if (textRemoteLog == null) {
        break missingId;
      }

      return new ActivityRemoteModeBinding((LinearLayout) rootView, btnClearLog, btnCopyLog,
          disconnectRemote, textAssistHelp, textInviteCode, textLogScroll, textRemoteLog);
    }
    // id still holds the value set by the failing step. If disconnect_remote is the first missing
    // view, the message names it even when later views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
