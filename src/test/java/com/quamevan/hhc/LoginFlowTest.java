package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidhost.AndroidKeyStoreStandIn;
import hhcapi.ApiStandIn;

import com.quamevan.hhc.ble.BleService;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginSession;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Welcome's gates, sign-in, enterprise registration and licence notices against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private static final String PHONE = "13800000000";
    private static final String CODE = "123456";
    /**
     * Welcome's exit message lists the short names of these permissions in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Filled once by trustStandIn and passed to each ApiStandIn.start.
     */
    private static Path certs;
    private ApiStandIn api;
    /**
     * Each activity that launch or the licence test builds is added here, so stopStandIn can tear
     * it down.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @BeforeClass
    public static void trustStandIn() throws Exception {
        certs = ApiStandIn.trustCerts();
        AndroidKeyStoreStandIn.install();
    }

    @Before
    public void startStandIn() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // a device has its shared storage
        api = ApiStandIn.start(0, certs);
        api.accounts.put(PHONE, CODE);
        // this run's init has read app.cfg once it has set the run's own runtime dir
        String runtimeDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        // Waiting for init means that app.cfg has already been read when apiBase is put below, so
        // that read cannot replace it.
        waitFor(() -> runtimeDir.equals(HhcApp.getRuntimeDir()) && HhcApp.initialized());
        // apiBase is the setting that points the app at the API host; the host name resolves here (stubs/hosts)
        HhcApp.getAppCfg().put("apiBase", "https://" + ApiStandIn.HOST + ":" + api.port());
    }

    @After
    public void stopStandIn() {
        for (ActivityController<?> c : launched) {
            try {
                // Full teardown; an activity that has already finished throws here and is skipped.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        api.stop();
    }

    @Test
    public void freshInstallWalksTheGatesToLogin() {
        Activity welcome = launch(WelcomeActivity.class);
        // The positive button makes Welcome request the permissions, and grant then answers that
        // request.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE); // the permission prompt
        grant(welcome, true);
        Intent next = waitForNext(welcome);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Once the permissions are granted and no session exists, Welcome registers the device
        // with the server before it moves on to LoginActivity.
        assertTrue(api.requests.contains("POST /v6/auth/device"));
    }

    @Test
    public void deniedPermissionShowsTheExitDialog() {
        Activity welcome = launch(WelcomeActivity.class);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        grant(welcome, false);
        // The denied permissions' short names are joined by newlines in the message, and once
        // permission is refused no device request is made.
        assertEquals(welcome.getString(R.string.dialog_exit_msg, "BLUETOOTH_SCAN\nBLUETOOTH_CONNECT"), message(latestDialog()));
        assertFalse(api.requests.contains("POST /v6/auth/device"));
    }

    @Test
    public void withoutBluetoothWelcomeStopsAtItsDialog() {
        grantAll();
        // The adapter reports no Bluetooth support, so Welcome stops at its dialog without
        // starting any activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity welcome = launch(WelcomeActivity.class);
        assertEquals(welcome.getString(R.string.dialog_msg_ble_disable), message(latestDialog()));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void unreachableServerOffersRetry() {
        // With the server stopped, the device request fails and Welcome shows the network error
        // dialog instead of moving on.
        api.stop();
        grantAll();
        Activity welcome = launch(WelcomeActivity.class);
        // Waits for both the dialog and its text, because the failure arrives from a network
        // thread.
        waitFor(() -> latestDialog() != null && welcome.getString(R.string.login_network_error).equals(message(latestDialog())));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void emptyPhoneIsRefusedBeforeAnyRequest() {
        Activity login = launch(LoginActivity.class);
        // Only the code is filled and the phone is left empty, so validation fails locally and
        // api.requests stays empty.
        this.<TextView>view(login, R.id.input_code).setText(CODE);
        view(login, R.id.btn_login).performClick();
        idle();
        assertEquals(login.getString(R.string.login_phone_invalid), this.<TextView>view(login, R.id.text_login_error).getText().toString());
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void wrongCodeShowsTheServersAnswer() {
        Activity login = signIn("000000");
        TextView error = view(login, R.id.text_login_error);
        waitFor(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.login_code_wrong), error.getText().toString());
        assertFalse(LoginSession.isLoggedIn());
    }

    @Test
    public void rightCodeLandsHomeAndSurvivesARestart() {
        Activity login = signIn(CODE);
        Intent home = waitForNext(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(LoginSession.isLoggedIn());
        // the token is kept encrypted by a key of the host's keystore, not as plain text
        assertFalse(login.getSharedPreferences("hhc_login", 0).getString("token", "").startsWith("plain:"));
        // restart: Welcome passes its gates again and goes straight Home, without asking the server
        api.requests.clear();
        // This test has not granted the permissions yet, and Welcome needs them to pass its gates.
        grantAll();
        Activity welcome = launch(WelcomeActivity.class);
        assertEquals(HomeActivity.class.getName(), waitForNext(welcome).getComponent().getClassName());
        // The stored session lets Welcome skip the device request.
        assertFalse(api.requests.contains("POST /v6/auth/device"));
    }

    @Test
    public void enterpriseScreenShowsAppIdAndQrCode() {
        Activity ent = launch(EnterpriseRegisterActivity.class);
        assertEquals(DeviceId.get(), this.<TextView>view(ent, R.id.text_app_id).getText().toString());
        android.widget.ImageView qr = view(ent, R.id.image_qr_code);
        // The QR image arrives later; it is ready once the ImageView holds a BitmapDrawable.
        waitFor(() -> qr.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // re-checking the licence: the stand-in knows no enterprise device
        view(ent, R.id.btn_recheck).performClick();
        TextView error = view(ent, R.id.text_error);
        waitFor(() -> error.getText().length() > 0);
        assertEquals(ent.getString(R.string.enterprise_not_registered), error.getText().toString());
    }

    @Test
    public void advancedOnADeviceCardIsRefusedWithTheLicenceNotice() {
        // Only create() runs on XmtrActivity, so the card is bound into an activity that was never
        // resumed.
        waitForNext(signIn(CODE));
        Intent poll = new Intent(RuntimeEnvironment.getApplication(), XmtrActivity.class)
                .putExtra("title", "TT-101").putExtra("connectType", Device.DeviceType.BLE_MODEM);
        ActivityController<XmtrActivity> c = Robolectric.buildActivity(XmtrActivity.class, poll);
        launched.add(c);
        XmtrActivity act = c.create().get();
        Xmtr xmtr = new Xmtr("TT-101", "7", "0702", 0, new byte[5], null, 0x26, 0x80, 1, 7);
        xmtr.isDdValid = true;
        // The adapter is driven by hand; the activity's recycler view only serves as the parent
        // for inflating the holder.
        XmtrAdapter adapter = new XmtrAdapter(new ArrayList<>(List.of(xmtr)));
        XmtrAdapter.XmtrCardViewHolder card = adapter.onCreateViewHolder(act.findViewById(R.id.recycler_xmtr_card), 0);
        adapter.onBindViewHolder(card, 0);
        card.btnAdvanced.performClick();
        // not licensed: the app asks the licence server for a trial, which it refuses
        waitFor(() -> api.requests.contains("POST /v6/trial/start") && message(latestDialog()).startsWith(act.getString(R.string.trial_paused_msg)));
        // A refused trial starts no activity.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void logoutReturnsToWelcome() {
        waitForNext(signIn(CODE));
        Application app = RuntimeEnvironment.getApplication();
        // the host binds the app's BLE service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(null));
        // Home's bind of BleService gets the binder that the shadow was given just above.
        HomeActivity home = launch(HomeActivity.class);
        // Home re-checks the session on resume, and the stand-in keeps it
        waitFor(() -> api.requests.contains("GET /v6/auth/profile"));
        idle();
        // No activity starts, which means the session check kept the user on Home.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Moves the host to the settings destination and then finds SettingFragment among the
        // host's child fragments.
        androidx.navigation.Navigation.findNavController(home, R.id.nav_host_fragment_activity_main).navigate(R.id.navigation_setting);
        idle();
        SettingFragment settings = null;
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main).getChildFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) settings = (SettingFragment) f;
        }
        // Logout asks for confirmation, and the positive button confirms it.
        settings.findPreference("pref_logout").performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The session is cleared locally first, and the logout request is polled for because it
        // can arrive later.
        assertEquals(WelcomeActivity.class.getName(), waitForNext(home).getComponent().getClassName());
        assertFalse(LoginSession.isLoggedIn());
        waitFor(() -> api.requests.contains("POST /v6/auth/logout"));
    }

    /* ============ helpers ============ */

    private <T extends Activity> T launch(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls);
        // The controller is tracked before setup, so teardown still reaches it if setup throws.
        launched.add(c);
        return c.setup().get();
    }

    /**
     * Returns while the login request is still in flight; callers poll for its outcome.
     */
    private Activity signIn(String code) {
        Activity login = launch(LoginActivity.class);
        this.<TextView>view(login, R.id.input_phone).setText(PHONE);
        this.<TextView>view(login, R.id.input_code).setText(code);
        view(login, R.id.btn_login).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE); // bind this device
        return login;
    }

    private static void grantAll() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Answers Welcome's permission request as the system's permission screen would. */
    private static void grant(Activity welcome, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        shadowOf(welcome).getNextStartedActivity(); // the permission screen
        // Permissions are granted in the shadow before the callback runs, so any check Welcome
        // makes inside onRequestPermissionsResult sees them.
        if (granted) grantAll();
        // One result per requested permission, and all of them are the same.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private static AlertDialog latestDialog() {
        idle();
        // null when no dialog has been shown; the cast expects an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        // android.R.id.message is the view in which AlertDialog shows its message text.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        assertNotNull("no dialog", d);
        d.getButton(which).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T view(Activity a, int id) {
        return (T) a.findViewById(id);
    }

    private static Intent waitForNext(Activity from) {
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda, and it is kept on the pass that finds it
        // because getNextStartedActivity consumes it.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void idle() {
        // Moves the main looper's clock forward 20 ms, so posts delayed by up to that much also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier done) {
        // A 20-second limit; each round idles the looper, checks the condition, and then sleeps 20
        // ms.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
