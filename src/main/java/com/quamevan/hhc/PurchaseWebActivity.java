/*
 * Hosts a purchase web page in a WebView and hands payment off to a native screen. onCreate
 * configures the WebView, then requests a web session for the login token; the session URL's host
 * becomes allowedHost, which decides both which links stay in the WebView and whether JavaScript
 * bridge calls are honoured. Order ids from hhcapp: links and from the HhcApp bridge feed
 * openPayment, which starts PaymentActivity for a result. A successful payment finishes with
 * RESULT_OK; any other result asks the page to reset or reloads it. A missing token, a failed
 * session request or a main-frame load error switches once to PurchaseActivity.
 */
package com.quamevan.hhc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quamevan.hhc.databinding.ActivityPurchaseWebBinding;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.purchase.PurchaseApi;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class PurchaseWebActivity extends BaseActivity {

    /**
     * Request code that ties PaymentActivity's result back to onActivityResult.
     */
    private static final int REQ_PAY                = 4101;
    /**
     * Order ids must be 1 to 64 letters, digits, underscores or hyphens: "A-17_x" passes, while "a
     * b" or a 65-character id fails.
     */
    private static final Pattern ORDER_ID            = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private ActivityPurchaseWebBinding binding;
    /**
     * Null until the web session returns, and isAllowedHost rejects every host while it is empty,
     * so bridge calls made before then do nothing.
     */
    private String allowedHost;
    /**
     * Guards fallbackToNative so that several error callbacks for one load, such as a network
     * error followed by an HTTP error, show the toast and start PurchaseActivity only once.
     */
    private boolean fallbackStarted;

    /**
     * Exposed to page JavaScript as HhcApp; its methods run off the UI thread, so each one moves
     * to the UI thread before acting.
     */
    private class Bridge {
        @JavascriptInterface
        public void startPay(String orderId) {
            // Malformed ids are dropped before anything is posted to the UI thread.
            if (orderId == null || !ORDER_ID.matcher(orderId).matches()) return;
            // WebView may only be queried on the UI thread, so the trust check runs there
            runOnUiThread(() -> {
                if (isTrustedPage()) openPayment(orderId);
            });
        }

        @JavascriptInterface
        public void close() {
            // Applies the same trusted-page check as startPay before closing the screen.
            runOnUiThread(() -> {
                if (isTrustedPage()) finish();
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPurchaseWebBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.purchase_title);
        // The client and the bridge must be installed before loadWebSession loads any URL.
        setupWebView();
        loadWebSession();
    }

    private void setupWebView() {
        WebSettings settings = binding.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends "HHCApp/" and the current app version to the default agent string, so every
        // request from this WebView carries it.
        settings.setUserAgentString(settings.getUserAgentString() + " HHCApp/" + VersionManager.getCurrentVersion());
        binding.webView.addJavascriptInterface(new Bridge(), "HhcApp");
        binding.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads route through handleUrl; returning true stops the WebView from
                // loading the URL itself.
                return handleUrl(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                binding.progressWeb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                binding.progressWeb.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure falls back; a failing sub-resource such as an image
                // leaves the page on screen.
                if (request.isForMainFrame()) fallbackToNative();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Falls back on status 400 or above for the main document, for example 404 or 503.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) fallbackToNative();
            }
        });
    }

    private void loadWebSession() {
        // Without a token no session can be requested, so the native purchase screen is opened
        // directly.
        String token = LoginSession.getToken();
        if (TextUtils.isEmpty(token)) {
            fallbackToNative();
            return;
        }
        PurchaseApi.webSession(token, (code, message, session) -> {
            // The callback can arrive after the screen has closed; in that case the WebView is not
            // touched.
            if (isFinishing() || isDestroyed()) return;
            if (code != 0 || session == null || TextUtils.isEmpty(session.url)) {
                fallbackToNative();
                return;
            }
            allowedHost = Uri.parse(session.url).getHost();
            binding.webView.loadUrl(session.url);
        });
    }

    private void fallbackToNative() {
        if (fallbackStarted) return;
        fallbackStarted = true;
        Toast.makeText(this, R.string.purchase_web_failed_msg, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, PurchaseActivity.class));
        finish();
    }

    /**
     * Returns false to let the WebView load the URL and true when it is handled here; the scheme
     * is compared in lower case, so "HTTPS" counts as https.
     */
    private boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if ("hhcapp".equals(scheme)) {
            String orderId = uri.getQueryParameter("orderId");
            if (!TextUtils.isEmpty(orderId)) openPayment(orderId);
            return true;
        }
        // Only https URLs on the allowed host or its subdomains stay in the WebView; http, other
        // hosts, tel: and any other scheme go to openExternal.
        if ("https".equals(scheme) && isAllowedHost(uri.getHost())) return false;
        openExternal(uri);
        return true;
    }

    private boolean isAllowedHost(String host) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(allowedHost)) return false;
        host = host.toLowerCase(Locale.ROOT);
        String allowed = allowedHost.toLowerCase(Locale.ROOT);
        // With allowed "shop.example.com", both "shop.example.com" and "a.shop.example.com" match,
        // but "evilshop.example.com" does not, because the dot prefix is required.
        return host.equals(allowed) || host.endsWith("." + allowed);
    }

    private void openExternal(Uri uri) {
        try {
            String scheme = uri.getScheme();
            // tel: links open the dialer with the number filled in rather than placing a call;
            // every other URI is opened with ACTION_VIEW.
            Intent intent = scheme != null && "tel".equalsIgnoreCase(scheme)
                    ? new Intent(Intent.ACTION_DIAL, uri)
                    : new Intent(Intent.ACTION_VIEW, uri);
            // If no app can handle the URI, the exception is swallowed and the tap does nothing.
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void openPayment(String orderId) {
        // handleUrl reaches here without the bridge's pattern check, so both paths are validated
        // here.
        if (TextUtils.isEmpty(orderId) || !ORDER_ID.matcher(orderId).matches()) return;
        // Stops any page load in progress before the payment screen opens.
        binding.webView.stopLoading();
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("order_id", orderId);
        startActivityForResult(intent, REQ_PAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PAY) return;
        if (resultCode == RESULT_OK) {
            // A successful payment passes RESULT_OK to this screen's caller and closes it. Any
            // other result, including a cancel, keeps the page open and resets it.
            setResult(RESULT_OK);
            finish();
        } else {
            resetH5AfterPayment();
        }
    }

    private void resetH5AfterPayment() {
        if (binding == null || binding.webView == null) return;
        // Posting runs the script from the WebView's message queue on the UI thread.
        binding.webView.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            // The script calls window.HhcPurchaseReset when the page defines it and returns 'ok',
            // otherwise 'missing'. The result arrives JSON-encoded with its quotes, so it is
            // tested with contains rather than equals.
            binding.webView.evaluateJavascript(
                    "(function(){ if (typeof window.HhcPurchaseReset === 'function') { window.HhcPurchaseReset(); return 'ok'; } return 'missing'; })()",
                    result -> {
                        if (result != null && result.contains("missing")) {
                            // A page without the reset hook is reloaded instead.
                            if (!isFinishing() && !isDestroyed()) binding.webView.reload();
                        }
                    });
        });
    }

    private boolean isTrustedPage() {
        // Trust is judged by the URL currently shown, which can only be read on the UI thread; an
        // empty URL, before anything has loaded, counts as untrusted.
        String currentUrl = binding.webView.getUrl();
        if (TextUtils.isEmpty(currentUrl)) return false;
        return isAllowedHost(Uri.parse(currentUrl).getHost());
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history and leaves the screen only when there is
        // no page to go back to.
        if (binding != null && binding.webView.canGoBack()) {
            binding.webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity is torn down.
        if (binding != null) binding.webView.destroy();
        super.onDestroy();
    }
}
