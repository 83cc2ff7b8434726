/*
 * Returns one device identifier per process. get tries ANDROID_ID and, if that cannot be read or
 * fails isUsable, reuses or creates a random UUID in private preferences. The result is memoised
 * in sCached, and get is synchronized on the class. deviceOrAppId keeps a caller's id that passes
 * isUsable and otherwise substitutes get.
 */
package com.quamevan.hhc.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quamevan.hhc.HhcApp;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 设备标识。优先使用 {@code Settings.Secure#ANDROID_ID}；不可用（为空、格式不符、
 * 全零或已知无效值）或读取异常时，回退到持久化在 {@link SharedPreferences} 的
 * 随机 UUID（生成一次并跨启动复用）。
 */
public final class DeviceId {

    private static final String TAG = "DeviceId";
    private static final String PREFS = "login_device";
    private static final String KEY_FALLBACK = "fallback_id";
    /**
     * 8 to 128 letters, digits, dots, underscores, colons or hyphens; a 36-character UUID string
     * passes.
     */
    private static final Pattern ALLOWED = Pattern.compile("^[A-Za-z0-9._:-]{8,128}$");
    private static final Pattern ALL_ZERO = Pattern.compile("^0+$");
    // 视为不可用的占位标识。
    private static final String USB_NO_MAC = "usb-no-mac";
    private static final String BAD_LEGACY_ID = "9774d56d682e549c";

    /**
     * Set once and never cleared, so a changed ANDROID_ID is not seen until the process restarts.
     */
    private static String sCached;

    private DeviceId() {
    }

    public static synchronized String get() {
        if (sCached != null) {
            return sCached;
        }
        String id = null;
        try {
            id = Settings.Secure.getString(HhcApp.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // 取不到 ANDROID_ID 时由下方回退兜底,绝不让调用方崩溃
            Log.e(TAG, "read ANDROID_ID failed: " + e);
        }
        if (isUsable(id)) {
            sCached = id;
            return sCached;
        }

        SharedPreferences sp = HhcApp.getInstance()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String fallback = sp.getString(KEY_FALLBACK, null);
        // A stored value that fails isUsable is replaced too. apply writes asynchronously, but
        // sCached already holds the value for this process.
        if (!isUsable(fallback)) {
            fallback = UUID.randomUUID().toString();
            sp.edit().putString(KEY_FALLBACK, fallback).apply();
        }
        sCached = fallback;
        return sCached;
    }

    public static boolean isUsable(String id) {
        return isValid(id)
                && !ALL_ZERO.matcher(id).matches()
                && !BAD_LEGACY_ID.equalsIgnoreCase(id)
                && !USB_NO_MAC.equalsIgnoreCase(id);
    }

    public static String deviceOrAppId(String id) {
        if (isUsable(id)) {
            return id;
        }
        return get();
    }

    private static boolean isValid(String id) {
        return !TextUtils.isEmpty(id) && ALLOWED.matcher(id).matches();
    }
}
