/*
 * Relaunches WelcomeActivity as a new task after the app's own package is replaced, unless the
 * user is still locked; other broadcast actions are ignored.
 */
package com.quamevan.hhc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.quamevan.hhc.utils.V6Log;

/**
 * 应用包被替换后重新拉起欢迎界面;用户未解锁时跳过。
 */
public class UpdateRestartReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdateRestart";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // A null UserManager does not block the relaunch; only a user known to be locked skips it.
        if (userManager != null && !userManager.isUserUnlocked()) {
            V6Log.i(TAG, "package replaced while user locked, skip");
            return;
        }
        Intent launch = new Intent(context, WelcomeActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP clears
        // activities above an existing WelcomeActivity in its task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(launch);
            V6Log.i(TAG, "package replaced, relaunch app");
        } catch (Exception e) {
            V6Log.e(TAG, "relaunch after update failed: " + e);
        }
    }
}
