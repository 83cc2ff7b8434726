package com.quamevan.hhc.admin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * ADB 状态控制。
 *
 * 运行时开启/关闭 ADB，并能读出当前状态。
 * 写入 Settings.Global 需要 WRITE_SECURE_SETTINGS 权限；未授予时写入会抛 SecurityException，
 * 此时 {@link #setEnabled} 返回 false。
 *
 * "ADB 调试" 仅指 adb_enabled；"开发者选项" 单独看 development_settings_enabled，
 * 关闭 ADB 时不改开发者选项的状态，开启 ADB 时才将其置 1。
 */
public final class AdbController {

    private AdbController() {}

    /** ADB 当前是否开启（{@code Settings.Global.adb_enabled}）。 */
    public static boolean isEnabled(Context ctx) {
        // An unset key reads as 0, so a missing value counts as disabled.
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /** 是否已具备写 Settings.Global 的权限（WRITE_SECURE_SETTINGS 已授予）。 */
    public static boolean canWrite(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 设置 ADB 开关。开启时同时打开"开发者选项"总开关。
     * 返回是否成功（写入抛 SecurityException / IllegalArgumentException → 失败）。
     */
    public static boolean setEnabled(Context ctx, boolean on) {
        // Developer options are switched on before ADB and are never switched off here. If that
        // first write throws, the ADB write is not attempted.
        try {
            if (on) {
                // 开发者选项总开关
                Settings.Global.putInt(ctx.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
            }
            Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, on ? 1 : 0);
            return isEnabled(ctx) == on;   // 回读验证实际生效
        } catch (SecurityException | IllegalArgumentException e) {
            // A failure here may come after developer options were already set to 1, so that
            // setting can stay changed.
            return false;
        }
    }
}
