/*
 * Turns a load failure into a localized message by walking the cause chain and recording which
 * known exception types appear. A DdRemoteApi.ApiException stops the walk and wins outright, with
 * its numeric code selecting the string. Otherwise flags are checked in a fixed priority: offline
 * miss, local, bad response, integrity, HTTP status, timeout, network, then an IOException at the
 * top level, else unknown.
 */
package com.quamevan.hhc;

import android.content.Context;

import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.TrialGate;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Maps DD load failures to user-facing error messages. */
final class DdLoadError {

    private DdLoadError() {}

    static String message(Context context, Throwable error) {
        DdRemoteApi.ApiException api = null;
        DdRemoteApi.HttpException http = null;
        boolean integrity = false;
        boolean missing = false;
        boolean local = false;
        boolean loginLocalNeeded = false;
        boolean timeout = false;
        boolean network = false;
        Throwable node = error;
        int depth = 0;
        // depth++ < 8 allows eight nodes, the error plus seven causes, which also ends a cyclic
        // cause chain. Flags set before an ApiException is reached are kept but ignored, because
        // api is checked first.
        while (node != null && depth++ < 8) {
            if (node instanceof DdRemoteApi.ApiException) {
                api = (DdRemoteApi.ApiException) node;
                break;
            }
            // If several HttpExceptions appear, the deepest one is kept.
            if (node instanceof DdRemoteApi.HttpException) http = (DdRemoteApi.HttpException) node;
            if (node instanceof DdIntegrityException) integrity = true;
            if (node instanceof DdBadResponseException) missing = true;
            if (node instanceof DdLocalException) local = true;
            if (node instanceof DdOfflineMissException) loginLocalNeeded = true;
            if (node instanceof SocketTimeoutException) timeout = true;
            if (node instanceof UnknownHostException
                    || node instanceof ConnectException
                    || node instanceof NoRouteToHostException) network = true;
            node = node.getCause();
        }
        if (api != null) {
            switch (api.code) {
                case 2007: return context.getString(R.string.dd_err_trial_expired);
                case 2001: return context.getString(R.string.dd_err_auth);
                // First asks TrialGate for a required license from the error data and names that
                // scope. With none, the message depends on whether the session's license scope is
                // lite.
                case 2014:
                    String required = TrialGate.requiredLicense(api.data);
                    if (!required.isEmpty()) {
                        return context.getString(R.string.dd_err_scope_required,
                                TrialGate.scopeLabel(context, required));
                    }
                    return "lite".equals(LoginSession.getLicenseScope())
                            ? context.getString(R.string.dd_err_lite_scope)
                            : context.getString(R.string.dd_err_license_required);
                case 3001: return context.getString(R.string.dd_err_not_supported);
                case 3002: return context.getString(R.string.dd_err_bad_identity);
                case 3003: return context.getString(R.string.dd_err_rate_limited);
                case 3004: return context.getString(R.string.dd_err_unavailable);
                case 3005: return context.getString(R.string.dd_err_quota);
                case 3006: return context.getString(R.string.dd_err_exact_unavailable);
                case 4004: return context.getString(R.string.dd_err_route);
                // Unmapped codes show the server's own trimmed message, or the generic unknown
                // string when that message is null or blank.
                default: return api.getMessage() != null && !api.getMessage().trim().isEmpty()
                        ? api.getMessage().trim()
                        : context.getString(R.string.dd_err_unknown);
            }
        }
        // Order settles ties: a DdLocalException wrapping a SocketTimeoutException yields the
        // builtin-missing message, not the timeout one.
        if (loginLocalNeeded) return context.getString(R.string.dd_err_offline_missing);
        if (local) return context.getString(R.string.dd_err_builtin_missing);
        if (missing) return context.getString(R.string.dd_err_bad_response);
        if (integrity) return context.getString(R.string.dd_err_integrity);
        if (http != null) {
            if (http.status == 401 || http.status == 403) return context.getString(R.string.dd_err_auth);
            if (http.status == 404) return context.getString(R.string.dd_err_route);
            if (http.status == 429) return context.getString(R.string.dd_err_rate_limited);
            // Other statuses, such as 400, fall through to the timeout and network checks.
            if (http.status >= 500) return context.getString(R.string.dd_err_server);
        }
        if (timeout) return context.getString(R.string.dd_err_timeout);
        if (network) return context.getString(R.string.dd_err_network);
        // Only the top-level error is tested here, so a plain IOException found only deeper in the
        // chain, with no flag set, still gives unknown.
        if (error instanceof IOException) return context.getString(R.string.dd_err_network);
        return context.getString(R.string.dd_err_unknown);
    }
}
