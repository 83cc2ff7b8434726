/*
 * Holds typed references to fourteen views of the dialog_nlu layout and to its LinearLayout root.
 * These are a send button, an EditText, a NestedScrollView, a LinearLayout message container, a
 * ProgressBar, several LinearLayout rows and three TextViews. inflate hands the inflated root to
 * bind. bind looks up all fourteen ids in alphabetical order of id name and constructs the binding
 * only when every one is found. Callers then reach any of these views through the public final
 * fields without further lookups, including the LinearLayout row containers themselves.
 */
package com.quamevan.hhc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quamevan.hhc.R;

public final class DialogNluBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonNluSend;

  @NonNull
  public final LinearLayout containerNluMessages;

  @NonNull
  public final EditText editNluQuestion;

  @NonNull
  public final LinearLayout nluBottomBar;

  /**
   * Typed as plain View, so whatever class the layout uses for nlu_drag_handle is accepted.
   */
  @NonNull
  public final View nluDragHandle;

  @NonNull
  public final LinearLayout nluHeader;

  @NonNull
  public final LinearLayout nluInputRow;

  @NonNull
  public final LinearLayout nluStatusRow;

  @NonNull
  public final LinearLayout nluTitleRow;

  @NonNull
  public final TextView nluTitleText;

  @NonNull
  public final ProgressBar progressNlu;

  @NonNull
  public final NestedScrollView scrollNluMessages;

  @NonNull
  public final TextView textNluStatus;

  @NonNull
  public final TextView textNluTokens;

  /**
   * Six parameters after the root are LinearLayouts and three are TextViews. A swapped argument in
   * bind would still compile but would store the wrong view in a field, so the order here and in
   * bind must stay matched.
   */
  private DialogNluBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonNluSend,
      @NonNull LinearLayout containerNluMessages, @NonNull EditText editNluQuestion,
      @NonNull LinearLayout nluBottomBar, @NonNull View nluDragHandle,
      @NonNull LinearLayout nluHeader, @NonNull LinearLayout nluInputRow,
      @NonNull LinearLayout nluStatusRow, @NonNull LinearLayout nluTitleRow,
      @NonNull TextView nluTitleText, @NonNull ProgressBar progressNlu,
      @NonNull NestedScrollView scrollNluMessages, @NonNull TextView textNluStatus,
      @NonNull TextView textNluTokens) {
    this.rootView = rootView;
    this.buttonNluSend = buttonNluSend;
    this.containerNluMessages = containerNluMessages;
    this.editNluQuestion = editNluQuestion;
    this.nluBottomBar = nluBottomBar;
    this.nluDragHandle = nluDragHandle;
    this.nluHeader = nluHeader;
    this.nluInputRow = nluInputRow;
    this.nluStatusRow = nluStatusRow;
    this.nluTitleRow = nluTitleRow;
    this.nluTitleText = nluTitleText;
    this.progressNlu = progressNlu;
    this.scrollNluMessages = scrollNluMessages;
    this.textNluStatus = textNluStatus;
    this.textNluTokens = textNluTokens;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNluBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root has no parent and no layout params taken from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNluBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view equal to the dialog_nlu root. The
    // parent is used only to derive layout params.
    View root = inflater.inflate(R.layout.dialog_nlu, parent, false);
    // parent must not be null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNluBinding bind(@NonNull View rootView) {
    // A failed lookup leaves its view id in id for the error message below.
    int id;
    // With fourteen lookups, only the first missing view is reported. If both nlu_header and
    // text_nlu_tokens are absent, the message names nlu_header, because it is checked earlier.
    missingId: {
      id = R.id.button_nlu_send;
      MaterialButton buttonNluSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonNluSend == null) {
        break missingId;
      }

      id = R.id.container_nlu_messages;
      LinearLayout containerNluMessages = ViewBindings.findChildViewById(rootView, id);
      if (containerNluMessages == null) {
        break missingId;
      }

      id = R.id.edit_nlu_question;
      // The assignment checks the class. A view under edit_nlu_question that is not an EditText
      // throws ClassCastException rather than the missing-view exception.
      EditText editNluQuestion = ViewBindings.findChildViewById(rootView, id);
      if (editNluQuestion == null) {
        break missingId;
      }

      id = R.id.nlu_bottom_bar;
      LinearLayout nluBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (nluBottomBar == null) {
        break missingId;
      }

      id = R.id.nlu_drag_handle;
      // Because the target type is View, this lookup can fail only when the id is absent, never on
      // the view's class.
      View nluDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (nluDragHandle == null) {
        break missingId;
      }

      id = R.id.nlu_header;
      LinearLayout nluHeader = ViewBindings.findChildViewById(rootView, id);
      if (nluHeader == null) {
        break missingId;
      }

      id = R.id.nlu_input_row;
      LinearLayout nluInputRow = ViewBindings.findChildViewById(rootView, id);
      if (nluInputRow == null) {
        break missingId;
      }

      id = R.id.nlu_status_row;
      LinearLayout nluStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (nluStatusRow == null) {
        break missingId;
      }

      id = R.id.nlu_title_row;
      LinearLayout nluTitleRow = ViewBindings.findChildViewById(rootView, id);
      if (nluTitleRow == null) {
        break missingId;
      }

      id = R.id.nlu_title_text;
      TextView nluTitleText = ViewBindings.findChildViewById(rootView, id);
      if (nluTitleText == null) {
        break missingId;
      }

      id = R.id.progress_nlu;
      ProgressBar progressNlu = ViewBindings.findChildViewById(rootView, id);
      if (progressNlu == null) {
        break missingId;
      }

      id = R.id.scroll_nlu_messages;
      // scroll_nlu_messages must be an androidx NestedScrollView. A plain ScrollView would fail
      // the assignment.
      NestedScrollView scrollNluMessages = ViewBindings.findChildViewById(rootView, id);
      if (scrollNluMessages == null) {
        break missingId;
      }

      id = R.id.text_nlu_status;
      TextView textNluStatus = ViewBindings.findChildViewById(rootView, id);
      if (textNluStatus == null) {
        break missingId;
      }

      id = R.id.text_nlu_tokens;
      TextView textNluTokens = ViewBindings.findChildViewById(rootView, id);
      if (textNluTokens == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. The arguments follow the constructor's parameter
      // order exactly.
      return new DialogNluBinding((LinearLayout) rootView, buttonNluSend, containerNluMessages,
          editNluQuestion, nluBottomBar, nluDragHandle, nluHeader, nluInputRow, nluStatusRow,
          nluTitleRow, nluTitleText, progressNlu, scrollNluMessages, textNluStatus, textNluTokens);
    }
    // id holds whichever lookup broke out of the block. getResourceName turns it into a form such
    // as com.quamevan.hhc:id/progress_nlu for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
