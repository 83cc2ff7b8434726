/*
 * Shows a full-screen dialog that cannot be cancelled, where the user browses a method's menu
 * layers and then picks one of the method's options or aborts. On creation it takes the pending
 * request from MethodMenuUi.current(), and dismisses itself if there is none. onStart makes the
 * request's adapter the active session, builds the toolbar buttons, reads the current layer and
 * fills the list and breadcrumb path. Tapping a row descends into a menu, edits a variable or
 * toggles a bit. The option and abort buttons complete the request, which releases the thread
 * blocked in MethodMenuUi.show. Tearing down the view before completion aborts the request, and
 * EventBus layer-change events trigger a refresh.
 */
package com.quamevan.hhc;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.quamevan.dd.DdMenuSession;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 方法 MENU 页面全屏对话框。
 */
public class MethodMenuFragment extends DialogFragment {

    private static final String TAG = "MethodMenu";

    /**
     * Request taken from the static slot at creation; null means there is nothing to show, so
     * every handler checks it or the adapter before acting.
     */
    private MethodMenuUi.Request request;
    /**
     * Session adapter of the request, and the source of list items, path labels and variable reads
     * and writes; it is null whenever request is null.
     */
    private DdTextSessionAdapter adapter;
    private DdMenuAdapter listAdapter;
    /**
     * Backing list shared with listAdapter; refresh replaces its contents with adapter.items() and
     * then notifies listAdapter.
     */
    private final ArrayList<DdMenuItem> items = new ArrayList<>();

    private MaterialToolbar toolbar;
    /**
     * Parent row of the breadcrumbs, hidden when the session reports no path segments.
     */
    private View pathBar;
    private LinearLayout pathLayout;
    private ListView listView;
    private TextView emptyView;
    /**
     * Built in code and attached to the end of the toolbar, since the options come from the
     * request.
     */
    private LinearLayout buttonsLayout;

    /**
     * Set once an edit-display page's closing actions start on a worker, so further option taps
     * are ignored until it completes.
     */
    private boolean finishing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = MethodMenuUi.current();
        adapter = request != null ? request.adapter : null;
        // The style must be set here, before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppV6Theme_MethodMenu);
        if (request == null) {
            // With no request there is nothing to coordinate, so the dialog closes at once.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_method_menu, container, false);
        toolbar = view.findViewById(R.id.toolbar_method_menu);
        pathBar = view.findViewById(R.id.bar_method_path);
        pathLayout = view.findViewById(R.id.layout_method_path);
        listView = view.findViewById(R.id.list_method_menu);
        emptyView = view.findViewById(R.id.text_method_empty);

        buttonsLayout = new LinearLayout(requireContext());
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER_VERTICAL);
        Toolbar.LayoutParams buttonParams = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        toolbar.addView(buttonsLayout, buttonParams);

        listAdapter = new DdMenuAdapter(items, requireContext());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, v, position, id) -> onRowClick(position));
        // The guard avoids registering twice if the view is recreated; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Full-screen, opaque white and undimmed, so the dialog covers the screen like a
                // page.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                window.setDimAmount(0f);
            }
            dialog.setCancelable(false);
            // Returning true for Back consumes it, so only the toolbar buttons can close the
            // dialog.
            dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        }
        if (request != null) {
            // swapSession returns early after the first call, so a repeated onStart does not
            // overwrite the saved previous session.
            request.swapSession();
            toolbar.setTitle(request.methodLabel);
            buildButtons();
            // Reads the layer before refresh so the list shows the session's current items.
            adapter.readLayer(false);
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Losing the view while the request is still open counts as an abort, which releases the
        // thread waiting in MethodMenuUi.show.
        if (request != null && !request.completed) {
            request.finishAbort();
        }
        super.onDestroyView();
    }

    private void refresh() {
        // The isAdded check matters because async callbacks and events can arrive after the
        // fragment is detached.
        if (adapter == null || !isAdded()) return;
        DdMenuItem[] next = adapter.items();
        items.clear();
        for (DdMenuItem item : next) {
            items.add(item);
        }
        listAdapter.refresh();
        boolean empty = items.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        buildPath();
    }

    /**
     * Rebuilds the breadcrumbs from scratch; labels ["A","B","C"] give A / B / C, with C coloured
     * as current and each crumb jumping to its own depth.
     */
    private void buildPath() {
        if (adapter == null || pathLayout == null) return;
        pathLayout.removeAllViews();
        String[] labels = adapter.menuSession().allPathSegments();
        pathBar.setVisibility(labels.length == 0 ? View.GONE : View.VISIBLE);
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                addPathSeparator();
            }
            addCrumb(labels[i], i, (i == labels.length - 1));
        }
        // Posted because the row's width is only known after layout; scrolling the parent to that
        // width keeps the deepest crumb in view.
        pathLayout.post(() -> {
            View parent = (View) pathLayout.getParent();
            if (parent != null) {
                parent.scrollTo(pathLayout.getWidth(), 0);
            }
        });
    }

    private void addPathSeparator() {
        TextView sep = new TextView(requireContext());
        sep.setText("/");
        sep.setTextSize(13f);
        sep.setPadding(dp(2), dp(6), dp(2), dp(6));
        sep.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        pathLayout.addView(sep);
    }

    private void addCrumb(String label, int depth, boolean current) {
        if (label == null || label.isEmpty()) return;
        TextView crumb = new TextView(requireContext());
        crumb.setText(label);
        crumb.setTextSize(13f);
        crumb.setSingleLine(true);
        crumb.setPadding(dp(4), dp(6), dp(4), dp(6));
        crumb.setTextColor(ContextCompat.getColor(requireContext(),
                current ? R.color.text_primary : R.color.text_secondary));
        crumb.setOnClickListener(v -> jumpToDepth(depth));
        pathLayout.addView(crumb);
    }

    /**
     * Adds one button per option in order, each finishing with its own index, then a final abort
     * button; options ["OK","Retry"] give three buttons, mapping OK to 0 and Retry to 1.
     */
    private void buildButtons() {
        if (buttonsLayout == null || request == null) return;
        // Clearing first keeps each onStart from duplicating the buttons.
        buttonsLayout.removeAllViews();
        List<String> options = request.options;
        for (int i = 0; i < options.size(); i++) {
            MaterialButton button = (MaterialButton) getLayoutInflater().inflate(
                    R.layout.item_method_menu_action, buttonsLayout, false);
            button.setText(options.get(i));
            final int index = i;
            button.setOnClickListener(v -> finishOption(index));
            buttonsLayout.addView(button);
        }
        MaterialButton abort = (MaterialButton) getLayoutInflater().inflate(
                R.layout.item_method_menu_action, buttonsLayout, false);
        abort.setText(R.string.dd_dialog_abort);
        abort.setOnClickListener(v -> finishAbort());
        buttonsLayout.addView(abort);
    }

    private void jumpToDepth(int depth) {
        if (adapter == null) {
            return;
        }
        // The layer is re-read and the list redrawn only when the session accepts the jump.
        if (adapter.menuSession().jumpToDepth(depth)) {
            adapter.readLayer(false);
            refresh();
        }
    }

    /**
     * Dispatches on item type; COMMAND and other types not listed have no effect.
     */
    private void onRowClick(int position) {
        if (position < 0 || position >= items.size() || adapter == null) {
            return;
        }
        DdMenuItem item = items.get(position);
        if (item.type == MitObjectType.MENU || item.type == MitObjectType.GRID_ROW) {
            // A return of 0 means the session moved into that row; only then is the new layer read
            // and shown.
            if (adapter.moveTo(position) == 0) {
                adapter.readLayer(false);
                refresh();
            }
        } else if (item.type == MitObjectType.VAR) {
            editVar(position);
        } else if (item.type == MitObjectType.BITVALUE) {
            toggleBit(item);
        } else if (item.type == MitObjectType.METHOD) {
            UiUtils.quickToast(R.string.dd_method_menu_no_nested_method);
        }
    }

    /**
     * Returns true, after showing a toast, only for items with writableState 2 while the device is
     * online. The message depends on whether the item is writable. Callers use the result to
     * decide whether their own message is still needed.
     */
    private boolean showBlockedVarHint(DdMenuItem item) {
        if (item == null || item.writableState != 2
                || adapter == null || !adapter.online()) {
            return false;
        }
        UiUtils.quickToast(item.writable
                ? R.string.my_widget_var_invalid
                : R.string.var_blocked_condition);
        return true;
    }

    private void editVar(int position) {
        DdMenuItem item = items.get(position);
        // Read-only items show the blocked hint when it applies, and otherwise the generic
        // read-only message.
        if (!item.writable) {
            if (!showBlockedVarHint(item)) {
                UiUtils.quickToast(R.string.read_only_var);
            }
            return;
        }
        // Editing needs a live connection; offline values are display-only.
        if (!adapter.online()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        if (showBlockedVarHint(item)) {
            return;
        }
        if (!item.inited) {
            // 异步读取变量，读完后再弹出编辑框
            AlertDialog readingDialog = UiUtils.showConnecting(
                    requireActivity(), getString(R.string.reading_var));
            // The progress dialog is dismissed before the isAdded check, so it never outlives a
            // detached fragment. On success the list is refreshed, so the item shows the value
            // just read, before the editor opens.
            adapter.readVar(item.id, (success, code) -> {
                readingDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (!success) {
                    UiUtils.Alert(getString(R.string.dialog_title_error),
                            getString(R.string.var_read_failed));
                    return;
                }
                refresh();
                openEditor(item.id);
            });
            return;
        }
        openEditor(item.id);
    }

    private void openEditor(int varId) {
        // The native range text and the id are passed to the shared widget's variable dialog,
        // which does the editing.
        String range = HhcNative.getVarRange(varId);
        MyWidget.getInstance().setVarDialog(range, varId);
    }

    private void toggleBit(DdMenuItem item) {
        if (!item.writable) {
            if (!showBlockedVarHint(item)) {
                UiUtils.quickToast(R.string.read_only_var);
            }
            return;
        }
        if (showBlockedVarHint(item)) {
            return;
        }
        // The write runs off the main thread, and its result is posted back to the main looper;
        // the isAdded check drops it if the fragment is gone.
        new Thread(() -> {
            int rc = adapter.toggleBit(item.id, item.bitMask);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isAdded()) {
                    return;
                }
                if (rc != 0) {
                    // Prefers the adapter's own error text and falls back to the generic message
                    // when that is null or empty.
                    String msg = adapter.lastWriteError();
                    if (msg == null || msg.isEmpty()) {
                        msg = getString(R.string.my_widget_var_error);
                    }
                    UiUtils.showErrorToast(msg);
                    return;
                }
                refresh();
            });
        }, "method-menu-bit").start();
    }

    /**
     * On an edit-display page, that page's closing actions run on a worker thread first and
     * completion follows on the main thread. Otherwise the request completes at once. Both paths
     * log the index, record the selection, restore the session, release the waiter and dismiss.
     */
    private void finishOption(int selection) {
        MethodMenuUi.Request r = request;
        if (r == null || finishing) {
            return;
        }
        DdMenuSession session = adapter == null ? null : adapter.menuSession();
        if (session != null && session.currentPageIsEditDisplay()) {
            finishing = true;
            DdMenuSession liveSession = session;
            new Thread(() -> {
                try {
                    liveSession.finishEditDisplayPageActions();
                } catch (Throwable t) {
                    // A failure in the page actions is only logged; the selection still completes.
                    V6Log.w(TAG, "编辑页 POST_EDIT 异常: " + t);
                }
                HhcNative.postMain(() -> {
                    // Skip completion if this fragment's request was replaced or completed, or the
                    // fragment was detached, while the worker ran.
                    if (request != r || r.completed || !isAdded()) {
                        return;
                    }
                    V6Log.i(TAG, String.format(Locale.ROOT, "菜单页选择 index=%d", selection));
                    r.finishOption(selection);
                    dismissAllowingStateLoss();
                });
            }, "method-menu-finish").start();
            return;
        }
        V6Log.i(TAG, String.format(Locale.ROOT, "菜单页选择 index=%d", selection));
        r.finishOption(selection);
        // The request is already completed when dismissal destroys the view, so onDestroyView does
        // not turn this into an abort.
        dismissAllowingStateLoss();
    }

    private void finishAbort() {
        if (request == null) {
            return;
        }
        V6Log.i(TAG, "菜单页中止");
        // Records the abort, restores the previous session and releases the waiting thread.
        request.finishAbort();
        dismissAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayerChanged(HhcNativeEvent.MitStateChange event) {
        // Once the request is completed the dialog is closing, so later layer events leave the
        // list as it is.
        if (request != null && request.completed) {
            return;
        }
        refresh();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(6) gives round(16.5) = 17.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
