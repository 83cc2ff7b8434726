package com.quamevan.hhc.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * HHC 设备所有者（Device Owner，DO）管理组件。
 *
 * 设为 DO 后，{@link LockTaskController} 以本组件为 admin 配置锁屏任务白名单与特性。
 */
public class HhcAdminReceiver extends DeviceAdminReceiver {
}
