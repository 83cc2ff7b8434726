/*
 * Puts the calling activity into or out of lock task mode, but only when this app is the device
 * owner. apply() first reads the current lock task state from ActivityManager. In developer mode
 * it only stops a lock task that is already running. Otherwise it rebuilds the allowed-package
 * list from this app plus the helper packages that resolve on the device, limits lock task
 * features to system info, and starts lock task if none is active. Every failure is logged and
 * swallowed, so callers get no result and may call it repeatedly.
 */
package com.quamevan.hhc.admin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.quamevan.hhc.MySettings;
import com.quamevan.hhc.utils.V6Log;

/**
 * 锁屏任务（Lock Task）的启停与白名单。
 *
 * <p>锁屏用 {@link Activity#startLockTask()}。本 app 必须是设备所有者（Device Owner，DO），
 * 本类在运行时读取 DO 身份启停锁屏；未设 DO 时不做任何操作。</p>
 *
 * <p>白名单：
 * <ul>
 *   <li><b>用户版（默认）</b>：本应用 + 设备上实际存在的系统助手/安装器。</li>
 *   <li><b>开发者模式（{@link MySettings#isDeveloperMode()} == true）</b>：不配置白名单、保持脱离锁屏
 *       任务——调试期间随时可退出/操作系统。</li>
 * </ul></p>
 */
public final class LockTaskController {

    private static final String TAG = "LockTask";

    /** Settings 包名：白名单设置失败回退时仍尝试保留的唯一助手项。 */
    private static final String SETTINGS_PACKAGE = "com.android.settings";

    /**
     * 系统助手 / 安装相关包的候选名——用户版在 startLockTask 前加入白名单。
     * setLockTaskPackages 会整体替换白名单，故每次 apply 都重新构建。
     * 逐个用 getApplicationInfo 探测、仅注册设备上实际存在的。
     */
    private static final String[] HELPERS = {
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.miui.packageinstaller",
    };

    private LockTaskController() {}

    /**
     * 应用当前模式对应的锁屏白名单，并按 MySettings.isDeveloperMode() 启动/退出锁屏任务（需传 Activity）。
     *
     * <p>仅作用于 Device Owner。</p>
     */
    public static void apply(Activity activity) {
        // A null or finishing activity is skipped, so callers need no lifecycle check of their own
        // before calling apply().
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Context ctx = activity.getApplicationContext();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null || !dpm.isDeviceOwnerApp(ctx.getPackageName())) {
            return;   // 未设为 Device Owner → 不安装白名单也不启动
        }
        // Both setLockTaskPackages and setLockTaskFeatures need the admin component, which is the
        // receiver that holds device-owner status.
        ComponentName admin = new ComponentName(ctx, HhcAdminReceiver.class);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Reading the state first lets repeated calls avoid restarting lock task or calling
            // stopLockTask when nothing runs; a missing ActivityManager counts as inactive.
            boolean active = am != null && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
            if (MySettings.isDeveloperMode()) {
                // 开发者模式：不改白名单、不进任务；已在锁屏中才退出。
                if (active) {
                    activity.stopLockTask();
                    V6Log.i(TAG, "开发者模式：已退出锁屏任务");
                }
                return;
            }
            // 用户版：本 app + 仅设备上实际存在的系统助手/安装器（逐个探测，缺失包跳过）。
            java.util.List<String> allow = new java.util.ArrayList<>();
            allow.add(ctx.getPackageName());
            PackageManager pm = ctx.getPackageManager();
            for (String pkg : HELPERS) {
                try {
                    // Absent packages make getApplicationInfo throw and are skipped; with only
                    // Settings and com.android.permissioncontroller installed the list becomes
                    // [own package, com.android.settings, com.android.permissioncontroller].
                    pm.getApplicationInfo(pkg, 0);
                    allow.add(pkg);
                } catch (Exception ignored) {
                }
            }
            // setLockTaskPackages 失败时回退为仅本 app（及存在时的 Settings）重设。
            try {
                dpm.setLockTaskPackages(admin, allow.toArray(new String[0]));
            } catch (Exception ie) {
                java.util.List<String> safe = new java.util.ArrayList<>();
                safe.add(ctx.getPackageName());
                try {
                    pm.getApplicationInfo(SETTINGS_PACKAGE, 0);
                    safe.add(SETTINGS_PACKAGE);
                } catch (Exception ignored) {
                }
                // This retry is not guarded; if it also throws, the outer catch logs it and lock
                // task is not started on this call.
                dpm.setLockTaskPackages(admin, safe.toArray(new String[0]));
                V6Log.w(TAG, "锁屏任务白名单回退（安装器未加入）: " + ie);
            }
            // 仅启用状态栏系统信息，其余（含通知栏）禁用。
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO);
            // Features and whitelist are reapplied even when already active; only the start itself
            // is skipped.
            if (!active) {
                activity.startLockTask();
                V6Log.i(TAG, "已进入锁屏任务（保留状态栏、禁用通知栏）");
            }
        } catch (Exception e) {
            V6Log.w(TAG, "锁屏任务设置失败: " + e);
        }
    }

}
