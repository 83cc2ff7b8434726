/*
 * Checks the app's first launch: the manifest's launcher activity must be WelcomeActivity. It must
 * show the permission prompt, and its positive button must request the two Bluetooth permissions.
 */
package com.quamevan.hhc;

import androidhost.AndroidKeyStoreStandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** The launcher activity named by the manifest, started with the intent a launcher sends. */
    static Activity launch() throws ClassNotFoundException {
        // Installed before the application object is fetched and the activity built, so any
        // keystore use during startup finds it.
        AndroidKeyStoreStandIn.install();
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        // Resolves the launcher from the manifest rather than naming a class, so the test follows
        // whatever activity the manifest declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        // Loaded by name and checked with asSubclass, which throws if the component is not an
        // Activity.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible; idling the main looper afterwards runs
        // anything posted during them, such as showing the dialog.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void firstLaunchExplainsThenRequestsPermissions() throws Exception {
        Activity activity = launch();
        assertEquals(WelcomeActivity.class, activity.getClass());

        // The latest dialog is the one the screen opened during startup.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_msg_permission_prompt), message.getText().toString());

        // Idling after the click lets the permission request reach the shadow before it is read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Compared as lists, so order counts: scan first, then connect, and nothing more.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
