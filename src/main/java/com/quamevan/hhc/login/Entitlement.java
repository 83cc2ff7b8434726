/*
 * Turns login-session and offline-licence state into one BlockReason. isAdvancedAllowed and
 * blockExpiresAt both call blockReason, so they cannot disagree. Checks run in a fixed priority:
 * offline licence, guest, the session's advanced state, lite scope, then local expiry comparisons
 * against server time.
 */
package com.quamevan.hhc.login;

import android.content.Context;

import com.quamevan.hhc.HhcApp;

/**
 * App 内拦截判定。只有 {@link #blockReason(Context)} 返回 NONE 时
 * {@link #isAdvancedAllowed(Context)} 才返回 true；不能使用的原因统一由
 * {@link #blockReason(Context)} 推导。
 */
public final class Entitlement {

    /**
     * App 打开前的一个互斥拦截原因。
     * UI 层只负责把原因映射为文案；状态判定在本类中完成。
     */
    public enum BlockReason {
        /** 没有拦截：离线授权或有效会话允许打开。 */
        NONE,
        /** 登录用户从未开始试用。 */
        TRIAL_NOT_STARTED,
        /** 登录用户的试用期已结束。 */
        TRIAL_EXPIRED,
        /** 当前设备已经使用过试用。 */
        TRIAL_DEVICE_USED,
        /** 正式授权已过期。 */
        LICENSE_EXPIRED,
        /** 企业资产授权已过期。 */
        ASSET_EXPIRED,
        /** 访客或 lite 授权范围。 */
        LITE_SCOPE
    }

    private Entitlement() {
    }

    /**
     * 当前是否允许使用完整功能。
     */
    public static boolean isAdvancedAllowed(Context ctx) {
        return blockReason(ctx) == BlockReason.NONE;
    }

    /**
     * 统一推导"为什么不能打开"。
     *
     * <p>该方法与 {@link #isAdvancedAllowed(Context)} 使用同一份判断。访客返回 LITE_SCOPE。</p>
     */
    public static BlockReason blockReason(Context ctx) {
        // A null context falls back to the application; if there is neither, nothing is blocked.
        Context appContext = ctx == null ? HhcApp.getInstance() : ctx;
        if (appContext == null) {
            return BlockReason.NONE;
        }
        if (OfflineLicense.isValid(appContext)) {
            return BlockReason.NONE;
        }
        if (LoginSession.isGuest()) {
            return BlockReason.LITE_SCOPE;
        }
        // 1 allows at once and 0 denies. Any other value leaves the answer to the local expiry
        // checks below.
        int advanced = LoginSession.getAdvancedAllowedState();
        if (advanced == 1) {
            return BlockReason.NONE;
        }
        String scope = LoginSession.getLicenseScope();
        if ("lite".equals(scope) || "scope_lite".equals(LoginSession.getBlockReason())) {
            return BlockReason.LITE_SCOPE;
        }
        // Server milliseconds are cut to seconds, so every end time below is compared as Unix
        // seconds.
        long now = LoginSession.serverNowMs() / 1000L;
        if (advanced == 0) {
            if (LoginSession.isEnterprise()) {
                long assetEnd = LoginSession.getAssetExpiresAt();
                // A denied enterprise account is ASSET_EXPIRED only when a positive asset end has
                // been reached; otherwise it reports LICENSE_EXPIRED.
                return assetEnd > 0 && now >= assetEnd
                        ? BlockReason.ASSET_EXPIRED : BlockReason.LICENSE_EXPIRED;
            }
            String type = LoginSession.getLicenseType();
            long licenseEnd = LoginSession.getLicenseExpiresAt();
            // No licence type and no end time is treated as never licensed, so the trial-device
            // flag picks the reason.
            if (type.isEmpty() && licenseEnd <= 0) {
                return LoginSession.isTrialDeviceUsed()
                        ? BlockReason.TRIAL_DEVICE_USED : BlockReason.TRIAL_NOT_STARTED;
            }
            return "trial".equals(type) ? BlockReason.TRIAL_EXPIRED : BlockReason.LICENSE_EXPIRED;
        }
        // With the V3 scope model, no local expiry check runs.
        if (LoginSession.hasScopeModelV3()) {
            return BlockReason.NONE;
        }
        if (LoginSession.isLicensePermanent()) {
            return BlockReason.NONE;
        }
        long licenseEnd = LoginSession.getLicenseExpiresAt();
        if (licenseEnd > 0) {
            // An end time counts as reached when now equals it: now 1000 with end 1000 is expired.
            return now < licenseEnd ? BlockReason.NONE : BlockReason.LICENSE_EXPIRED;
        }
        if (LoginSession.isEnterprise()) {
            long assetEnd = LoginSession.getAssetExpiresAt();
            // An enterprise without an asset end is not limited by time.
            if (assetEnd <= 0) {
                return BlockReason.NONE;
            }
            return now < assetEnd ? BlockReason.NONE : BlockReason.ASSET_EXPIRED;
        }
        long trialEnd = LoginSession.getTrialEndAt();
        if (trialEnd > 0) {
            return now < trialEnd ? BlockReason.NONE : BlockReason.TRIAL_EXPIRED;
        }
        return LoginSession.isTrialDeviceUsed()
                ? BlockReason.TRIAL_DEVICE_USED : BlockReason.TRIAL_NOT_STARTED;
    }

    /** 对应 {@link #blockReason(Context)} 的到期/失效时刻；无精确时刻返回 0。 */
    public static long blockExpiresAt(Context ctx) {
        switch (blockReason(ctx)) {
            case LICENSE_EXPIRED:
            case TRIAL_EXPIRED:
                long licenseEnd = LoginSession.getLicenseExpiresAt();
                // Each expiry reason prefers its own end time and otherwise returns the other
                // field as is.
                return licenseEnd > 0 ? licenseEnd : LoginSession.getAssetExpiresAt();
            case ASSET_EXPIRED:
                long assetEnd = LoginSession.getAssetExpiresAt();
                return assetEnd > 0 ? assetEnd : LoginSession.getLicenseExpiresAt();
            case NONE:
            case TRIAL_NOT_STARTED:
            case TRIAL_DEVICE_USED:
            case LITE_SCOPE:
            default:
                return 0L;
        }
    }
}
