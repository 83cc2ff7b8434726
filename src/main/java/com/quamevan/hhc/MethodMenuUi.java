/*
 * Blocks the calling thread while a method menu page is shown, then turns the user's choice into a
 * MethodUiResult. show() builds a Request, publishes it in the static sCurrent slot and asks the
 * current Activity, which must implement Host, to display it on the UI thread. It then waits on
 * the request's one-count latch for up to 30 minutes. The fragment reads the request through
 * current(); finishOption and finishAbort record the outcome, put back the previous native session
 * and count the latch down. show() always clears the slot and signals a layer change before
 * returning.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.content.Context;

import com.quamevan.dd.DdMenuSession;
import com.quamevan.dd.method.MethodUiRequest;
import com.quamevan.dd.method.MethodUiResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * 方法 MENU 页面阻塞协调器：调用线程阻塞至用户选择/中止。
 */
final class MethodMenuUi {

    /**
     * Implemented by the activity that can display the menu page; show() returns null when the
     * current activity does not implement it.
     */
    interface Host {
        void showMethodMenu(Request request);
    }

    /**
     * State shared between the waiting thread and the UI: the outcome fields are volatile because
     * the UI thread writes them and the waiter reads them.
     */
    static final class Request {
        final DdTextSessionAdapter adapter;
        final String methodLabel;
        final List<String> options;
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Stays -1 unless an option is chosen.
         */
        volatile int selection = -1;
        volatile boolean aborted;
        volatile boolean completed;
        /**
         * Session that was active before swapSession; sessionSwapped makes swapping and restoring
         * happen at most once each per swap.
         */
        private DdSessionApi previousSession;
        private boolean sessionSwapped;

        Request(DdTextSessionAdapter adapter, String methodLabel, List<String> options) {
            this.adapter = adapter;
            this.methodLabel = methodLabel != null ? methodLabel : "";
            this.options = options;
        }

        /** 在菜单页生命周期内绑定方法专用菜单 adapter。 */
        void swapSession() {
            if (sessionSwapped) {
                return;
            }
            previousSession = HhcNative.getDdSession();
            HhcNative.setDdSession(adapter);
            sessionSwapped = true;
        }

        void restoreSession() {
            if (!sessionSwapped) {
                return;
            }
            // Puts back exactly what was active before the swap, including null.
            HhcNative.setDdSession(previousSession);
            sessionSwapped = false;
        }

        void finishOption(int selectIndex) {
            // Only the first finish counts, so a timeout abort after a selection, or a second tap,
            // changes nothing and the latch is counted down once.
            if (completed) return;
            completed = true;
            selection = selectIndex;
            restoreSession();
            latch.countDown();
        }

        void finishAbort() {
            if (completed) return;
            completed = true;
            aborted = true;
            restoreSession();
            latch.countDown();
        }
    }

    private static final long WAIT_MINUTES = 30;

    /**
     * Single slot; each show() replaces it, and it is cleared when that show() returns.
     */
    private static volatile Request sCurrent;

    private MethodMenuUi() {
    }

    static Request current() {
        return sCurrent;
    }

    /** 是否有方法 MENU 页面请求正在进行。 */
    static boolean isShowing() {
        return sCurrent != null;
    }

    /** 阻塞展示方法 MENU 页面，直至用户选择或中止。 */
    static MethodUiResult show(Context bridgeCtx, MethodUiRequest.Menu menuRequest) {
        DdMenuSession menuSession = menuRequest.getMethodMenu();
        // Returns null without showing anything when the menu session or context is missing, or
        // when the top activity cannot host the page.
        if (menuSession == null || bridgeCtx == null) {
            return null;
        }
        Activity activity = HhcApp.getCurrentActivity();
        if (!(activity instanceof Host)) {
            return null;
        }
        List<String> options = optionsOf(menuRequest.getButtonText());
        DdTextSessionAdapter adapter = new DdTextSessionAdapter(bridgeCtx, menuSession, false);
        Request request = new Request(adapter, menuRequest.getMethodLabel(), options);
        // Published before the UI thread is asked to show the page, so the fragment's onCreate
        // finds it.
        sCurrent = request;
        Host host = (Host) activity;
        activity.runOnUiThread(() -> host.showMethodMenu(request));
        try {
            if (!request.latch.await(WAIT_MINUTES, TimeUnit.MINUTES)) {
                // If no answer comes within 30 minutes, the request is aborted so the caller is
                // not held forever.
                request.finishAbort();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and treats the interruption as an abort.
            Thread.currentThread().interrupt();
            request.finishAbort();
        } finally {
            sCurrent = null;
            // Runs on every exit path, after the session has been restored, so listeners can
            // redraw for the previous session.
            HhcNative.notifyLayerChanged();
        }
        // An abort wins; otherwise the stored index is returned as the selection.
        if (request.aborted) {
            return MethodUiResult.Aborted.INSTANCE;
        }
        return new MethodUiResult.Selected(request.selection);
    }

    /**
     * Decodes the bytes as UTF-8 and reads the option array that
     * DdDialogMethodUiHandler.menuOptions returns, with missing entries becoming "". A null input
     * gives an empty list, and a parse failure keeps the options added so far.
     */
    static List<String> optionsOf(byte[] buttonText) {
        List<String> options = new ArrayList<>();
        if (buttonText == null) {
            return options;
        }
        String raw = new String(buttonText, StandardCharsets.UTF_8);
        try {
            JSONArray arr = DdDialogMethodUiHandler.menuOptions(raw);
            for (int i = 0; i < arr.length(); i++) {
                options.add(arr.optString(i, ""));
            }
        } catch (Exception e) {
            // 无法解析时保留已取得的选项
        }
        return options;
    }
}
