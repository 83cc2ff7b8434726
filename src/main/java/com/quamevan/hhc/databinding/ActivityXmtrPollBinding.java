/*
 * Holds typed references to five views of the activity_xmtr_poll layout and to its LinearLayout
 * root. inflate builds the tree and then delegates to bind. bind fetches btn_poll_agagin,
 * modem_connect_help, polling_xmtr_progress, recycler_xmtr_card and text_polling_xmtr in that
 * order. If any of them is absent it throws, so a returned binding never holds a null view.
 * Callers reach the button, progress bar, RecyclerView and text view through the public final
 * fields without further lookups.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class ActivityXmtrPollBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPollAgagin;

  @NonNull
  public final LinearLayout modemConnectHelp;

  @NonNull
  public final ProgressBar pollingXmtrProgress;

  @NonNull
  public final RecyclerView recyclerXmtrCard;

  @NonNull
  public final TextView textPollingXmtr;

  private ActivityXmtrPollBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPollAgagin, @NonNull LinearLayout modemConnectHelp,
      @NonNull ProgressBar pollingXmtrProgress, @NonNull RecyclerView recyclerXmtrCard,
      @NonNull TextView textPollingXmtr) {
    this.rootView = rootView;
    this.btnPollAgagin = btnPollAgagin;
    this.modemConnectHelp = modemConnectHelp;
    this.pollingXmtrProgress = pollingXmtrProgress;
    this.recyclerXmtrCard = recyclerXmtrCard;
    this.textPollingXmtr = textPollingXmtr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityXmtrPollBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the root comes back detached, and its layout_ attributes are not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityXmtrPollBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root even when a parent is
    // given. The parent is used only to build layout params.
    View root = inflater.inflate(R.layout.activity_xmtr_poll, parent, false);
    // A null parent with attachToParent true fails at addView, so the two arguments must agree.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityXmtrPollBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its view id in id for the error message below.
    int id;
    missingId: {
      id = R.id.btn_poll_agagin;
      // findChildViewById returns an unchecked generic type. A view of another class under this id
      // fails the assignment with ClassCastException instead of reaching the missing-view message.
      MaterialButton btnPollAgagin = ViewBindings.findChildViewById(rootView, id);
      if (btnPollAgagin == null) {
        break missingId;
      }

      id = R.id.modem_connect_help;
      LinearLayout modemConnectHelp = ViewBindings.findChildViewById(rootView, id);
      if (modemConnectHelp == null) {
        break missingId;
      }

      id = R.id.polling_xmtr_progress;
      ProgressBar pollingXmtrProgress = ViewBindings.findChildViewById(rootView, id);
      if (pollingXmtrProgress == null) {
        break missingId;
      }

      id = R.id.recycler_xmtr_card;
      RecyclerView recyclerXmtrCard = ViewBindings.findChildViewById(rootView, id);
      if (recyclerXmtrCard == null) {
        break missingId;
      }

      id = R.id.text_polling_xmtr;
      TextView textPollingXmtr = ViewBindings.findChildViewById(rootView, id);
      if (textPollingXmtr == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityXmtrPollBinding((LinearLayout) rootView, btnPollAgagin, modemConnectHelp,
          pollingXmtrProgress, recyclerXmtrCard, textPollingXmtr);
    }
    // id still holds the lookup that failed. If the first three views were found, that is
    // R.id.recycler_xmtr_card, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
