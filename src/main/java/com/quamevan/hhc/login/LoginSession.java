package com.quamevan.hhc.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.quamevan.hhc.HhcApp;

import org.json.JSONObject;

/**
 * Login session: phone + company profile + trial / permanent-license state.
 *
 * <p>Backward compatibility: legacy perf_app_auth may still exist.
 * migrateLegacy only clears legacy auth data instead of granting access.</p>
 *
 * <p>getAdvancedAllowedState returns a tri-state value (-1 unknown / 1 allowed / 0 blocked);
 * getBlockReason exposes the block reason code.</p>
 */
public final class LoginSession {
    private static final String TAG = "LoginSession";
    private static final String PREFS = "hhc_login";
    private static final String LEGACY_AUTH_KEY = "perf_app_auth";

    private static final String KEY_TOKEN = "token";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DEVICE_BOUND = "deviceBound";

    /** Prefix marking a token stored as plain text because Keystore encryption was unavailable. */
    private static final String PLAIN_PREFIX = "plain:";

    /** Expiry from the login response; 0 when absent. */
    private static final String KEY_EXPIRES_AT = "expiresAt";

    /** Company profile cached as JSON; empty when absent. */
    private static final String KEY_COMPANY = "company";

    /** Company code; empty when absent. */
    private static final String KEY_COMPANY_CODE = "companyCode";
    /** Trial end in Unix seconds; read only outside the v2 license model. */
    private static final String KEY_TRIAL_END = "trialEndAt";
    private static final String KEY_TRIAL_EXPIRED = "trialExpired";
    /** Whether the server marked the account as a guest trial. */
    private static final String KEY_GUEST = "guestTrial";
    private static final String KEY_PURCHASED_AT = "purchasedAt";

    /** Enterprise flag, taken from the server's autoLogin field. */
    private static final String KEY_AUTO_LOGIN = "autoLogin";
    /** Asset code; empty when absent. */
    private static final String KEY_ASSET_NO = "assetNo";
    /** Asset expiry in Unix seconds; 0 means no expiry. */
    private static final String KEY_ASSET_EXPIRES = "assetExpiresAt";
    /** Enterprise code; empty when absent. */
    private static final String KEY_ENTERPRISE_CODE = "enterpriseCode";
    /** Enterprise name; empty when absent. */
    private static final String KEY_ENTERPRISE_NAME = "enterpriseName";

    // License fields. licenseExpiresAt uses 0 = no expiry.
    private static final String KEY_LICENSE_EXPIRES = "licenseExpiresAt";
    private static final String KEY_LICENSE_TYPE = "licenseType";
    private static final String KEY_LICENSE_EXPIRED = "licenseExpired";
    /** Set when the server response carries the v2 license model fields. */
    private static final String KEY_LICENSE_MODEL_V2 = "licenseModelV2";
    private static final String KEY_LICENSE_PERMANENT = "licensePermanent";
    private static final String KEY_ADVANCED_ALLOWED = "advancedAllowed"; // -1/1/0
    private static final String KEY_BLOCK_REASON = "blockReason";
    /** Offset between server clock and device clock, in ms. */
    private static final String KEY_SERVER_OFFSET = "serverTimeOffset";
    private static final String KEY_TRIAL_AVAILABLE = "trialAvailable";
    private static final String KEY_TRIAL_DEVICE_USED = "trialDeviceUsed";
    /** Scope fields of the v3 model. */
    private static final String KEY_LICENSE_SCOPE = "licenseScope";
    private static final String KEY_BASE_SCOPE = "baseScope";
    private static final String KEY_GRANTED_SCOPE = "grantedScope";
    /** Last non-empty grantedScope. */
    private static final String KEY_LAST_GRANTED_SCOPE = "lastGrantedScope";
    private static final String KEY_GRANT_ENDED_NOTICE = "grantEndedNotice";
    /** Local flag that a trial was started on this device. Cleared only by a sync that grants a license
     *  (advancedAllowed=true or non-empty licenseType). */
    private static final String KEY_TRIAL_USED_LOCAL = "trialUsedLocal";

    /**
     * Static methods only; never instantiated.
     */
    private LoginSession() {
    }

    /**
     * Each call looks up the preferences through HhcApp.getInstance(), so the application instance
     * must exist before any method here is used.
     */
    private static SharedPreferences prefs() {
        return HhcApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether there is a login token or a valid offline license. */
    public static boolean isLoggedIn() {
        // A stored token is enough; the offline license is consulted only when there is none.
        if (!TextUtils.isEmpty(getToken())) {
            return true;
        }
        return OfflineLicense.isValid(HhcApp.getInstance());
    }

    /** Whether the device was bound by a login with phone or email. */
    public static boolean hasDeviceBound() {
        return prefs().getBoolean(KEY_DEVICE_BOUND, false);
    }

    public static String getToken() {
        String storedToken = prefs().getString(KEY_TOKEN, null);
        if (TextUtils.isEmpty(storedToken)) {
            return null;
        }
        // Checked before decryption, since a value with the plain prefix is not TokenStore output.
        if (storedToken.startsWith(PLAIN_PREFIX)) {
            // Stored as plain text because Keystore was unavailable.
            return storedToken.substring(PLAIN_PREFIX.length());
        }
        return TokenStore.decrypt(storedToken);
    }

    public static String getPhone() {
        return prefs().getString(KEY_PHONE, "");
    }

    public static String getEmail() {
        return prefs().getString(KEY_EMAIL, "");
    }

    /** Expiry from the login response; 0 when absent. */
    public static long getExpiresAt() {
        return prefs().getLong(KEY_EXPIRES_AT, 0L);
    }

    /** Company code; empty when absent. */
    public static String getCompanyCode() {
        return prefs().getString(KEY_COMPANY_CODE, "");
    }

    /** Whether the last stored response used the v2 license model. */
    private static boolean isLicenseModelV2() {
        return prefs().getBoolean(KEY_LICENSE_MODEL_V2, false);
    }

    /**
     * Trial end in Unix seconds. In the v2 model this is the license expiry of a trial license, otherwise 0.
     */
    public static long getTrialEndAt() {
        if (isLicenseModelV2()) {
            // Trial end follows licenseExpiresAt only for license type "trial". Any other type
            // gives 0, which getTrialRemainingDays reports as 0 days.
            return "trial".equals(getLicenseType()) ? getLicenseExpiresAt() : 0L;
        }
        return prefs().getLong(KEY_TRIAL_END, 0L);
    }

    public static long getPurchasedAt() {
        return prefs().getLong(KEY_PURCHASED_AT, 0L);
    }

    /** Enterprise device: the server sent autoLogin=true. */
    public static boolean isEnterprise() {
        return prefs().getBoolean(KEY_AUTO_LOGIN, false);
    }

    /** Guest trial account as marked by the server (guestTrial=true). */
    public static boolean isGuest() {
        return prefs().getBoolean(KEY_GUEST, false);
    }

    /** Marks the account as a guest locally. */
    public static void markGuest() {
        prefs().edit().putBoolean(KEY_GUEST, true).apply();
    }

    /**
     * Trial availability: -1 unknown / 1 available / 0 unavailable.
     * In the v2 model it is derived locally: available only when no trial was used on this device
     * and no license is held.
     */
    public static int getTrialAvailableState() {
        if (isLicenseModelV2()) {
            // A trial already started on this device rules out a new one before any license check.
            if (isTrialDeviceUsed()) {
                return 0;
            }
            // Any stored type, any expiry, or advanced access set to allowed counts as holding a
            // license. An unknown (-1) advanced state does not.
            final boolean hasLicense = !getLicenseType().isEmpty()
                    || getLicenseExpiresAt() > 0L
                    || getAdvancedAllowedState() == 1;
            return hasLicense ? 0 : 1;
        }
        // Outside v2 the server's trialAvailable value is returned as stored; it is -1 when the
        // last login response lacked the key.
        return prefs().getInt(KEY_TRIAL_AVAILABLE, -1);
    }

    public static boolean isTrialAvailable() {
        return getTrialAvailableState() == 1;
    }

    /** Whether a trial was already used on this device. */
    public static boolean isTrialDeviceUsed() {
        if (isLicenseModelV2()) {
            // The v2 model trusts the local flag rather than the server value.
            return prefs().getBoolean(KEY_TRIAL_USED_LOCAL, false);
        }
        // An unknown (-1) server value counts as not used.
        return prefs().getInt(KEY_TRIAL_DEVICE_USED, -1) == 1;
    }

    /**
     * Records that a trial was started on this device. Cleared only when a license is granted.
     */
    public static void markTrialDeviceUsed() {
        prefs().edit().putBoolean(KEY_TRIAL_USED_LOCAL, true).apply();
    }

    /** Clears trialUsedLocal when the response grants a license (advancedAllowed=true or
     *  non-empty licenseType); otherwise the flag is kept. */
    private static void clearTrialUsedIfAuthorized(final JSONObject from) {
        if (from == null) {
            return;
        }
        final boolean advancedAllowed = from.optBoolean("advancedAllowed", false);
        // The isNull check is needed because optString turns a JSON null into the text "null",
        // which would count as a non-empty license type.
        final String licenseType = from.isNull("licenseType") ? "" : from.optString("licenseType", "");
        if (advancedAllowed || !licenseType.isEmpty()) {
            prefs().edit().remove(KEY_TRIAL_USED_LOCAL).apply();
        }
    }

    /** Asset code; empty when absent. */
    public static String getAssetNo() {
        return prefs().getString(KEY_ASSET_NO, "");
    }

    /** Enterprise code; empty when absent. */
    public static String getEnterpriseCode() {
        return prefs().getString(KEY_ENTERPRISE_CODE, "");
    }

    /** Enterprise name; empty when absent. */
    public static String getEnterpriseName() {
        return prefs().getString(KEY_ENTERPRISE_NAME, "");
    }

    /** Asset expiry in Unix seconds; 0 = no expiry. */
    public static long getAssetExpiresAt() {
        return prefs().getLong(KEY_ASSET_EXPIRES, 0L);
    }

    /** License expiry in Unix seconds; 0 = no expiry. */
    public static long getLicenseExpiresAt() {
        return prefs().getLong(KEY_LICENSE_EXPIRES, 0L);
    }

    /** License type (e.g. trial); empty when absent. */
    public static String getLicenseType() {
        return prefs().getString(KEY_LICENSE_TYPE, "");
    }

    /** License scope; empty when absent. */
    public static String getLicenseScope() {
        return prefs().getString(KEY_LICENSE_SCOPE, "");
    }

    /** Base scope; empty when absent. */
    public static String getBaseScope() {
        return prefs().getString(KEY_BASE_SCOPE, "");
    }

    /** Currently granted scope; empty when absent. */
    public static String getGrantedScope() {
        return prefs().getString(KEY_GRANTED_SCOPE, "");
    }

    /** Last non-empty grantedScope. */
    public static String getLastGrantedScope() {
        return prefs().getString(KEY_LAST_GRANTED_SCOPE, "");
    }

    /** Whether a v3 scope (baseScope or grantedScope) is stored. */
    public static boolean hasScopeModelV3() {
        return !getBaseScope().isEmpty() || !getGrantedScope().isEmpty();
    }

    /**
     * When a response clears a previously non-empty grantedScope, stores a grant-ended notice.
     * A non-empty grantedScope drops any pending notice. Responses without grantedScope change nothing.
     */
    private static void noteGrantChange(final SharedPreferences.Editor editor, final JSONObject from) {
        // A missing grantedScope key leaves any pending notice alone; an explicit null is treated
        // as an empty scope.
        if (from == null || !from.has(KEY_GRANTED_SCOPE)) {
            return;
        }
        final String prevGranted = getGrantedScope();
        final String nextGranted = from.isNull(KEY_GRANTED_SCOPE)
                ? "" : from.optString(KEY_GRANTED_SCOPE, "");
        if (!prevGranted.isEmpty() && nextGranted.isEmpty()) {
            // Target scope: licenseScope, else baseScope.
            String toScope = from.isNull(KEY_LICENSE_SCOPE)
                    ? "" : from.optString(KEY_LICENSE_SCOPE, "");
            // licenseScope takes precedence and baseScope is the fallback target; the target is
            // empty when both are missing or null.
            if (toScope.isEmpty()) {
                toScope = !from.isNull(KEY_BASE_SCOPE)
                        ? from.optString(KEY_BASE_SCOPE, "") : "";
            }
            try {
                // Uses the stored license expiry: the grant counts as revoked when the license has no expiry
                // or was not within a minute of its end.
                final long endAt = getLicenseExpiresAt();
                // A grant that ends within the last 60 seconds before licenseExpiresAt counts as a
                // natural expiry. Example: endAt=1,000,000 and server now 999,950 gives 999,950 <
                // 999,940, which is false, so it is not revoked; at 999,900 it is revoked. With
                // endAt 0 it is always revoked.
                final boolean revoked = endAt <= 0L
                        || serverNowMs() / 1000L < endAt - 60L;
                final JSONObject notice = new JSONObject();
                notice.put("from", prevGranted);
                notice.put("to", toScope);
                // Stores the expiry even when it is 0, so the notice's expiresAt can be 0.
                notice.put("at", endAt);
                notice.put("trial", "trial".equals(getLicenseType()));
                notice.put("revoked", revoked);
                editor.putString(KEY_GRANT_ENDED_NOTICE, notice.toString());
            } catch (Exception ignore) {
                // Failing to store the notice is not fatal.
            }
        } else if (!nextGranted.isEmpty()) {
            editor.remove(KEY_GRANT_ENDED_NOTICE);
        }
    }

    /**
     * Returns and removes the pending grant-ended notice; null when there is none.
     */
    public static GrantEnded takeGrantEndedNotice() {
        final SharedPreferences prefs = prefs();
        final String raw = prefs.getString(KEY_GRANT_ENDED_NOTICE, null);
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        // Removed before parsing, so an unreadable notice is dropped and returned as null once
        // instead of being read again on every later call.
        prefs.edit().remove(KEY_GRANT_ENDED_NOTICE).apply();
        try {
            final JSONObject o = new JSONObject(raw);
            return new GrantEnded(
                    o.optString("from", ""),
                    o.optString("to", ""),
                    o.optLong("at", 0L),
                    o.optBoolean("trial", false),
                    o.optBoolean("revoked", false));
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Notice that a granted scope ended.
     * from: the scope that ended; to: the scope now in effect; expiresAt: stored license expiry in Unix seconds;
     * trial: whether the license was a trial; revoked: whether the grant ended before its expiry.
     */
    public static final class GrantEnded {
        public final String from;
        public final String to;
        public final long expiresAt;
        public final boolean trial;
        public final boolean revoked;

        GrantEnded(String from, String to, long expiresAt, boolean trial, boolean revoked) {
            this.from = from;
            this.to = to;
            this.expiresAt = expiresAt;
            this.trial = trial;
            this.revoked = revoked;
        }
    }

    public static boolean isLicensePermanent() {
        if (isLicenseModelV2()) {
            // v2: a license without expiry is permanent.
            return !getLicenseType().isEmpty() && getLicenseExpiresAt() <= 0L;
        }
        return prefs().getBoolean(KEY_LICENSE_PERMANENT, false);
    }

    /** Advanced access: -1 unknown / 1 allowed / 0 blocked. */
    public static int getAdvancedAllowedState() {
        return prefs().getInt(KEY_ADVANCED_ALLOWED, -1);
    }

    /** Reason code for blocked advanced access; empty when none. */
    public static String getBlockReason() {
        return prefs().getString(KEY_BLOCK_REASON, "");
    }

    /**
     * Whether the license expired. A license without expiry (licenseExpiresAt=0) never does; in the v2 model
     * the server's licenseExpired flag also counts.
     */
    public static boolean isLicenseExpired() {
        final long licenseEndAt = getLicenseExpiresAt();
        if (licenseEndAt <= 0L) {
            return false;
        }
        // The server's licenseExpired flag counts only in the v2 model and only when an expiry is
        // stored. A license with expiry 0 is never expired, even when the flag is set.
        if (isLicenseModelV2() && prefs().getBoolean(KEY_LICENSE_EXPIRED, false)) {
            return true;
        }
        return serverNowMs() / 1000L >= licenseEndAt;
    }

    /** Remaining license days, rounded up; 0 when expired or without expiry. */
    public static int getLicenseRemainingDays() {
        final long licenseEndAt = getLicenseExpiresAt();
        if (licenseEndAt <= 0L) {
            return 0;
        }
        final long remainSeconds = licenseEndAt - serverNowMs() / 1000L;
        if (remainSeconds <= 0L) {
            return 0;
        }
        // Rounds up to whole days. Example: 1 s left gives 1, 86,400 s gives 1, and 86,401 s gives
        // 2.
        return (int) ((remainSeconds + 86399L) / 86400L);
    }

    /**
     * Whether the asset expired. Never while the offline license is valid; an asset without expiry
     * (assetExpiresAt=0) never does.
     */
    public static boolean isAssetExpired() {
        // A valid offline license overrides any stored asset expiry.
        if (OfflineLicense.isValid(HhcApp.getInstance())) {
            return false;
        }
        final long assetEndAt = getAssetExpiresAt();
        if (assetEndAt <= 0L) {
            return false;
        }
        return serverNowMs() / 1000L >= assetEndAt;
    }

    /** Remaining asset days, rounded up; 0 when expired or without expiry. */
    public static int getAssetRemainingDays() {
        final long assetEndAt = getAssetExpiresAt();
        if (assetEndAt <= 0L) {
            return 0;
        }
        final long remainSeconds = assetEndAt - serverNowMs() / 1000L;
        if (remainSeconds <= 0L) {
            return 0;
        }
        // Same rounding as getLicenseRemainingDays: (remainSeconds + 86,399) / 86,400.
        return (int) ((remainSeconds + 86399L) / 86400L);
    }

    /**
     * Whether the trial expired. Never while the offline license is valid; in the v2 model only an expired
     * trial license counts.
     */
    public static boolean isTrialExpired() {
        if (OfflineLicense.isValid(HhcApp.getInstance())) {
            return false;
        }
        if (isLicenseModelV2()) {
            // In the v2 model, the trialExpired flag and the stored trialEndAt are ignored.
            return "trial".equals(getLicenseType()) && isLicenseExpired();
        }
        // Outside v2 the server flag wins over the clock; otherwise the stored trial end is
        // compared with the server-corrected time.
        if (prefs().getBoolean(KEY_TRIAL_EXPIRED, false)) {
            return true;
        }
        final long trialEndAt = getTrialEndAt();
        return trialEndAt > 0L && serverNowMs() / 1000L >= trialEndAt;
    }

    /** Remaining trial days, rounded up; 0 when expired or unknown. */
    public static int getTrialRemainingDays() {
        final long trialEndAt = getTrialEndAt();
        if (trialEndAt <= 0L) {
            return 0;
        }
        final long remainSeconds = trialEndAt - serverNowMs() / 1000L;
        if (remainSeconds <= 0L) {
            return 0;
        }
        // Same rounding as getLicenseRemainingDays. In the v2 model this uses the licence expiry
        // of a trial licence, via getTrialEndAt.
        return (int) ((remainSeconds + 86399L) / 86400L);
    }

    /** Records the server time (epoch ms) as an offset to the device clock. */
    public static void updateServerTime(final long serverTimeMs) {
        // Zero or negative server times are ignored and the stored offset is kept.
        if (serverTimeMs <= 0L) {
            return;
        }
        // Positive when the server is ahead. Example: server 1,000,500 ms and device 1,000,000 ms
        // store +500, which serverNowMs adds back.
        final long offset = serverTimeMs - System.currentTimeMillis();
        // Offsets beyond ±7 days are ignored.
        if (Math.abs(offset) > 7L * 24L * 60L * 60L * 1000L) {
            return;
        }
        prefs().edit().putLong(KEY_SERVER_OFFSET, offset).apply();
    }

    /** Current time in epoch ms, corrected by the stored server offset. */
    public static long serverNowMs() {
        return System.currentTimeMillis() + prefs().getLong(KEY_SERVER_OFFSET, 0L);
    }

    /**
     * The cached company profile as JSON; null when absent or unreadable.
     */
    public static JSONObject getCompany() {
        final String raw = prefs().getString(KEY_COMPANY, "");
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            Log.e(TAG, "parse cached company failed: " + e);
            return null;
        }
    }

    /** Persists a login response; ignored without a token. */
    public static void saveLogin(final JSONObject from) {
        if (from == null) {
            return;
        }
        // Without a token nothing is written, not even the profile fields.
        final String token = from.optString("token", "");
        if (TextUtils.isEmpty(token)) {
            return;
        }
        // The token is encrypted by TokenStore; falls back to plain text when Keystore is unavailable.
        String securedToken = TokenStore.encrypt(token);
        // A null result from encrypt selects the prefixed plain-text form, which getToken
        // recognises.
        if (securedToken == null) {
            android.util.Log.w(TAG, "Keystore unavailable, token stored as plain text");
            securedToken = PLAIN_PREFIX + token;
        }

        final String phone = from.isNull("phone") ? "" : from.optString("phone", "");
        final String email = from.isNull("email") ? "" : from.optString("email", "");
        final String companyCode = from.isNull("companyCode")
                ? "" : from.optString("companyCode", "");
        final JSONObject companyObject = from.optJSONObject("company");
        final JSONObject assetObject = from.optJSONObject("asset");
        final String assetNo = assetObject == null || assetObject.isNull("assetNo")
                ? "" : assetObject.optString("assetNo", "");
        final long assetExpiresAt = assetObject == null || assetObject.isNull("expiresAt")
                ? 0L : assetObject.optLong("expiresAt", 0L);
        final JSONObject enterpriseObject = from.optJSONObject("enterprise");
        String enterpriseCode = enterpriseObject == null || enterpriseObject.isNull("code")
                ? "" : enterpriseObject.optString("code", "");
        String enterpriseName = enterpriseObject == null || enterpriseObject.isNull("name")
                ? "" : enterpriseObject.optString("name", "");
        // Top-level enterpriseCode / enterpriseName override the enterprise object.
        if (from.has(KEY_ENTERPRISE_CODE)) {
            enterpriseCode = from.isNull(KEY_ENTERPRISE_CODE)
                    ? "" : from.optString(KEY_ENTERPRISE_CODE, "");
        }
        if (from.has(KEY_ENTERPRISE_NAME)) {
            enterpriseName = from.isNull(KEY_ENTERPRISE_NAME)
                    ? "" : from.optString(KEY_ENTERPRISE_NAME, "");
        }
        // Bound when the response has a phone or email, or the device was already bound.
        final boolean hasBinding = !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(email);
        // Once true, this stays true through later logins, and clear does not remove it.
        final boolean deviceBound = hasBinding || hasDeviceBound();

        // Recomputed on every login, so a response without licenseType and advancedAllowed turns
        // the v2 model off. updateProfile only ever turns it on.
        final boolean licenseV2 = from.has("licenseType") || from.has("advancedAllowed");
        // False unless the key is present and true.
        final boolean licenseExpired = from.has("licenseExpired")
                && from.optBoolean("licenseExpired", false);
        // A missing scope key keeps the stored value; null stores an empty scope.
        final String licenseScope = from.has(KEY_LICENSE_SCOPE)
                ? (from.isNull(KEY_LICENSE_SCOPE) ? "" : from.optString(KEY_LICENSE_SCOPE, ""))
                : getLicenseScope();
        final String baseScope = from.has(KEY_BASE_SCOPE)
                ? (from.isNull(KEY_BASE_SCOPE) ? "" : from.optString(KEY_BASE_SCOPE, ""))
                : getBaseScope();
        final String grantedScope = from.has(KEY_GRANTED_SCOPE)
                ? (from.isNull(KEY_GRANTED_SCOPE) ? "" : from.optString(KEY_GRANTED_SCOPE, ""))
                : getGrantedScope();
        // An empty or cleared grantedScope keeps the previous lastGrantedScope, so the key holds
        // the last non-empty grant across revocations.
        final String lastGranted = grantedScope.isEmpty()
                ? getLastGrantedScope() : grantedScope;
        final SharedPreferences.Editor editor = prefs().edit()
                .putString(KEY_TOKEN, securedToken)
                .putString(KEY_PHONE, phone)
                .putString(KEY_EMAIL, email)
                .putBoolean(KEY_DEVICE_BOUND, deviceBound)
                .putLong(KEY_EXPIRES_AT, from.optLong(KEY_EXPIRES_AT, 0L))
                .putString(KEY_COMPANY_CODE, companyCode)
                .putString(KEY_COMPANY, companyObject == null ? "" : companyObject.toString())
                .putLong(KEY_TRIAL_END,
                        from.isNull("trialEndAt") ? 0L : from.optLong("trialEndAt", 0L))
                .putBoolean(KEY_TRIAL_EXPIRED, from.optBoolean("trialExpired", false))
                .putLong(KEY_PURCHASED_AT,
                        from.isNull("purchasedAt") ? 0L : from.optLong("purchasedAt", 0L))
                .putBoolean(KEY_AUTO_LOGIN, from.optBoolean("autoLogin", false))
                .putBoolean(KEY_GUEST, from.optBoolean(KEY_GUEST, false))
                .putInt(KEY_TRIAL_AVAILABLE,
                        from.has(KEY_TRIAL_AVAILABLE)
                                ? (from.optBoolean(KEY_TRIAL_AVAILABLE, false) ? 1 : 0) : -1)
                .putInt(KEY_TRIAL_DEVICE_USED,
                        from.has(KEY_TRIAL_DEVICE_USED)
                                ? (from.optBoolean(KEY_TRIAL_DEVICE_USED, false) ? 1 : 0) : -1)
                .putString(KEY_ASSET_NO, assetNo)
                .putLong(KEY_ASSET_EXPIRES, assetExpiresAt)
                .putString(KEY_ENTERPRISE_CODE, enterpriseCode)
                .putString(KEY_ENTERPRISE_NAME, enterpriseName)
                .putLong(KEY_LICENSE_EXPIRES,
                        from.isNull("licenseExpiresAt") ? 0L : from.optLong("licenseExpiresAt", 0L))
                .putString(KEY_LICENSE_TYPE,
                        from.isNull("licenseType") ? "" : from.optString("licenseType", ""))
                .putBoolean(KEY_LICENSE_MODEL_V2, licenseV2)
                .putBoolean(KEY_LICENSE_EXPIRED, licenseExpired)
                .putBoolean(KEY_LICENSE_PERMANENT, from.optBoolean("licensePermanent", false))
                .putInt(KEY_ADVANCED_ALLOWED,
                        from.has("advancedAllowed")
                                ? (from.optBoolean("advancedAllowed", false) ? 1 : 0) : -1)
                .putString(KEY_BLOCK_REASON,
                        from.isNull("blockReason") ? "" : from.optString("blockReason", ""))
                .putString(KEY_LICENSE_SCOPE, licenseScope)
                .putString(KEY_BASE_SCOPE, baseScope)
                .putString(KEY_GRANTED_SCOPE, grantedScope)
                .putString(KEY_LAST_GRANTED_SCOPE, lastGranted);
        // Compares against the still stored grantedScope and records a grant-ended notice in the same edit.
        noteGrantChange(editor, from);
        // Applied only after noteGrantChange, because noteGrantChange reads the previous
        // grantedScope from storage. Applying first would compare the new value with itself, and
        // no grant-ended notice would ever be recorded.
        editor.apply();
        // Runs as a separate edit after the session is applied. Only a response granting a license
        // removes the local trial flag.
        clearTrialUsedIfAuthorized(from);

        CompanyProfile.saveCompany(companyObject);
        clearLegacyAuth();
        OfflineLicense.saveFromSession(HhcApp.getInstance());
    }

    /**
     * Partially updates the stored profile: only keys present in the response are written.
     */
    public static void updateProfile(final JSONObject from) {
        if (from == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs().edit();
        // Runs before any put is applied, so getGrantedScope still returns the stored value that
        // the response is compared against.
        noteGrantChange(editor, from);
        final JSONObject companyObject = from.optJSONObject("company");
        if (companyObject != null) {
            editor.putString(KEY_COMPANY, companyObject.toString());
            // The company profile store is updated only when the response carries a company
            // object.
            CompanyProfile.saveCompany(companyObject);
        }
        if (from.has(KEY_COMPANY_CODE)) {
            editor.putString(KEY_COMPANY_CODE, from.isNull(KEY_COMPANY_CODE)
                    ? "" : from.optString(KEY_COMPANY_CODE, ""));
        }
        if (from.has(KEY_EMAIL)) {
            editor.putString(KEY_EMAIL, from.isNull(KEY_EMAIL)
                    ? "" : from.optString(KEY_EMAIL, ""));
        }
        // Only sets the flag; a partial update never switches back out of the v2 model.
        if (from.has("licenseType") || from.has("advancedAllowed")) {
            editor.putBoolean(KEY_LICENSE_MODEL_V2, true);
        }
        if (from.has(KEY_LICENSE_EXPIRED)) {
            editor.putBoolean(KEY_LICENSE_EXPIRED, from.optBoolean(KEY_LICENSE_EXPIRED, false));
        }
        if (from.has(KEY_TRIAL_END)) {
            editor.putLong(KEY_TRIAL_END,
                    from.isNull(KEY_TRIAL_END) ? 0L : from.optLong(KEY_TRIAL_END, 0L));
        }
        if (from.has(KEY_TRIAL_EXPIRED)) {
            editor.putBoolean(KEY_TRIAL_EXPIRED, from.optBoolean(KEY_TRIAL_EXPIRED, false));
        }
        if (from.has(KEY_GUEST)) {
            editor.putBoolean(KEY_GUEST, from.optBoolean(KEY_GUEST, false));
        }
        if (from.has(KEY_TRIAL_AVAILABLE)) {
            editor.putInt(KEY_TRIAL_AVAILABLE,
                    from.optBoolean(KEY_TRIAL_AVAILABLE, false) ? 1 : 0);
        }
        if (from.has(KEY_TRIAL_DEVICE_USED)) {
            editor.putInt(KEY_TRIAL_DEVICE_USED,
                    from.optBoolean(KEY_TRIAL_DEVICE_USED, false) ? 1 : 0);
        }
        if (from.has(KEY_PURCHASED_AT)) {
            editor.putLong(KEY_PURCHASED_AT,
                    from.isNull(KEY_PURCHASED_AT) ? 0L : from.optLong(KEY_PURCHASED_AT, 0L));
        }
        if (from.has(KEY_AUTO_LOGIN)) {
            editor.putBoolean(KEY_AUTO_LOGIN, from.optBoolean(KEY_AUTO_LOGIN, false));
        }
        final JSONObject assetObject = from.optJSONObject("asset");
        if (assetObject != null) {
            editor.putString(KEY_ASSET_NO,
                    assetObject.isNull("assetNo") ? "" : assetObject.optString("assetNo", ""));
            editor.putLong(KEY_ASSET_EXPIRES,
                    assetObject.isNull("expiresAt") ? 0L : assetObject.optLong("expiresAt", 0L));
        }
        final JSONObject enterpriseObject = from.optJSONObject("enterprise");
        if (enterpriseObject != null) {
            editor.putString(KEY_ENTERPRISE_CODE, enterpriseObject.isNull("code")
                    ? "" : enterpriseObject.optString("code", ""));
            editor.putString(KEY_ENTERPRISE_NAME, enterpriseObject.isNull("name")
                    ? "" : enterpriseObject.optString("name", ""));
        }
        // Same precedence as saveLogin: the top-level keys are applied after the enterprise object
        // and overwrite it.
        if (from.has(KEY_ENTERPRISE_CODE)) {
            editor.putString(KEY_ENTERPRISE_CODE, from.isNull(KEY_ENTERPRISE_CODE)
                    ? "" : from.optString(KEY_ENTERPRISE_CODE, ""));
        }
        if (from.has(KEY_ENTERPRISE_NAME)) {
            editor.putString(KEY_ENTERPRISE_NAME, from.isNull(KEY_ENTERPRISE_NAME)
                    ? "" : from.optString(KEY_ENTERPRISE_NAME, ""));
        }
        // null stores 0, i.e. no expiry.
        if (from.has(KEY_LICENSE_EXPIRES)) {
            editor.putLong(KEY_LICENSE_EXPIRES,
                    from.isNull(KEY_LICENSE_EXPIRES)
                            ? 0L : from.optLong(KEY_LICENSE_EXPIRES, 0L));
        }
        if (from.has(KEY_LICENSE_TYPE)) {
            editor.putString(KEY_LICENSE_TYPE, from.isNull(KEY_LICENSE_TYPE)
                    ? "" : from.optString(KEY_LICENSE_TYPE, ""));
        }
        // Scope fields are written only when present and mark the v2 model.
        if (from.has(KEY_LICENSE_SCOPE)) {
            editor.putString(KEY_LICENSE_SCOPE,
                    from.isNull(KEY_LICENSE_SCOPE) ? "" : from.optString(KEY_LICENSE_SCOPE, ""));
            // Any scope key, even a null one, marks the v2 model.
            editor.putBoolean(KEY_LICENSE_MODEL_V2, true);
        }
        if (from.has(KEY_BASE_SCOPE)) {
            editor.putString(KEY_BASE_SCOPE,
                    from.isNull(KEY_BASE_SCOPE) ? "" : from.optString(KEY_BASE_SCOPE, ""));
            editor.putBoolean(KEY_LICENSE_MODEL_V2, true);
        }
        if (from.has(KEY_GRANTED_SCOPE)) {
            final String grantedScope = from.isNull(KEY_GRANTED_SCOPE)
                    ? "" : from.optString(KEY_GRANTED_SCOPE, "");
            editor.putString(KEY_GRANTED_SCOPE, grantedScope);
            // Same rule as saveLogin: an empty grantedScope leaves lastGrantedScope untouched.
            if (!grantedScope.isEmpty()) {
                editor.putString(KEY_LAST_GRANTED_SCOPE, grantedScope);
            }
            editor.putBoolean(KEY_LICENSE_MODEL_V2, true);
        }
        if (from.has(KEY_LICENSE_PERMANENT)) {
            editor.putBoolean(KEY_LICENSE_PERMANENT, from.optBoolean(KEY_LICENSE_PERMANENT, false));
        }
        if (from.has(KEY_ADVANCED_ALLOWED)) {
            editor.putInt(KEY_ADVANCED_ALLOWED,
                    from.optBoolean(KEY_ADVANCED_ALLOWED, false) ? 1 : 0);
        }
        if (from.has(KEY_BLOCK_REASON)) {
            editor.putString(KEY_BLOCK_REASON, from.isNull(KEY_BLOCK_REASON)
                    ? "" : from.optString(KEY_BLOCK_REASON, ""));
        }
        editor.apply();
        clearTrialUsedIfAuthorized(from);
    }

    /**
     * Applies the session embedded in a signed offline license. It rewrites the full session, overwriting
     * any prior or trial state, and resets the online trial fields.
     */
    static void applyLicense(final JSONObject fromSession) {
        final String token = fromSession.optString("token", "");
        final SharedPreferences.Editor editor = prefs().edit();
        // An empty token removes any stored token, so isLoggedIn then depends on the offline
        // license alone.
        if (TextUtils.isEmpty(token)) {
            editor.remove(KEY_TOKEN);
        } else {
            editor.putString(KEY_TOKEN, TokenStore.encrypt(token));
        }
        editor.putString(KEY_PHONE, fromSession.optString(KEY_PHONE, ""));
        editor.putString(KEY_EMAIL, fromSession.optString(KEY_EMAIL, ""));
        editor.putString(KEY_COMPANY_CODE, fromSession.optString(KEY_COMPANY_CODE, ""));
        // Stored as the raw text from the session; getCompany parses it later and returns null if
        // it is not valid JSON.
        editor.putString(KEY_COMPANY, fromSession.optString(KEY_COMPANY, ""));
        // Mark the v2 model and reset the online-trial fields.
        editor.putBoolean(KEY_LICENSE_MODEL_V2, true);
        editor.putLong(KEY_TRIAL_END, 0L);
        editor.putBoolean(KEY_TRIAL_EXPIRED, false);
        editor.putBoolean(KEY_GUEST, false);
        editor.putInt(KEY_TRIAL_AVAILABLE, 0);
        editor.putInt(KEY_TRIAL_DEVICE_USED, 0);
        editor.putLong(KEY_PURCHASED_AT, fromSession.optLong(KEY_PURCHASED_AT, 0L));
        editor.putBoolean(KEY_AUTO_LOGIN, fromSession.optBoolean(KEY_AUTO_LOGIN, false));
        editor.putString(KEY_ASSET_NO, fromSession.optString(KEY_ASSET_NO, ""));
        // Asset expiry is always reset to 0, so isAssetExpired is false after this whatever the
        // asset code.
        editor.putLong(KEY_ASSET_EXPIRES, 0L);
        editor.putString(KEY_ENTERPRISE_CODE, fromSession.optString(KEY_ENTERPRISE_CODE, ""));
        editor.putString(KEY_ENTERPRISE_NAME, fromSession.optString(KEY_ENTERPRISE_NAME, ""));
        editor.putLong(KEY_LICENSE_EXPIRES, fromSession.optLong(KEY_LICENSE_EXPIRES, 0L));
        editor.putString(KEY_LICENSE_TYPE, fromSession.optString(KEY_LICENSE_TYPE, ""));
        // Without a licenseExpired flag in the session, the flag is derived from the expiry and
        // the server-corrected clock. Example: licenseExpiresAt=1,700,000,000 and server now
        // 1,700,000,001 stores true; licenseExpiresAt=0 stores false.
        editor.putBoolean(KEY_LICENSE_EXPIRED, fromSession.has(KEY_LICENSE_EXPIRED)
                ? fromSession.optBoolean(KEY_LICENSE_EXPIRED, false)
                : (fromSession.optLong(KEY_LICENSE_EXPIRES, 0L) > 0L
                && serverNowMs() / 1000L >= fromSession.optLong(KEY_LICENSE_EXPIRES, 0L)));
        editor.putBoolean(KEY_LICENSE_PERMANENT, fromSession.optBoolean(KEY_LICENSE_PERMANENT, false));
        // Unlike saveLogin, which stores -1 when advancedAllowed is missing, a session without the
        // key is stored as allowed (1).
        editor.putInt(KEY_ADVANCED_ALLOWED,
                fromSession.has(KEY_ADVANCED_ALLOWED)
                        ? (fromSession.optBoolean(KEY_ADVANCED_ALLOWED, true) ? 1 : 0) : 1);
        editor.putString(KEY_BLOCK_REASON, fromSession.optString(KEY_BLOCK_REASON, ""));
        editor.putBoolean(KEY_DEVICE_BOUND, fromSession.optBoolean(KEY_DEVICE_BOUND, false));
        editor.apply();
        // Reads advancedAllowed from the session with a false default. A session lacking the key
        // therefore clears trialUsedLocal only when it carries a non-empty licenseType, even
        // though 1 was stored above.
        clearTrialUsedIfAuthorized(fromSession);
        CompanyProfile.saveCompany(fromSession.optString(KEY_COMPANY, ""));
        clearLegacyAuth();
    }

    /** Clears only the cached company; the rest of the session stays. */
    public static void clearCompanyProfile() {
        prefs().edit()
                .remove(KEY_COMPANY)
                .remove(KEY_COMPANY_CODE)
                .apply();
    }

    /**
     * Removes the session and license keys but leaves deviceBound, trialUsedLocal and
     * serverTimeOffset stored, so a trial start and the clock correction survive this call.
     */
    public static void clear() {
        prefs().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_PHONE)
                .remove(KEY_EMAIL)
                .remove(KEY_EXPIRES_AT)
                .remove(KEY_COMPANY)
                .remove(KEY_COMPANY_CODE)
                .remove(KEY_TRIAL_END)
                .remove(KEY_TRIAL_EXPIRED)
                .remove(KEY_PURCHASED_AT)
                .remove(KEY_AUTO_LOGIN)
                .remove(KEY_ASSET_NO)
                .remove(KEY_ASSET_EXPIRES)
                .remove(KEY_ENTERPRISE_CODE)
                .remove(KEY_ENTERPRISE_NAME)
                .remove(KEY_LICENSE_EXPIRES)
                .remove(KEY_LICENSE_TYPE)
                .remove(KEY_LICENSE_EXPIRED)
                .remove(KEY_LICENSE_MODEL_V2)
                .remove(KEY_LICENSE_PERMANENT)
                .remove(KEY_ADVANCED_ALLOWED)
                .remove(KEY_BLOCK_REASON)
                .remove(KEY_LICENSE_SCOPE)
                .remove(KEY_BASE_SCOPE)
                .remove(KEY_GRANTED_SCOPE)
                .remove(KEY_LAST_GRANTED_SCOPE)
                .remove(KEY_GRANT_ENDED_NOTICE)
                .remove(KEY_GUEST)
                .remove(KEY_TRIAL_AVAILABLE)
                .remove(KEY_TRIAL_DEVICE_USED)
                .apply();
        clearLegacyAuth();
    }

    /**
     * One-time cleanup entry: clears legacy auth data.
     */
    public static void migrateLegacy() {
        clearLegacyAuth();
    }

    /** Removes the legacy auth entry from the default preferences. */
    private static void clearLegacyAuth() {
        try {
            // Any failure is logged and not rethrown to saveLogin, applyLicense or clear.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance());
            // Removing only when present avoids an edit when there is nothing to clear.
            if (preferences.contains(LEGACY_AUTH_KEY)) {
                preferences.edit().remove(LEGACY_AUTH_KEY).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "clear legacy auth failed: " + e);
        }
    }
}
