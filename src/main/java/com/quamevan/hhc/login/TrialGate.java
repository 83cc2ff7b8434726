/*
 * Turns license and session state from LoginSession, Entitlement, OfflineLicense and
 * CompanyProfile into status strings and Material dialogs for locked, expired, scope-required,
 * grant-ended and expiring cases, plus purchase and contact entry points. Most dialogs build a
 * base message first and then pass it to appendContacts, which adds phone and email lines, a
 * dealer fallback when neither exists, and a device-id hint for guests. Guests are routed to their
 * own dialogs, whose login button clears the session and restarts LoginActivity in a fresh task.
 * All expiry values are epoch seconds and are shown through formatDate.
 */
package com.quamevan.hhc.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.LoginActivity;
import com.quamevan.hhc.PurchaseWebActivity;
import com.quamevan.hhc.R;
import com.quamevan.hhc.login.Entitlement.BlockReason;
import com.quamevan.hhc.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 授权状态、到期提示与商务联系入口
 */
public final class TrialGate {

    /** 商务模式：高级功能到期/购买仅展示 CompanyProfile 电话/邮箱 */
    public static final boolean PURCHASE_CONTACT_ONLY = true;

    /**
     * Upper bound of the reminder window in showTrialRemaining: the dialog appears only for 1 to 7
     * remaining days, so 8 or 0 days show nothing.
     */
    private static final int LICENSE_REMIND_DAYS = 7;

    /**
     * Only static helpers, so instances are never created.
     */
    private TrialGate() {
    }

    /**
     * Same as the four-argument form, with no callback to run when the dialog closes.
     */
    public static void showAdvancedLocked(Activity activity, BlockReason reason, long expiresAt) {
        showAdvancedLocked(activity, reason, expiresAt, null);
    }

    /**
     * A LITE_SCOPE reason is handed to showLiteScopeRequired with an empty scope, which picks the
     * guest or lite-tier dialog; every other reason gets a dated or undated locked message. If the
     * activity is null or finishing, the method returns before anything is shown and onDismiss is
     * not called.
     */
    public static void showAdvancedLocked(Activity activity, BlockReason reason, long expiresAt, @Nullable Runnable onDismiss) {
        if (activity == null || activity.isFinishing()) return;
        if (reason == BlockReason.LITE_SCOPE) {
            showLiteScopeRequired(activity, "", onDismiss);
            return;
        }
        String baseMsg = advancedLockedMessage(activity, reason, expiresAt);
        StringBuilder msg = new StringBuilder(baseMsg);
        appendContacts(activity, msg);
        // The close button has no listener and simply dismisses; the dismiss listener then runs
        // onDismiss, whether the dialog closed by button, back press or outside tap.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(titleFor(reason))
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .setOnDismissListener(d -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    /**
     * TRIAL_NOT_STARTED gets the paused title; every other reason, including TRIAL_DEVICE_USED,
     * gets the expired title.
     */
    private static int titleFor(BlockReason reason) {
        return reason == BlockReason.TRIAL_NOT_STARTED
                ? R.string.trial_paused_title
                : R.string.advanced_expired_title;
    }

    /**
     * Checks run in order: a trial that has not started gets the paused text and a device-used
     * trial gets the undated text, both ignoring expiresAt; other reasons show the date only when
     * expiresAt is positive, so 0 or a negative value falls to the undated text.
     */
    private static String advancedLockedMessage(Activity a, BlockReason reason, long expiresAt) {
        if (reason == BlockReason.TRIAL_NOT_STARTED) {
            return a.getString(R.string.trial_paused_msg);
        }
        if (reason == BlockReason.TRIAL_DEVICE_USED) {
            return a.getString(R.string.advanced_expired_msg_no_date);
        }
        if (expiresAt > 0) {
            return a.getString(R.string.advanced_expired_msg, formatDate(expiresAt));
        }
        return a.getString(R.string.advanced_expired_msg_no_date);
    }

    /** 登录/启动后展示授权通知 */
    public static void showStartupLicenseNotice(Activity activity, BlockReason reason, long expiresAt) {
        // Same message and title logic as showAdvancedLocked, but without the LITE_SCOPE redirect
        // and without a dismiss callback, so a LITE_SCOPE reason here gets the expired title and
        // text.
        if (activity == null || activity.isFinishing()) return;
        String base = advancedLockedMessage(activity, reason, expiresAt);
        StringBuilder msg = new StringBuilder(base);
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(titleFor(reason))
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .show();
    }

    /** 授权状态：受限时提示原因，否则展示联系方式与续费引导 */
    public static void showLicenseInfo(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        BlockReason reason = Entitlement.blockReason(activity);
        // These reasons do not block the user here, so the dialog shows only contact details
        // rather than a lock message.
        if (reason == BlockReason.NONE
                || reason == BlockReason.TRIAL_NOT_STARTED
                || reason == BlockReason.LITE_SCOPE) {
            StringBuilder msg = new StringBuilder();
            appendContacts(activity, msg);
            // The builder starts empty and appendContacts prefixes each line with a newline, so
            // trim removes the leading break; for example "\nTel: 123" becomes "Tel: 123". The
            // dealer fallback covers the case where nothing remains after trimming.
            String contactMsg = msg.toString().trim();
            if (contactMsg.isEmpty()) {
                contactMsg = activity.getString(R.string.contact_fallback_dealer);
            }
            // Only a license scope equal to "max", in any case, gets the plain status title; every
            // other scope gets the purchase-oriented title.
            boolean adminOrMax = "max".equalsIgnoreCase(LoginSession.getLicenseScope());
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(adminOrMax
                            ? R.string.license_status_title
                            : R.string.license_status_purchase_title)
                    .setMessage(contactMsg)
                    .setNegativeButton(R.string.trial_close, null)
                    .show();
            return;
        }
        // Blocking reasons take their date from Entitlement.blockExpiresAt, not from the session's
        // license expiry.
        String base = advancedLockedMessage(activity, reason, Entitlement.blockExpiresAt(activity));
        StringBuilder msg = new StringBuilder(base);
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(titleFor(reason))
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .show();
    }

    public static String bindSummary(Context context) {
        if (context == null) return "";
        if (LoginSession.isEnterprise()) {
            String name = LoginSession.getEnterpriseName();
            if (TextUtils.isEmpty(name)) {
                return context.getString(R.string.license_bind_enterprise_unknown);
            }
            return context.getString(R.string.license_bind_enterprise, name);
        }
        if (LoginSession.isGuest()) {
            return context.getString(R.string.guest_bind_summary);
        }
        String email = LoginSession.getEmail();
        if (!TextUtils.isEmpty(email)) {
            return context.getString(R.string.license_bind_email, maskEmail(email));
        }
        String phone = LoginSession.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            return context.getString(R.string.license_bind_personal, maskPhone(phone));
        }
        return context.getString(R.string.license_bind_personal_unknown);
    }

    /**
     * The expiry is the license expiry in epoch seconds; for an enterprise account without one,
     * the asset lease expiry is used instead and flagged as assetLicense so an elapsed lease can
     * be reported as plainly expired.
     */
    public static String licenseSummary(Context context) {
        if (context == null) return "";
        if (LoginSession.isGuest()) {
            return context.getString(R.string.license_status_guest);
        }
        String grantScope = LoginSession.getGrantedScope();
        String baseScope = LoginSession.getLicenseScope();
        String tier = currentTier(context);
        long tierExpiresAt = LoginSession.getLicenseExpiresAt();
        boolean assetLicense = false;
        if (tierExpiresAt <= 0 && LoginSession.isEnterprise()) {
            long a = LoginSession.getAssetExpiresAt();
            if (a > 0) {
                tierExpiresAt = a;
                assetLicense = true;
            }
        }
        // When a granted scope exists, the label uses the license scope if set, otherwise the
        // grant, and the date is shown whenever it is positive, with no comparison against the
        // current time in this branch.
        if (!grantScope.isEmpty()) {
            String shown = baseScope.isEmpty() ? grantScope : baseScope;
            if (tierExpiresAt > 0) {
                return context.getString(R.string.license_status_grant_valid,
                        tierLabel(context, shown), formatDate(tierExpiresAt));
            }
            return context.getString(R.string.license_status_base, tierLabel(context, shown));
        }
        // currentTier resolves to a non-empty value for an offline license, a scope, or an
        // enterprise account, so those cases all end up in this branch.
        if (!TextUtils.isEmpty(tier)) {
            String baseLabel = context.getString(R.string.license_status_base, tierLabel(context, tier));
            if (tierExpiresAt > 0) {
                // serverNowMs is in milliseconds and the expiry is in seconds, hence the division;
                // for example 1000500 ms becomes 1000 s, and an expiry of 1001 still counts as
                // valid.
                long now = LoginSession.serverNowMs() / 1000;
                if (now < tierExpiresAt) {
                    return context.getString(R.string.license_status_grant_valid,
                            tierLabel(context, tier), formatDate(tierExpiresAt));
                }
                // An elapsed asset lease is reported as expired with its date instead of as a
                // grant that ended.
                if (assetLicense) {
                    return context.getString(R.string.license_status_expired, formatDate(tierExpiresAt));
                }
                // Otherwise the text says the account fell back to its base tier, naming the last
                // granted scope when one was recorded.
                String last = LoginSession.getLastGrantedScope();
                if (!last.isEmpty()) {
                    return context.getString(R.string.license_status_base_grant_ended,
                            baseLabel, tierLabel(context, last));
                }
                return context.getString(R.string.license_status_base_grant_ended_unknown, baseLabel);
            }
            return baseLabel;
        }
        // Reached only when no tier resolved; the expired check and the remaining-day count come
        // from LoginSession rather than from comparing the time here.
        if (tierExpiresAt > 0) {
            if (LoginSession.isLicenseExpired()) {
                return context.getString(R.string.license_status_expired, formatDate(tierExpiresAt));
            }
            return context.getString(R.string.license_status_valid,
                    formatDate(tierExpiresAt), LoginSession.getLicenseRemainingDays());
        }
        if ("lite".equals(baseScope)) {
            return context.getString(R.string.license_status_scope_lite);
        }
        if ("pro".equals(baseScope)) {
            return context.getString(R.string.license_status_scope_pro);
        }
        if (LoginSession.isLicensePermanent()) {
            return context.getString(R.string.license_status_permanent);
        }
        // An advanced-allowed state of 0 means no license; any other state falls through to the
        // permanent text.
        if (LoginSession.getAdvancedAllowedState() == 0) {
            return context.getString(R.string.license_status_no_license);
        }
        return context.getString(R.string.license_status_permanent);
    }

    /**
     * With a resolved tier, the subtitle is a current-tier header plus the login guide; otherwise
     * it is the full licenseSummary plus the guide, and joinLines drops whichever part is empty.
     */
    public static String licenseSubtitle(Context context) {
        if (context == null) return "";
        String guide = context.getString(R.string.login_notice_body);
        String tier = currentTier(context);
        if (TextUtils.isEmpty(tier)) {
            return joinLines(licenseSummary(context), guide);
        }
        String header = context.getString(R.string.license_sub_current_tier, tierLabel(context, tier));
        return joinLines(header, guide);
    }

    /** 当前有效档位，用于标题与权限提示 */
    private static String currentTier(Context context) {
        // Precedence: a valid offline license gives "max", a guest gives "lite", then the license
        // scope or grant when a grant exists, then the base scope, then the license scope, then
        // "max" for enterprise, else empty. For example, grant "max" with license scope "pro"
        // resolves to "pro".
        if (OfflineLicense.isValid(context)) {
            return "max";
        }
        if (LoginSession.isGuest()) {
            return "lite";
        }
        String grant = LoginSession.getGrantedScope();
        String base = LoginSession.getLicenseScope();
        if (!grant.isEmpty()) {
            return base.isEmpty() ? grant : base;
        }
        String tier = LoginSession.getBaseScope();
        if (!tier.isEmpty()) {
            return tier;
        }
        if (!base.isEmpty()) {
            return base;
        }
        if (LoginSession.isEnterprise()) {
            return "max";
        }
        return "";
    }

    /**
     * Null or empty parts are skipped and a newline is placed only between kept parts, so ("",
     * "a", null, "b") gives "a\nb".
     */
    private static String joinLines(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line == null || line.isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /** 档位不足：需升级到指定 scope */
    public static void showScopeRequired(Activity activity, String requiredScope, @Nullable Runnable onDismiss) {
        // An empty required scope defaults to "pro"; the message names the current scope only when
        // LoginSession has one and otherwise uses the unknown-current wording.
        if (activity == null || activity.isFinishing()) return;
        String need = scopeLabel(activity, TextUtils.isEmpty(requiredScope)
                ? "pro" : requiredScope);
        String current = LoginSession.getLicenseScope();
        String msg = TextUtils.isEmpty(current)
                ? activity.getString(R.string.scope_required_msg_unknown, need)
                : activity.getString(R.string.scope_required_msg,
                        scopeLabel(activity, current), need);
        StringBuilder body = new StringBuilder(msg);
        appendContacts(activity, body);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.scope_required_title, need))
                .setMessage(body)
                .setNegativeButton(R.string.trial_close, null)
                .setOnDismissListener(d -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    /** 免费档功能引导 */
    public static void showLiteScopeRequired(Activity activity, String requiredScope, @Nullable Runnable onDismiss) {
        // A non-empty required scope goes to the guest or signed-in scope dialog; an empty one
        // goes to the guest locked dialog or to the generic lite-tier message below.
        if (activity == null || activity.isFinishing()) return;
        if (!TextUtils.isEmpty(requiredScope)) {
            if (LoginSession.isGuest()) {
                showGuestScopeRequired(activity, requiredScope, onDismiss);
            } else {
                showScopeRequired(activity, requiredScope, onDismiss);
            }
            return;
        }
        if (LoginSession.isGuest()) {
            showGuestAdvancedLocked(activity, null, onDismiss);
            return;
        }
        StringBuilder msg = new StringBuilder(activity.getString(R.string.lite_scope_required_msg));
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.lite_scope_required_title)
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .setOnDismissListener(d -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    /**
     * Only "max", in any case, gets the max-specific text; "pro" and any other scope get the pro
     * text, while the title still shows the scope's own label.
     */
    private static void showGuestScopeRequired(Activity activity, String requiredScope, @Nullable Runnable onDismiss) {
        String need = scopeLabel(activity, requiredScope);
        String msg = "max".equalsIgnoreCase(requiredScope)
                ? activity.getString(R.string.guest_max_required_msg)
                : activity.getString(R.string.guest_pro_required_msg);
        showGuestDialog(activity,
                activity.getString(R.string.scope_required_title, need),
                msg,
                onDismiss);
    }

    /**
     * The only call shown passes null, so that path uses the lite-tier title; a non-empty scope
     * would put its label in the title instead.
     */
    private static void showGuestAdvancedLocked(Activity activity, String requiredScope, @Nullable Runnable onDismiss) {
        CharSequence title;
        if (TextUtils.isEmpty(requiredScope)) {
            title = activity.getString(R.string.lite_scope_required_title);
        } else {
            title = activity.getString(R.string.scope_required_title,
                    scopeLabel(activity, requiredScope));
        }
        showGuestDialog(activity, title,
                activity.getString(R.string.guest_advanced_msg), onDismiss);
    }

    /**
     * Shared guest dialog whose positive button lets the guest sign in properly; contact lines,
     * including the device-id hint, are appended as in other dialogs.
     */
    private static void showGuestDialog(
            Activity activity, CharSequence title, String baseMsg, @Nullable Runnable onDismiss) {
        StringBuilder msg = new StringBuilder(baseMsg);
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .setPositiveButton(R.string.guest_advanced_login, (d, w) -> {
                    // The session is cleared before LoginActivity starts, and NEW_TASK with
                    // CLEAR_TASK removes the existing task, so the login screen becomes the only
                    // activity and back does not return to the guest screens.
                    LoginSession.clear();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                })
                .setOnDismissListener(d -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    /** 授权结束或被撤销后提示回退档位 */
    public static void showGrantEndedNotice(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // Returns null when there is no grant-ended event to report, in which case no dialog is
        // shown.
        LoginSession.GrantEnded ended = LoginSession.takeGrantEndedNotice();
        if (ended == null) return;
        String fromLabel = tierLabel(activity, ended.from);
        // An empty target scope falls back to the base scope, so the message still names the tier
        // the user dropped to.
        String toLabel = tierLabel(activity, ended.to.isEmpty()
                ? LoginSession.getBaseScope() : ended.to);
        String title;
        String baseMsg;
        // A revoked grant uses the revoked wording without a date; an ended grant includes its end
        // date only when expiresAt is positive.
        if (ended.revoked) {
            title = activity.getString(R.string.grant_revoked_title, fromLabel);
            baseMsg = activity.getString(R.string.grant_revoked_msg, fromLabel, toLabel);
        } else {
            title = activity.getString(R.string.grant_ended_title, fromLabel);
            baseMsg = ended.expiresAt > 0
                    ? activity.getString(R.string.grant_ended_msg, fromLabel, toLabel, formatDate(ended.expiresAt))
                    : activity.getString(R.string.grant_ended_msg_no_date, fromLabel, toLabel);
        }
        StringBuilder msg = new StringBuilder(baseMsg);
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .show();
    }

    /**
     * Matching is case-insensitive for the three known tiers; any other non-empty scope is shown
     * as its raw text, and null or empty gives "".
     */
    private static String tierLabel(Context context, String scope) {
        if ("lite".equalsIgnoreCase(scope)) {
            return context.getString(R.string.tier_lite);
        }
        if ("pro".equalsIgnoreCase(scope)) {
            return context.getString(R.string.tier_pro);
        }
        if ("max".equalsIgnoreCase(scope)) {
            return context.getString(R.string.tier_max);
        }
        return TextUtils.isEmpty(scope) ? "" : scope;
    }

    /** 从会话响应中解析所需档位 */
    public static String requiredLicense(JSONObject session) {
        // An explicit requiredLicense field wins. Otherwise "pro" is required only when
        // advancedAllowed is present and false and licenseScope is exactly "lite"; a missing
        // advancedAllowed counts as true. For example
        // {"advancedAllowed":false,"licenseScope":"lite"} gives "pro", while "Lite" gives "".
        if (session == null) return "";
        String tier = session.optString("requiredLicense", "");
        if (!TextUtils.isEmpty(tier)) return tier;
        if (!session.optBoolean("advancedAllowed", true)) {
            if ("lite".equals(session.optString("licenseScope", ""))) {
                return "pro";
            }
        }
        return "";
    }

    /**
     * Public entry to the same mapping as tierLabel.
     */
    public static String scopeLabel(Context context, String scope) {
        return tierLabel(context, scope);
    }

    /**
     * With forceFinish, the dialog cannot be cancelled and its exit button calls finishAffinity,
     * closing this activity and those below it in the task that share its affinity; without it,
     * the button only dismisses.
     */
    public static void showExpired(Activity activity, long expiresAt, boolean forceFinish) {
        if (activity == null || activity.isFinishing()) return;
        StringBuilder msg = new StringBuilder(expiresAt > 0
                ? activity.getString(R.string.advanced_expired_msg, formatDate(expiresAt))
                : activity.getString(R.string.advanced_expired_msg_no_date));
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.advanced_expired_title)
                .setMessage(msg)
                .setCancelable(!forceFinish)
                .setNegativeButton(forceFinish ? R.string.trial_exit : R.string.trial_close, (d, w) -> {
                    if (forceFinish) activity.finishAffinity();
                })
                .show();
    }

    /**
     * A device whose trial was used has no date to show, so the undated expired text is used.
     */
    public static void showDeviceTrialUsed(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        StringBuilder msg = new StringBuilder(activity.getString(R.string.advanced_expired_msg_no_date));
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.advanced_expired_title)
                .setMessage(msg)
                .setNegativeButton(R.string.trial_close, null)
                .show();
    }

    /** Asset 租约已过期提示，forceFinish 时退出 APP */
    public static void showAssetExpired(Activity activity, long expiresAt, boolean forceFinish) {
        // Same behavior as showExpired, used for asset lease expiry: a positive expiresAt adds the
        // date, and forceFinish blocks cancelling and exits on the button.
        if (activity == null || activity.isFinishing()) return;
        StringBuilder msg = new StringBuilder(expiresAt > 0
                ? activity.getString(R.string.advanced_expired_msg, formatDate(expiresAt))
                : activity.getString(R.string.advanced_expired_msg_no_date));
        appendContacts(activity, msg);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.advanced_expired_title)
                .setMessage(msg)
                .setCancelable(!forceFinish)
                .setNegativeButton(forceFinish ? R.string.trial_exit : R.string.trial_close, (d, w) -> {
                    if (forceFinish) activity.finishAffinity();
                })
                .show();
    }

    /** 授权即将到期时提示剩余天数 */
    public static void showTrialRemaining(Activity activity, @Nullable Runnable onDismiss) {
        // onDismiss still runs when nothing is shown, so a caller chaining steps behind this
        // notice keeps going.
        if (activity == null || activity.isFinishing()) {
            if (onDismiss != null) onDismiss.run();
            return;
        }
        // The license expiry and its remaining days come first; only when there is no license
        // expiry are the trial end and trial days used.
        long expiresAt = LoginSession.getLicenseExpiresAt();
        int days = LoginSession.getLicenseRemainingDays();
        if (expiresAt <= 0) {
            expiresAt = LoginSession.getTrialEndAt();
            days = LoginSession.getTrialRemainingDays();
        }
        // Shown only within the reminder window, so 1 to 7 days; 0, negative days or more than 7
        // skip the dialog and run onDismiss at once.
        if (expiresAt <= 0 || days <= 0 || days > LICENSE_REMIND_DAYS) {
            if (onDismiss != null) onDismiss.run();
            return;
        }
        String title = activity.getString(R.string.license_expiring_title);
        String msg = activity.getString(R.string.license_expiring_msg,
                formatDate(expiresAt), days);
        // Not cancelable, so the OK button is the only exit and onDismiss runs exactly through it.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    /**
     * 购买与续费：访客联系销售（电话：本机 DIAL），已登录用户打开购买页
     */
    public static void openPurchase(Activity activity) {
        // Guests get the contact dialog with their device id instead of the purchase page.
        if (activity == null || activity.isFinishing()) return;
        if (LoginSession.isGuest()) {
            showGuestPurchaseContact(activity);
            return;
        }
        activity.startActivity(new Intent(activity, PurchaseWebActivity.class));
    }

    /**
     * Only a telephone number counts; an email alone does not make this true.
     */
    public static boolean hasContact() {
        return CompanyProfile.hasTel();
    }

    /**
     * The call button is added only when a number exists; the message includes DeviceId.get() in
     * both variants.
     */
    public static void showGuestPurchaseContact(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String tel = CompanyProfile.getTel();
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.purchase_entry_title)
                .setMessage(TextUtils.isEmpty(tel)
                        ? activity.getString(R.string.guest_purchase_requires_login_no_tel, DeviceId.get())
                        : activity.getString(R.string.guest_purchase_requires_login, tel, DeviceId.get()))
                .setNegativeButton(R.string.trial_close, null);
        if (!TextUtils.isEmpty(tel)) {
            b.setPositiveButton(R.string.purchase_contact_call, (d, w) -> dial(activity, tel));
        }
        b.show();
    }

    /**
     * Same layout as the guest version, but the message has no device id.
     */
    public static void showPurchaseContact(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String tel = CompanyProfile.getTel();
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.purchase_entry_title)
                .setMessage(TextUtils.isEmpty(tel)
                        ? activity.getString(R.string.purchase_contact_msg_no_tel)
                        : activity.getString(R.string.purchase_contact_msg, tel))
                .setNegativeButton(R.string.trial_close, null);
        if (!TextUtils.isEmpty(tel)) {
            b.setPositiveButton(R.string.purchase_contact_call, (d, w) -> dial(activity, tel));
        }
        b.show();
    }

    /**
     * Spaces and hyphens are stripped, so "400-123 4567" dials "4001234567"; ACTION_DIAL only
     * opens the dialer, and any failure to start it, such as no dialer app, shows a toast instead.
     */
    private static void dial(Activity activity, String tel) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + tel.replaceAll("[\\s-]", ""))));
        } catch (Exception e) {
            UiUtils.makeToast(activity, R.string.trial_no_contact, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each appended line starts with a newline, so an empty builder ends up with a leading break.
     * The phone is localized through localSupportTel while the email is used as-is, and the dealer
     * fallback is added only when both are empty.
     */
    private static void appendContacts(Activity activity, StringBuilder msg) {
        String tel = localSupportTel(CompanyProfile.getTel());
        String email = CompanyProfile.getEmail();
        boolean hasTel = !TextUtils.isEmpty(tel);
        boolean hasEmail = !TextUtils.isEmpty(email);
        if (hasTel) {
            msg.append("\n").append(activity.getString(R.string.trial_contact_tel, tel));
        }
        if (hasEmail) {
            msg.append("\n").append(activity.getString(R.string.trial_contact_email, email));
        }
        if (!hasTel && !hasEmail) {
            msg.append("\n").append(activity.getString(R.string.contact_fallback_dealer));
        }
        if (LoginSession.isGuest()) {
            msg.append("\n").append(activity.getString(R.string.guest_bind_hint, DeviceId.get()));
        }
    }

    /** 国内号本地化：去掉 +86 / 86 前缀 */
    private static String localSupportTel(String tel) {
        // Whitespace and hyphens are removed first: "+86 138-0000-0000" becomes "13800000000". A
        // bare "86" prefix is removed only when the whole string is 13 characters, so
        // "8613800000000" becomes "13800000000" and shorter numbers starting with 86 are kept.
        if (TextUtils.isEmpty(tel)) return "";
        String one = tel.replaceAll("[\\s-]", "");
        if (one.startsWith("+86") && one.length() > 3) {
            return one.substring(3);
        }
        if (one.startsWith("86") && one.length() == 13) {
            return one.substring(2);
        }
        return one;
    }

    /**
     * Does the same number cleanup as dial, but reads the number itself and shows a toast when it
     * is empty; there is no null or finishing check on the activity.
     */
    public static void openContact(Activity activity) {
        String tel = CompanyProfile.getTel();
        if (TextUtils.isEmpty(tel)) {
            UiUtils.makeToast(activity, R.string.trial_no_contact, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel.replaceAll("[\\s-]", ""))));
        } catch (Exception e) {
            UiUtils.makeToast(activity, R.string.trial_no_contact, Toast.LENGTH_LONG).show();
        }
    }

    public static String maskEmail(String email) {
        if (TextUtils.isEmpty(email)) return "";
        int at = email.indexOf('@');
        if (at <= 0) return email;
        String local = email.substring(0, at);
        String domain = email.substring(at);
        if (local.length() <= 1) return "*" + domain;
        return local.substring(0, 1) + "***" + domain;
    }

    /**
     * Strings of up to 7 characters are returned unchanged; longer ones keep the first 3 and last
     * 4 characters, so "12345678901" becomes "123****8901".
     */
    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return "";
        if (phone.length() <= 7) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Input is epoch seconds, multiplied by 1000 for Date; zero or negative values give "-". A new
     * SimpleDateFormat per call avoids sharing an instance, since it is not thread-safe, and it
     * uses the default locale and time zone.
     */
    public static String formatDate(long epochSec) {
        if (epochSec <= 0) return "-";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(epochSec * 1000L));
    }
}
