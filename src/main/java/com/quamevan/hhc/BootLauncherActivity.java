/*
 * Shows a placeholder screen until the user's storage is unlocked after boot, then opens
 * WelcomeActivity. Four paths can trigger the launch: the check in onCreate, the
 * ACTION_USER_UNLOCKED broadcast, a 500 ms poll on the main looper, and a recheck in onResume.
 * launchMain is guarded by the launched flag, so only the first trigger takes effect, and it
 * cancels pending polls and unregisters the receiver.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class BootLauncherActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 500 ms until the user is unlocked, so the launch still happens if the
     * broadcast never arrives.
     */
    private final Runnable unlockPoll = new Runnable() {
        @Override
        public void run() {
            if (isUserUnlocked()) {
                launchMain();
            } else {
                handler.postDelayed(this, 500L);
            }
        }
    };

    private BroadcastReceiver unlockReceiver;
    /**
     * Set by the first launchMain call; later calls from the receiver, the poll or onResume return
     * at once.
     */
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isUserUnlocked()) {
            launchMain();
            return;
        }

        TextView text = new TextView(this);
        text.setText(R.string.boot_launcher_starting);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        text.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        text.setGravity(Gravity.CENTER);
        setContentView(text);

        unlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                    launchMain();
                }
            }
        };
        try {
            ContextCompat.registerReceiver(this, unlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Throwable ignored) {
            // The poll below remains the fallback if registration fails.
        }

        // Checks again after registering, which covers an unlock that happened between the first
        // check and the registration, when the broadcast would have been missed.
        if (isUserUnlocked()) {
            launchMain();
        } else {
            handler.postDelayed(unlockPoll, 500L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isUserUnlocked()) {
            launchMain();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a poll that is still pending so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (unlockReceiver != null) {
            try {
                unregisterReceiver(unlockReceiver);
            } catch (Throwable ignored) {
            }
            unlockReceiver = null;
        }
        super.onDestroy();
    }

    private boolean isUserUnlocked() {
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        // A missing UserManager counts as unlocked, so the launch never waits forever.
        return userManager == null || userManager.isUserUnlocked();
    }

    private void launchMain() {
        if (launched) {
            return;
        }
        launched = true;
        handler.removeCallbacksAndMessages(null);
        if (unlockReceiver != null) {
            try {
                unregisterReceiver(unlockReceiver);
            } catch (Throwable ignored) {
            }
            unlockReceiver = null;
        }
        Intent next = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP removes any copy of WelcomeActivity already above it in the task, so the new
        // one starts from a fresh stack.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(next);
        // Finishing removes this screen from the back stack, so Back does not return to it.
        finish();
    }
}
