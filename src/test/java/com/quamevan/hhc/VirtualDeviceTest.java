/*
 * Drives the app end to end under Robolectric. Each test signs in on the login screen, reaches
 * Home, and connects to a HART slave running in this JVM, either over TCP, through a shadowed BLE
 * modem or through a shadowed USB modem, then checks what the screens show. Class setup starts the
 * slave once on a free loopback port and keeps a pipe to its console, so tests can set values and
 * read them back with slaveGet. Per-test setup binds the BLE service, starts a fresh API host with
 * one account and waits for app initialisation; teardown destroys every activity that start
 * recorded and disconnects the adapters. Because the looper is paused, waitFor moves the main
 * looper's clock on in 10 ms steps while it polls a condition.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidhost.AndroidKeyStoreStandIn;
import apphosts.AppHosts;
import hhcapi.ApiStandIn;

import com.quamevan.dd.SlaveCliKt;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.ble.BleService;
import com.quamevan.hhc.usb.UsbHartAdapter;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the Home screen to a device over TCP, against the project's own virtual HART slave
 * (SlaveCli on the generic DD that the build unpacks), started in this JVM on 127.0.0.1.
 * PAUSED looper, with the clock moved on while a test waits, so that the link's time runs as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VirtualDeviceTest {
    /**
     * PHONE and CODE form the one account put into each test's API host; home() types them on the
     * login screen.
     */
    private static final String PHONE = "13800000000";
    private static final String CODE = "123456";
    /**
     * Trust material from ApiStandIn.trustCerts(), handed to every API host started before a test.
     */
    private static Path certs;
    /**
     * Zero until the slave is started; the check in hostAndSlave keeps a second class setup from
     * starting another slave on another port.
     */
    private static int slavePort;
    /**
     * Writing end of the pipe whose reading end becomes System.in, where the slave reads its
     * console commands; slaveGet also writes here.
     */
    private static PipedOutputStream slaveConsole;
    private ApiStandIn api;
    /**
     * Every controller built by start, in start order; close tears each one down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void hostAndSlave() throws Exception {
        certs = ApiStandIn.trustCerts();
        AndroidKeyStoreStandIn.install();
        // Only the first class setup starts the slave; later ones reuse slavePort and slaveConsole
        // as they are.
        if (slavePort == 0) {
            slavePort = freePort();
            slaveConsole = new PipedOutputStream();
            // System.in is replaced before the slave thread starts, so the slave's console reads
            // from this pipe rather than the real input.
            System.setIn(new PipedInputStream(slaveConsole));
            // The slave serves the DD unpacked by the build under target/xdd-work/0702 and listens
            // on the loopback port chosen above.
            Thread t = new Thread(() -> SlaveCliKt.main(new String[]{"--slave", "--dd", "target/xdd-work/0702",
                    "--tcp", "127.0.0.1:" + slavePort, "--delay", "0", "-q"}), "slave");
            // A daemon thread, so the slave never keeps the JVM alive after the tests end.
            t.setDaemon(true);
            t.start();
            // Sets id 301 to 30.25 before any test runs; the menu tests later wait for it to show
            // as "30.250".
            slaveConsole.write("set 301 30.25\n".getBytes());
            slaveConsole.flush();
        }
    }

    @Before
    public void signedInDeveloper() throws Exception {
        // The host binds the app's BLE service as Android does.
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService call for BleService gets the binder of a freshly created BleService, so
        // the app's BLE code has a service to talk to without one really running.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(null));
        // Port 0 lets the host pick a free port, read back with api.port() below; each test gets
        // its own host, stopped in close.
        api = ApiStandIn.start(0, certs);
        api.accounts.put(PHONE, CODE);
        // Blocks, for up to 20 s of polling, until the sticky InitEvent.State is INITIALIZED, so
        // the app has finished starting up before the config and settings below are set.
        waitFor(() -> EventBus.getDefault().getStickyEvent(InitEvent.State.class) == InitEvent.State.INITIALIZED);
        // Points the app at this test's host over https, by the name ApiStandIn.HOST and the port
        // it picked.
        HhcApp.getAppCfg().put("apiBase", "https://" + ApiStandIn.HOST + ":" + api.port());
        // Developer mode is on for every test; enterAndWait, for one, asserts that Home's
        // virtual-device card is visible.
        MySettings.setDeveloperMode(true);
    }

    @After
    public void close() throws Exception {
        // Runs each recorded activity through pause, stop and destroy.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        // Both adapters are shared through getDefault(), so a link left open would carry into the
        // next test; the TCP tests assert isConnected() is false after a failure.
        TcpHartAdapter.getDefault().disconnect();
        UsbHartAdapter.getDefault().disconnect();
        api.stop();
        // The next test is a new app process: the BLE adapter and the local broadcasts went with this one's.
        NewProcess.reset(BleHartAdapter.class, LocalBroadcastManager.class);
    }

    @Test
    public void virtualDeviceConnectsPollsAndOpensTheGenericMenu() {
        // enter returns the intent Home starts once the endpoint is accepted, and start builds and
        // resumes that activity.
        Activity xmtr = start(enter(home(), "127.0.0.1:" + slavePort));
        assertEquals(XmtrActivity.class, xmtr.getClass());
        assertTrue(TcpHartAdapter.getDefault().isConnected());

        // polling address 0 finds the slave's device: manufacturer 0x26, device type 0x0080, revision 7
        TextView dd = waitForView(xmtr, R.id.text_xmtr_dd);
        assertEquals("000026.0080.07", dd.getText().toString());
        assertEquals("0", this.<TextView>view(xmtr, R.id.text_xmtr_addr).getText().toString());

        // The click only records an intent in the shadow; getNextStartedActivity takes it, and
        // start builds the menu from it.
        view(xmtr, R.id.btn_normal_dd).performClick();
        Activity menu = start(shadowOf(xmtr).getNextStartedActivity());
        assertEquals(DdMenuActivity.class, menu.getClass());
        // 30.250 is the value set on id 301 at class setup, shown with three decimals.
        waitFor(() -> texts(menu.getWindow().getDecorView()).contains("30.250"));
        // the generic DD of universal revision 7
        assertTrue(((AppCompatActivity) menu).getSupportActionBar().getSubtitle().toString().startsWith("000026.0080.07"));

        // a HART tag of eight characters, typed in Settings → Tag, descriptor and date → Tag, reaches the slave whole
        DdMenuActivity ddMenu = (DdMenuActivity) menu;
        // Each level of the menu is awaited before its label is clicked, because its rows appear
        // only after the looper has run.
        for (String label : new String[]{"Settings", "Tag, descriptor and date", "Tag"}) {
            waitFor(() -> DdMenuActivityTest.labels(ddMenu).contains(label));
            DdMenuActivityTest.click(ddMenu, label);
        }
        // The latest dialog is the edit box the Tag row opened.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        this.<TextView>view(edit, R.id.edit_input).setText("BARTAG12");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // First the menu row must show the new tag; then the slave's own console must report id
        // 323 with that string, which proves the write reached the device.
        waitFor(() -> "BARTAG12".equals(DdMenuActivityTest.value(ddMenu, "Tag")));
        waitFor(() -> slaveGet(323).contains("stringValue=BARTAG12"));
    }

    @Test
    public void wrongPortShowsTheFailure() throws Exception {
        // freePort has already closed its socket, so nothing listens on this port and the
        // connection is refused.
        int closed = freePort();
        Activity home = home();
        // Formatting with an empty argument leaves only the message's prefix; the shown message
        // has the failure's details after it, hence startsWith.
        String failed = home.getString(R.string.virtual_device_failed, "");
        // A null result means Home started no screen.
        assertNull(enterAndWait(home, "127.0.0.1:" + closed,
                () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).startsWith(failed))));
        assertFalse(TcpHartAdapter.getDefault().isConnected());
    }

    @Test
    public void emptyHostIsRefused() {
        Activity home = home();
        // An empty endpoint: the wait ends once any toast is shown, and null means no screen
        // opened.
        assertNull(enterAndWait(home, "", () -> ShadowToast.getLatestToast() != null));
        // texts puts a newline after each text, which trim removes before the comparison.
        assertEquals(home.getString(R.string.virtual_device_invalid), texts(ShadowToast.getLatestToast().getView()).trim());
        assertFalse(TcpHartAdapter.getDefault().isConnected());
    }

    @Test
    public void deviceGoneShowsTheLinkLost() throws Exception {
        // Port 0 and a backlog of 1, bound to loopback; try-with-resources closes it when the test
        // ends.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The device ends its stream (and takes what is still sent), as a slave that goes away does.
            Thread t = new Thread(() -> {
                // Takes the app's one connection, ends its own output so the app reads end of
                // stream, and keeps reading until the app closes its side.
                try (java.net.Socket s = gone.accept()) {
                    s.shutdownOutput();
                    s.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
                } catch (java.io.IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            // The connection itself succeeds, so the device screen opens, and the link is lost
            // only afterwards.
            Activity xmtr = start(enter(home(), "127.0.0.1:" + gone.getLocalPort()));
            TextView state = view(xmtr, R.id.text_polling_xmtr);
            // getText returns a CharSequence, so contentEquals compares it with the string's
            // characters whatever its type.
            waitFor(() -> xmtr.getString(R.string.link_state_lost).contentEquals(state.getText()));
            assertFalse(TcpHartAdapter.getDefault().isConnected());
        }
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemGatt.class)
    public void bleModemShowsItsPvAndReachesTheSlavesDevice() throws Exception {
        // Grants the runtime permissions the app checks before it scans and connects over BLE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The modem is given slavePort, and the device the app reaches through it is the slave's,
        // as the DD string below confirms.
        HartModemStandIn modem = new HartModemStandIn(slavePort);
        try {
            Activity home = home();
            // The advertised 12.5 and 80 reappear in Home's row as "80% (12.500mA)": the current
            // with three decimals and the percentage as given.
            modem.advertise("HART-M395-0001", "00:11:22:33:44:55", 12.5f, 80);
            // the list takes a found modem in within a second
            waitFor(() -> texts(home.getWindow().getDecorView()).contains("M395-0001"));
            String list = texts(home.getWindow().getDecorView());
            assertTrue(list, list.contains(home.getString(R.string.var_name_ao) + ": 80% (12.500mA)"));

            View row = find(home.getWindow().getDecorView(), "M395-0001");
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            // A one-slot array lets the lambda keep the intent it took, since
            // getNextStartedActivity removes the intent it returns.
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
            Activity xmtr = start(next[0]);
            assertEquals(XmtrActivity.class, xmtr.getClass());
            TextView dd = waitForView(xmtr, R.id.text_xmtr_dd);
            assertEquals("000026.0080.07", dd.getText().toString());
            // the device's menu reads its values through the modem
            view(xmtr, R.id.btn_normal_dd).performClick();
            Activity menu = start(shadowOf(xmtr).getNextStartedActivity());
            waitFor(() -> texts(menu.getWindow().getDecorView()).contains("30.250"));
        } finally {
            modem.close();
        }
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemGatt.class)
    public void upgradeReadsTheModemsVersionAndSendsTheFirmwareToTheEnd() throws Exception {
        // A local host on a free port that serves the bytes put into hosts.files by path.
        AppHosts hosts = AppHosts.start(0);
        // With these properties plain http requests go through the local host as a proxy, so the
        // update checks below get hosts.files; they are cleared in finally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hosts.port()));
        // Seed 7 gives the same 1000 bytes each run, compared whole with what the modem flashed at
        // the end.
        byte[] firmware = new byte[1000];
        new java.util.Random(7).nextBytes(firmware);
        // The host offers version 4, above the software 3 the modem reports, so the upgrade is
        // offered.
        hosts.files.put("/Transmitter/39/1/verInfo", "{\"versionCode\":4}".getBytes());
        hosts.files.put("/Transmitter/39/1/395/soft.bin", firmware);
        HartModemStandIn modem = new HartModemStandIn(slavePort);
        // The next packet the modem takes arrives damaged; the check at the end expects exactly
        // one CRC-bad reply.
        modem.damageNext = true;
        try {
            Activity home = home();
            Activity upgrade = start(tapModem(home, modem, (byte) 0xBB, () -> {
                // an out-of-date modem is offered the upgrade first
                String ask = home.getString(R.string.ask_upgrade_395);
                waitFor(() -> ShadowDialog.getLatestDialog() != null && ask.equals(message(ShadowDialog.getLatestDialog())));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }));
            assertEquals(UpgradeActivity.class, upgrade.getClass());
            // get-info gives type 39, hardware 1, software 3; the update host has version 4 for them
            String found = upgrade.getString(R.string.upgrade_status_found_ver) + ": 4";
            ListView rows = view(upgrade, R.id.listView);
            // The upgrade list's fourth row, index 3, holds the status text read by both waits.
            java.util.function.Supplier<String> status = () -> ((DdMenuItem) rows.getAdapter().getItem(3)).value;
            waitFor(() -> found.equals(status.get()));

            find(upgrade.getWindow().getDecorView(), upgrade.getString(R.string.upgrade_start)).performClick();
            // Runs the work the start click posted, so the dialog exists before it is read.
            idle();
            Dialog pair = ShadowDialog.getLatestDialog();
            // The dialog takes "395" in its input before OK is pressed.
            this.<TextView>view(pair, R.id.edit_input).setText("395");
            ((AlertDialog) pair).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String complete = upgrade.getString(R.string.upgrade_status_complete);
            waitFor(() -> complete.equals(status.get()));
            // the packet that arrived damaged was answered CRC-bad and sent again
            assertEquals(1, modem.crcBadReplies);
            // The whole image, byte for byte, reached the modem despite the resent packet.
            assertArrayEquals(firmware, modem.flashed());
            // The progress circle ends at 100 once the last packet is sent.
            assertEquals(100, this.<android.widget.ProgressBar>view(upgrade, R.id.progress_circular).getProgress());
        } finally {
            modem.close();
            hosts.stop();
            // Cleared so later tests do not send http through a host that has stopped.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemGatt.class)
    public void deviceLogShowsWhatTheModemSends() throws Exception {
        HartModemStandIn modem = new HartModemStandIn(slavePort);
        try {
            Activity home = home();
            // commit writes at once, so the preference is in place before the modem's row is
            // tapped.
            PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("pref_show_ota_menu", true).commit();
            Activity log = start(tapModem(home, modem, (byte) 0xBC, () -> {
                // the modem's menu, shown while the upgrade menu is on: its third row opens the log
                View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                // The popup's content is either the list itself or a group whose first child is
                // the list.
                ListView rows = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
                assertEquals(home.getString(R.string.menu_view_log), rows.getAdapter().getItem(2).toString());
                // Position 2 and id 2 pick the third row, the log entry asserted just above.
                rows.performItemClick(null, 2, 2);
            }));
            assertEquals(DeviceLogActivity.class, log.getClass());
            // Bytes the modem sends, which the log screen is expected to show as text.
            modem.reply("boot v3 ok\n".getBytes());
            TextView text = view(log, R.id.text_device_log);
            waitFor(() -> text.getText().toString().contains("boot v3 ok"));
            // the user leaves with the back key, before the modem goes away: the log's reader thread ends with the screen
            log.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(log.isFinishing());
            // Passes once no live thread's stack mentions DeviceLogActivity, which shows the
            // reader thread has ended after the back key.
            waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("DeviceLogActivity")));
        } finally {
            modem.close();
        }
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemUsbConnection.class)
    public void usbModemConnectsAfterThe24VQuestionAndReachesTheSlavesDevice() throws Exception {
        // Each USB test runs the same path, differing only in the vendor and product ids the modem
        // attaches with.
        usbModemReachesTheSlavesDevice(4292, 60000);
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemUsbConnection.class)
    public void ch34xModemReachesTheSlavesDeviceThroughWchsDriver() throws Exception {
        usbModemReachesTheSlavesDevice(6790, 29987);
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemUsbConnection.class)
    public void ft232ModemReachesTheSlavesDeviceThroughD2xx() throws Exception {
        usbModemReachesTheSlavesDevice(1027, 24577);
    }

    /** Attaches the modem on the given chip, taps it, answers the 24 V question and waits for the slave's device. */
    private void usbModemReachesTheSlavesDevice(int vendorId, int productId) throws Exception {
        HartModemStandIn modem = new HartModemStandIn(slavePort);
        try {
            Activity home = home();
            // a modem that an earlier test left plugged in is gone: the adapter's poll closes its port
            waitFor(() -> !UsbHartAdapter.getDefault().mOpenState);
            modem.attachUsb(vendorId, productId);
            // The row appears only after the adapter sees the attached device, so it is awaited
            // before find.
            waitFor(() -> find(home.getWindow().getDecorView(), "USB HART") != null);
            View row = find(home.getWindow().getDecorView(), "USB HART");
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            // the modem reports its 24 V loop power off: the app asks before it opens the channel
            String ask = home.getString(R.string.adapter_24v_not_on);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ask.equals(message(ShadowDialog.getLatestDialog())));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
            // Home passes the row's title to the device screen as the "title" extra.
            assertEquals("USB HART", next[0].getStringExtra("title"));
            Activity xmtr = start(next[0]);
            TextView dd = waitForView(xmtr, R.id.text_xmtr_dd);
            assertEquals("000026.0080.07", dd.getText().toString());
        } finally {
            modem.close();
        }
    }

    @Test
    @Config(shadows = HartModemStandIn.ModemUsbConnection.class)
    public void aCutShort24VAnswerAsksNothing() throws Exception {
        HartModemStandIn modem = new HartModemStandIn(slavePort);
        // With loopPower24V at -1 the test expects the 24 V question never to be asked.
        modem.loopPower24V = -1;
        try {
            Activity home = home();
            // Attaches with no ids given, the modem's own default.
            modem.attachUsb();
            waitFor(() -> find(home.getWindow().getDecorView(), "USB HART") != null);
            View row = find(home.getWindow().getDecorView(), "USB HART");
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
            // the state stays unknown: no byte past the answer is taken for "24 V off"
            String ask = home.getString(R.string.adapter_24v_not_on);
            // Every dialog shown during the test is checked, not only the latest, so a question
            // that was shown and then replaced would still fail the test.
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> ask.equals(message(d))));
        } finally {
            modem.close();
        }
    }

    /* ============ helpers ============ */

    /** Turns Bluetooth on, lets the modem advertise and taps its row; then answers the screen's question, and waits for the next screen. */
    private Intent tapModem(Activity home, HartModemStandIn modem, byte company, Runnable answer) {
        // The same permissions and adapter state as the BLE test; the advertisement differs in
        // name, address, current and company byte.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        modem.advertise("HART-M395-0002", "00:11:22:33:44:66", 4f, 80, company);
        waitFor(() -> find(home.getWindow().getDecorView(), "M395-0002") != null);
        View row = find(home.getWindow().getDecorView(), "M395-0002");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // Runs the work the tap posted, so the dialog or popup exists before the answer acts on
        // it.
        idle();
        answer.run();
        Intent[] next = new Intent[1];
        // Waits for the screen the answer leads to and returns its intent, which the caller
        // starts.
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text contains the string, or null if there is none.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }


    /** Signs in on the login screen against the API stand-in, as a user does, and opens the Home screen it leads to. */
    private Activity home() {
        // Each call signs in again and builds a fresh Home; all of these screens are recorded for
        // close.
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        this.<TextView>view(login, R.id.input_phone).setText(PHONE);
        this.<TextView>view(login, R.id.input_code).setText(CODE);
        view(login, R.id.btn_login).performClick();
        // After the click the app shows a dialog, which is confirmed with OK before Home starts.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        Activity home = start(next[0]);
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    /** Opens the virtual-device dialog from Home's card, enters the endpoint and waits for the next screen. */
    private Intent enter(Activity home, String endpoint) {
        Intent[] next = new Intent[1];
        // The condition itself takes the started intent into the holder, so the intent
        // enterAndWait returns afterwards is a later one, usually null.
        enterAndWait(home, endpoint, () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    private Intent enterAndWait(Activity home, String endpoint, BooleanSupplier done) {
        // Fails at once if Home's card is hidden, instead of waiting on a dialog that never opens.
        View card = view(home, R.id.card_view_virtual_device);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        this.<TextView>view(dialog, R.id.edit_input_var).setText(endpoint);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(done);
        // Returns whatever intent is still queued: null when no screen was started, or when done
        // has already taken the intent.
        return shadowOf(home).getNextStartedActivity();
    }

    /** What the slave's console prints for `get <id>`. */
    private static String slaveGet(int id) {
        // The slave prints to System.out, so output is captured by swapping the stream in for the
        // length of one command.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream shown = new java.io.ByteArrayOutputStream();
        // Autoflush lets the wait see each line as soon as the slave prints it.
        System.setOut(new java.io.PrintStream(shown, true));
        try {
            slaveConsole.write(("get " + id + "\n").getBytes());
            slaveConsole.flush();
            // Only the first full line is awaited; output printed after it may or may not be
            // included.
            waitFor(() -> shown.toString().contains("\n"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        } finally {
            // Restored in finally, so a timeout still leaves System.out as it was.
            System.setOut(out);
        }
        return shown.toString();
    }

    private static int freePort() throws java.io.IOException {
        // Port 0 gets an ephemeral port; the socket closes on return, leaving that port with no
        // listener.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private Activity start(Intent intent) {
        try {
            // The class comes from the intent's component, and asSubclass makes it an Activity
            // class or throws.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible before it is
            // returned.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            started.add(c);
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String message(Dialog d) {
        // Dialogs without a message view give "", so the equals and startsWith checks simply fail
        // there instead of throwing.
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /**
     * Joins the text of every TextView under v in depth-first order, each one followed by a
     * newline.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity a, int id) {
        T v = a.findViewById(id);
        // Names the missing view by its resource entry, so a failure shows which id was absent.
        if (v == null) throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
        return v;
    }

    private <T extends View> T view(Dialog d, int id) {
        // Unlike the Activity version this one does not check for null, so a missing id shows up
        // later as a NullPointerException.
        return d.findViewById(id);
    }

    private <T extends View> T waitForView(Activity a, int id) {
        // Returns once the view exists, after at most the 20 s of waitFor.
        waitFor(() -> a.findViewById(id) != null);
        return a.findViewById(id);
    }

    private static void idle() {
        // Runs only the tasks due at the current clock time; unlike waitFor it does not move the
        // clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets its clock follow the wall clock until done, at most 20 s. */
    private static void waitFor(BooleanSupplier done) {
        // The condition is checked before each step, so one that already holds returns without
        // sleeping; otherwise each step sleeps 10 ms and moves the looper clock on by 10 ms, so
        // app timers fire at the rate they would on a device.
        for (int i = 0; !done.getAsBoolean(); i++) {
            // The 2001st failed check throws, after 2000 steps of 10 ms, about 20 s.
            if (i == 2000) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
