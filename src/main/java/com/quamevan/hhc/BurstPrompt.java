/*
 * Shows a cancelable dialog that names the device by its short address in hex and gives the burst
 * count. The positive button asks HhcNative to turn burst mode off and shows a toast only when
 * requestBurstOff returns true. The negative button and cancelling both call
 * HhcNative.dismissBurst, and only the negative button also shows a hint toast.
 */
package com.quamevan.hhc;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.utils.HexUtils;
import com.quamevan.hhc.utils.UiUtils;

/**
 * Asks the operator whether to turn off the burst mode detected on a device.
 */
final class BurstPrompt {
    private BurstPrompt() { }

    static void show(final Activity activity, byte[] shortAddress, int burstCount) {
        // Returns early because a dialog cannot be shown on an activity that is finishing or
        // already destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.burst_detected_title)
                .setMessage(activity.getString(R.string.burst_detected_message,
                        HexUtils.bytesToHex(shortAddress), burstCount))
                .setPositiveButton(R.string.burst_turn_off, (d, w) -> {
                    // When this returns false, no feedback is shown.
                    if (HhcNative.requestBurstOff()) {
                        UiUtils.quickToast(activity.getString(R.string.burst_turn_off_queued));
                    }
                })
                .setNegativeButton(R.string.burst_keep, (d, w) -> {
                    HhcNative.dismissBurst();
                    UiUtils.quickToast(activity.getString(R.string.burst_keep_hint));
                })
                .setOnCancelListener(d -> HhcNative.dismissBurst())
                .setCancelable(true)
                .show();
    }
}
