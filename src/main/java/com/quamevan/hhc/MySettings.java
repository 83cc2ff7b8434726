/*
 * Static accessors for app-wide settings, backed by the default SharedPreferences and the app's
 * language. Several getters return a fixed default while the app instance is unavailable, and the
 * setters do nothing then. Developer mode is stored as a UTC epoch day and is on only during that
 * same day; an older boolean flag is converted to today's day the first time it is read.
 */
package com.quamevan.hhc;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quamevan.hhc.login.OfflineLicense;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * My Settings
 * <p>
 * app global preference.
 */
public class MySettings {

    /**
     * get app language
     *
     * @return "ENGLISH" or "中文"
     */
    public static String getMenuLanguage() {
        return HhcApp.isChineseUi() ? "中文" : "ENGLISH";
    }

    /**
     * get hart device role
     *
     * @return role value from preference "pref_hart_role"
     */
    public static int getHhcRole() {
        // The role is stored as a string and parsed here; a stored value that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .getString("pref_hart_role", "1"));
    }

    /** 通信自动重试次数（0=不重试），取值范围 0..3 */
    public static int getCommRetryCount() {
        HhcApp ctx = HhcApp.getInstance();
        if (ctx == null) return 2;
        // 偏好值可能是字符串，也可能被返回为 Integer
        Object raw = PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .getAll().get("pref_comm_retry");
        int v = 2;
        if (raw instanceof String) {
            try { v = Integer.parseInt((String) raw); } catch (NumberFormatException ignore) { }
        } else if (raw instanceof Integer) {
            v = (Integer) raw;
        }
        // Clamped to 0..3: "5" gives 3, "-1" gives 0, and a missing or non-numeric value gives 2.
        return Math.max(0, Math.min(3, v));
    }

    /** 设备描述目录入口是否可见：开发者模式或离线版。 */
    public static boolean isDdCatalogEntryVisible() {
        if (isDeveloperMode()) {
            return true;
        }
        // Outside developer mode, the entry is shown only in the offline build.
        return OfflineLicense.isOfflineBuild(HhcApp.getInstance());
    }

    /** 设备描述目录是否显示 */
    public static boolean isDdCatalogVisible() {
        return PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .getBoolean("pref_show_dd_catalog", false);
    }

    public static void setDdCatalogVisible(boolean visible) {
        PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .edit().putBoolean("pref_show_dd_catalog", visible).apply();
    }

    /** 开发者模式有效日：设置项保存时记录的 UTC 日历日；旧版布尔模式迁移为当天 */
    private static long developerModeDay() {
        if (HhcApp.getInstance() == null) return Long.MIN_VALUE;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                HhcApp.getInstance());
        // Long.MIN_VALUE marks "never enabled" and can never match a real day.
        long day = prefs.getLong("pref_developer_day", Long.MIN_VALUE);
        // A leftover true flag becomes today's day and is cleared in the same edit, so this
        // conversion happens once.
        if (day == Long.MIN_VALUE && prefs.getBoolean("pref_developer_mode", false)) {
            day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
            prefs.edit().putLong("pref_developer_day", day)
                    .putBoolean("pref_developer_mode", false).apply();
        }
        return day;
    }

    public static boolean isDeveloperMode() {
        long day = developerModeDay();
        // If developer mode was enabled on epoch day 20000, this is true throughout that UTC day
        // and false from the next day, with nothing written.
        return day != Long.MIN_VALUE
                && day == LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    /** 开关由用户进设置保存开启/关闭；当天校验由 isDeveloperMode 用 LocalDate 判断 */
    public static void setDeveloperMode(boolean enabled) {
        if (HhcApp.getInstance() == null) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                HhcApp.getInstance()).edit();
        if (enabled) {
            editor.putLong("pref_developer_day", LocalDate.now(ZoneOffset.UTC).toEpochDay());
        } else {
            editor.remove("pref_developer_day");
        }
        // The old boolean is cleared on every save so the one-time conversion cannot turn
        // developer mode back on.
        editor.putBoolean("pref_developer_mode", false).apply();
    }

    public static String getVirtualEndpoint() {
        if (HhcApp.getInstance() == null) return "";
        return PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .getString("pref_virtual_endpoint", "");
    }

    public static void setVirtualEndpoint(String endpoint) {
        if (HhcApp.getInstance() == null) return;
        PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .edit().putString("pref_virtual_endpoint", endpoint != null ? endpoint : "").apply();
    }

    /**
     * 全局默认：主菜单控件布局
     *   false = 列表（默认，setting off）
     *   true  = 网格（用户在设置里打开）
     */
    public static boolean getToolsGridLayout() {
        if (HhcApp.getInstance() == null) return false;
        return PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .getBoolean("pref_tools_grid_layout", false);
    }

    public static void setToolsGridLayout(boolean grid) {
        if (HhcApp.getInstance() == null) return;
        PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance())
                .edit().putBoolean("pref_tools_grid_layout", grid).apply();
    }

    /**
     * status bar var in main view
     *
     * @return PV/AO or Loop Current
     */
    public static int getVarInStatusBar() {
        // Returns PV_AO regardless of any stored preference.
        return VarInStatusBar.PV_AO;
    }

    /** status bar */
    static class VarInStatusBar {
        public static final int PV_AO = 0;
        public static final int LOOP_CURRENT = 1;
    }
}
