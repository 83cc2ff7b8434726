/*
 * Hides CSS focus outlines in a WebView's current page by injecting a global style through
 * JavaScript.
 */
package com.quamevan.hhc.utils;

import android.webkit.WebView;

/**
 * {@link android.webkit.WebView} 通用小工具。
 *
 * <p>需要去掉全局聚焦框的 WebView 调一行即可：
 * <pre>WebViewUtils.disableFocusRing(webView);</pre>
 */
public final class WebViewUtils {

    private WebViewUtils() {}

    /**
     * 注入一段 JS，全局 *:focus { outline:none !important; }；
     * 按 style 的 id 判重，同一页面只注入一次。
     */
    private static final String REMOVE_FOCUS_RING_JS = "(function(){"
            + "if(document.getElementById('hhc-no-focus-ring'))return;"
            + "var s=document.createElement('style');"
            + "s.id='hhc-no-focus-ring';"
            + "s.textContent='*:focus{outline:none !important;}';"
            + "(document.head||document.documentElement).appendChild(s);"
            + "})()";

    public static void disableFocusRing(WebView webView) {
        if (webView == null) return;
        // The script checks for its style id first, so repeat calls on one page add nothing; a
        // newly loaded page needs another call.
        webView.evaluateJavascript(REMOVE_FOCUS_RING_JS, null);
    }
}
