/*
 * Runs end-to-end remote-assist tests in which the app under test is one phone and Phone or
 * FieldPhone websocket clients act as the other, on a broker at port 18051 and a UDP relay at port
 * 18052. setUp starts the broker, the relay and a slave CLI once per JVM. For every test it also
 * binds BleService and reports a validated internet network. Tests drive the app's screens through
 * Robolectric controllers and wait with await, which idles the main looper while sleeping on the
 * wall clock, because the broker, relay, slave and websocket clients run on real threads.
 * FieldPhone answers the broker's commands and bridges relay datagrams to a TCP connection to the
 * slave.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quamevan.hhc.ble.BleService;
import com.quamevan.hhc.utils.WsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Remote assist through the broker and relay stand-ins (stubs/remote, reached by stubs/hosts). The app plays one
 * phone; the other is driven here on the same broker and relay, and the field phone's adapter is a TCP virtual
 * device on the slave.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAssistTest {
    /**
     * TCP port the slave listens on. It is static and zero until the first setUp, so the broker,
     * relay and slave are started only once per JVM.
     */
    private static int slavePort;
    /**
     * Every controller made by start(), kept so tearDown can pause, stop and destroy each screen a
     * test opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Each Phone adds itself here in its constructor, so tearDown closes every websocket client
     * even when a test fails midway.
     */
    private final List<Phone> phones = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The broker and relay take fixed ports and the slave thread never ends, so this block
        // runs only while slavePort is still zero.
        if (slavePort == 0) {
            // The app's HTTPS clients are made once in this JVM: they trust the API stand-in, as VirtualDeviceTest sets.
            hhcapi.ApiStandIn.trustCerts();
            new remote.Broker(18051).start();
            new remote.UdpRelay(18052).start();
            // Port 0 lets the OS pick a free port; the socket is closed at once so the slave can
            // bind that port.
            try (ServerSocket free = new ServerSocket(0)) {
                slavePort = free.getLocalPort();
            }
            // The pipe's writer never writes, so a read of standard input blocks instead of
            // reaching end of input.
            System.setIn(new PipedInputStream(new PipedOutputStream()));
            Thread slave = new Thread(() -> com.quamevan.dd.SlaveCliKt.main(new String[]{
                    "--slave", "--dd", "target/xdd-work/0702", "--tcp", "127.0.0.1:" + slavePort, "-q"}));
            slave.setDaemon(true);
            slave.start();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Every test binds BleService to the binder of a freshly set up service, so the app's
        // bindService call gets a binder under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        // Marks the active network as having internet and as validated, so app code that checks
        // connectivity through ConnectivityManager sees a usable network.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() throws Exception {
        // Phones are closed before screens are destroyed and the remote channel is disconnected,
        // so no broker message from this test reaches the next one.
        for (Phone p : phones) p.hangUp();
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        UdpHartChannel.disconnectRemote();
        NewProcess.reset();
    }

    @Test
    public void expertEntersTheInviteCodeAndPollsTheFieldDeviceThroughTheRelay() throws Exception {
        // home() returns only after the app has its invite code from the broker, so the expert can
        // connect right away.
        HomeActivity home = home();
        FieldPhone field = new FieldPhone();
        // The invite code comes from the broker's handshake_resp to FieldPhone. The app sends
        // master_connect with it, and FieldPhone answers and reports its adapter as "USB HART".
        provideAssist(home, field.inviteCode());
        await("connected", () -> home.getString(R.string.remote_connect_ok).equals(toast()));

        // The row text comes from FieldPhone's report_ble. click() climbs from the matched
        // TextView to the clickable row.
        click(await("the field device on the list", () -> find(home.getWindow().getDecorView(), "USB HART")));
        // await returns the intent once getNextStartedActivity is non-null.
        Intent poll = await("the poll screen", () -> shadowOf(home).getNextStartedActivity());
        assertEquals(XmtrActivity.class.getName(), poll.getComponent().getClassName());
        assertEquals(Device.DeviceType.REMOTE_XMTR, poll.getSerializableExtra("connectType"));

        // Starting XmtrActivity makes the app send connect_xmtr; FieldPhone plugs into the slave,
        // and the poll bytes then pass through the relay.
        XmtrActivity xmtr = start(XmtrActivity.class, poll);
        // The prefix is matched against every shown TextView, so it passes once the polled
        // device's row is on screen.
        await("the slave's device", () -> find(xmtr.getWindow().getDecorView(), "000026.0080."));
        assertTrue(RemoteHartAdapter.getDefault().isConnected());
        // The polling label must read the xmtr_poll_ok text formatted with 1.
        assertEquals(xmtr.getString(R.string.xmtr_poll_ok, 1),
                ((TextView) xmtr.findViewById(R.id.text_polling_xmtr)).getText().toString());
    }

    @Test
    public void fieldSideShowsItsInviteCodeTakesTheExpertAndEndsWithHim() throws Exception {
        HomeActivity home = home();
        // Read before the menu is used, so the test compares the screen with the code the app
        // already holds.
        String code = WsUtils.getInviteCode();
        // Item 1 starts RemoteModeActivity. Its intent is taken below and started by hand, because
        // Robolectric only records started activities.
        remoteMenu(home, 1); // receive assist
        RemoteModeActivity field = start(RemoteModeActivity.class, shadowOf(home).getNextStartedActivity());
        TextView shown = field.findViewById(R.id.text_invite_code);
        assertEquals(code, shown.getText().toString());
        assertTrue(shown.isShown());

        Phone expert = new Phone("expert-phone-0001");
        // The expert phone plays the app role and connects with the code the field screen shows.
        expert.send(msg("cmd", "master_connect", "master_id", expert.id, "role", "app", "invite_code", code).toString());
        JSONObject resp = expert.next("master_connect_resp");
        // The field phone answers with its own device id as app_id, and the answer must carry no
        // error.
        assertEquals(com.quamevan.hhc.login.DeviceId.get(), resp.getString("app_id"));
        assertFalse(resp.has("error"));
        // Once the expert has connected, the screen hides the invite code; this is polled because
        // the change arrives on the looper.
        await("the invite code hidden", () -> !shown.isShown());

        // master_disconnect must name the app_id from the response; the field screen then
        // finishes.
        expert.send(msg("cmd", "master_disconnect", "master_id", expert.id, "app_id", resp.getString("app_id")).toString());
        expert.next("master_disconnect_resp");
        await("the remote screen closed", field::isFinishing);
    }

    @Test
    public void fieldSideDisconnectButtonEndsTheSessionOnBoth() throws Exception {
        HomeActivity home = home();
        remoteMenu(home, 1); // receive assist
        RemoteModeActivity field = start(RemoteModeActivity.class, shadowOf(home).getNextStartedActivity());
        Phone expert = new Phone("expert-phone-0003");
        expert.send(msg("cmd", "master_connect", "master_id", expert.id, "role", "app",
                "invite_code", WsUtils.getInviteCode()).toString());
        expert.next("master_connect_resp");

        // The disconnect button opens a confirmation dialog, and only its positive button ends the
        // session.
        field.findViewById(R.id.disconnect_remote).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The broker forwards the field phone's client_disconnect to the expert, and it carries
        // the expert's own id.
        assertEquals(expert.id, expert.next("client_disconnect").getString("master_id"));
        await("the remote screen closed", field::isFinishing);
    }

    @Test
    public void expertConnectingToAPhoneOnItsHomeScreenOpensRemoteModeThere() throws Exception {
        // The connect arrives while Home is in front; the intent it starts is then run by hand as
        // the remote screen.
        Intent remote = expertConnects(home(), "expert-phone-0002");
        RemoteModeActivity field = start(RemoteModeActivity.class, remote);
        TextView log = field.findViewById(R.id.text_remote_log);
        // The log line shows that the started screen handled the master_connect already accepted
        // while Home was in front.
        await("the connect handled there", () -> log.getText().toString().contains(">> master_connect"));
        assertFalse(field.findViewById(R.id.text_invite_code).isShown());
    }

    @Test
    public void expertConnectingToAPhoneOnAnotherScreenTakesItHomeAndIntoRemoteMode() throws Exception {
        // home() runs first because it waits for the broker's invite code, which expertConnects
        // sends.
        home();
        LogListActivity logs = start(LogListActivity.class, null);
        expertConnects(logs, "expert-phone-0004");
        // From a screen other than Home, the connect first starts HomeActivity; the check stops at
        // that started intent.
        assertEquals(HomeActivity.class.getName(), shadowOf(logs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fieldPhoneHangingUpEndsTheExpertSession() throws Exception {
        HomeActivity home = home();
        FieldPhone field = new FieldPhone();
        provideAssist(home, field.inviteCode());
        await("the field device on the list", () -> find(home.getWindow().getDecorView(), "USB HART"));

        // The field phone hangs up through the broker with client_disconnect, naming itself and
        // the expert from master_connect.
        field.send(msg("cmd", "client_disconnect", "app_id", field.id, "master_id", field.masterId).toString());
        await("the session closed", () -> home.getString(R.string.remote_close).equals(toast()));
        // find() only matches shown TextViews, so null here means the row is gone from the list.
        await("the field device gone", () -> find(home.getWindow().getDecorView(), "USB HART") == null);
    }

    @Test
    public void expertDisconnectEndsTheSessionOnBoth() throws Exception {
        HomeActivity home = home();
        FieldPhone field = new FieldPhone();
        provideAssist(home, field.inviteCode());
        await("the field device on the list", () -> find(home.getWindow().getDecorView(), "USB HART"));

        // The menu's disconnect item also asks for confirmation before the session ends.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_disconnect));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field side receives master_disconnect addressed to its own id.
        assertEquals(field.id, field.next("master_disconnect").getString("app_id"));
        await("the field device gone", () -> find(home.getWindow().getDecorView(), "USB HART") == null);
    }

    @Test
    public void wrongInviteCodeShowsTheFailure() throws Exception {
        HomeActivity home = home();
        // FieldPhone is never created here, so the broker knows no phone with this code and
        // answers with an error.
        provideAssist(home, "1234567");
        // The error code is formatted into error_connect_remote exactly as the app shows it.
        String expected = home.getString(R.string.error_connect_remote, "INVITE_CODE_NOT_FOUND");
        await("the failure", () -> expected.equals(alert()));
    }

    @Test
    public void fieldAdapterThatFailsToConnectShowsTheFailure() throws Exception {
        HomeActivity home = home();
        FieldPhone field = new FieldPhone();
        // FieldPhone then answers connect_xmtr with this error and never opens the TCP connection
        // to the slave.
        field.adapterError = "BLE_CONNECT_FAILED";
        provideAssist(home, field.inviteCode());
        click(await("the field device on the list", () -> find(home.getWindow().getDecorView(), "USB HART")));
        String expected = home.getString(R.string.connect_remote_failed);
        await("the failure", () -> expected.equals(alert()));
        // A failed adapter connect must not start the poll screen or leave RemoteHartAdapter
        // connected.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(RemoteHartAdapter.getDefault().isConnected());
    }

    // ---- the app's screens ----

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Each controller is recorded before setup so tearDown destroys it even if setup throws;
        // setup() brings the activity to resumed and visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        screens.add(c);
        return c.setup().get();
    }

    private HomeActivity home() throws InterruptedException {
        HomeActivity home = start(HomeActivity.class, null);
        // await ends once WsUtils returns a non-null code, which means the app has finished its
        // handshake with the broker.
        await("the broker's invite code", WsUtils::getInviteCode);
        return home;
    }

    /**
     * An expert connects with this phone's invite code while {@code front} is shown; returns the
     * remote-mode intent that it starts, once the expert has his answer.
     */
    private Intent expertConnects(Activity front, String expertId) throws Exception {
        Phone expert = new Phone(expertId);
        expert.send(msg("cmd", "master_connect", "master_id", expert.id, "role", "app",
                "invite_code", WsUtils.getInviteCode()).toString());
        // The broker's answer must carry no error before a remote screen can be expected.
        assertFalse(expert.next("master_connect_resp").has("error"));
        // Polls until front records a started activity; this is the intent the app starts for
        // remote mode.
        Intent remote = await("the remote screen", () -> shadowOf(front).getNextStartedActivity());
        // The remote-mode intent carries the expert's id as masterId.
        assertEquals(expert.id, remote.getStringExtra("masterId"));
        return remote;
    }

    /** Picks an item of the Home screen's remote menu: 0 provide assist, 1 receive assist. */
    private static void remoteMenu(HomeActivity home, int item) throws InterruptedException {
        // The remote menu shows as a popup window; the first ListView in its content holds the
        // items.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_remote_menu));
        ListView items = (ListView) find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), ListView.class::isInstance);
        // The same value goes in as position and id, and no item view is passed.
        items.performItemClick(null, item, item);
        idle();
    }

    /** The expert's way in: the remote menu, "provide assist", the field phone's invite code. */
    private void provideAssist(HomeActivity home, String code) throws InterruptedException {
        remoteMenu(home, 0);
        // Item 0 opens an input dialog; the code is typed into edit_input and confirmed with the
        // positive button.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_input)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    private static String toast() {
        // Throws when no toast has been shown yet; await's probes treat that exception as not
        // ready.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The message of the alert on screen. */
    private static String alert() {
        AlertDialog d = latestDialog();
        // Returns null unless the latest dialog is an AlertDialog that is still showing.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static void click(View item) {
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
    }

    private static AlertDialog latestDialog() {
        // Returns null when there is no latest dialog or it is not an AlertDialog.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static View find(View v, Predicate<View> match) {
        // Searches depth first in pre-order and checks the root itself before its children,
        // returning the first match.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The text on screen that starts with prefix. */
    private static TextView find(View v, String prefix) {
        // Requiring isShown keeps hidden or removed rows from matching, which lets tests wait for
        // a row to be gone.
        return (TextView) find(v, t -> t instanceof TextView && t.isShown()
                && ((TextView) t).getText().toString().startsWith(prefix));
    }

    /**
     * Like a supplier, but it may throw, so probes can call code that fails while the state is not
     * there yet.
     */
    interface Probe<T> { T get() throws Exception; }

    /** Runs the main looper, on the wall clock, until the probe gives a value or true. */
    static <T> T await(String what, Probe<T> probe) throws InterruptedException {
        // The deadline is 20 seconds of wall time, checked after each failed probe.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                T v = probe.get();
                // A probe is done once it returns non-null and not Boolean.FALSE. For example, an
                // Intent is returned as is, while false or null keeps waiting.
                if (v != null && !Boolean.FALSE.equals(v)) return v;
            } catch (Exception ignored) {
                // not there yet
            }
            // The assertion fails with the message naming what was awaited, such as "timed out
            // waiting for connected".
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
        }
    }

    static void idle() throws InterruptedException {
        // Moves the looper's clock 20 ms and runs what comes due, then sleeps 20 ms so the broker,
        // relay, slave and websocket threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    // ---- the other phone ----

    static JSONObject msg(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Keys and values alternate, so msg("cmd", "x", "rssi", 0) gives {"cmd":"x","rssi":0}; an
        // odd count throws when kv[i + 1] is read.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** A phone on the broker: shakes hands under its id and keeps what it is sent. */
    class Phone extends WebSocketClient {
        /**
         * Sent as app_id in the handshake and in the test's commands.
         */
        final String id;
        /**
         * Every message received, in arrival order; it is filled on the websocket thread and read
         * by the test thread.
         */
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

        Phone(String id) throws Exception {
            super(new URI("ws://hhc.example:18051"));
            this.id = id;
            // Registered before connecting, so tearDown closes the client even when the connect
            // assertion fails.
            phones.add(this);
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
            // The broker learns this client's id from the handshake sent right after the socket
            // opens.
            send(msg("cmd", "handshake", "app_id", id).toString());
        }

        JSONObject next(String cmd) throws Exception {
            while (true) {
                // Each wait is bounded by await's 20 s, and messages with another cmd are dropped,
                // so a later next() for them cannot see them.
                JSONObject m = await(cmd, () -> inbox.poll());
                if (cmd.equals(m.optString("cmd"))) return m;
            }
        }

        void hangUp() {
            close();
        }

        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onMessage(String m) {
            try {
                // The message goes into the inbox before handle runs, so the test sees it whether
                // or not a subclass answers.
                inbox.add(new JSONObject(m));
                handle(new JSONObject(m));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * A no-op here; FieldPhone overrides it to answer the broker on the websocket thread.
         */
        void handle(JSONObject m) throws Exception { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    /**
     * The field phone as RemoteModeActivity runs it: answers master_connect, shakes hands with the relay, reports
     * its adapter, connects it on connect_xmtr and passes bytes between the relay and the adapter, one datagram per
     * reply. The adapter is a TCP connection to the slave.
     */
    class FieldPhone extends Phone {
        /**
         * Set by handle on the websocket thread and read by the test thread, hence volatile.
         */
        private volatile String masterId;
        private DatagramSocket udp;
        private InetAddress relay;
        /**
         * Written on the websocket thread when connect_xmtr plugs in and closed from the test
         * thread in hangUp.
         */
        private volatile Socket adapter;
        /** Set: the adapter fails to connect with this error. */
        volatile String adapterError;

        FieldPhone() throws Exception {
            super("field-phone-0001");
        }

        String inviteCode() throws Exception {
            // Must be called before waiting on other messages, since next() drops messages it does
            // not match.
            return next("handshake_resp").getString("invite_code");
        }

        @Override
        void handle(JSONObject m) throws Exception {
            String cmd = m.optString("cmd");
            if (cmd.equals("master_connect")) {
                // The reply, the relay handshake and report_ble all carry this id. It stays set
                // for later commands such as connect_xmtr and client_disconnect.
                masterId = m.getString("master_id");
                send(msg("cmd", "master_connect_resp", "app_id", id, "master_id", masterId, "auth", true).toString());
                // The UDP socket must exist before connect_xmtr arrives, because plug() uses it
                // for both directions.
                udp = new DatagramSocket();
                relay = InetAddress.getByName("udp-relay.example");
                // The relay handshake names both ends, so the relay can pair this socket with the
                // expert's.
                datagram(msg("cmd", "handshake", "role", "app", "app_id", id, "master_id", masterId)
                        .toString().getBytes(StandardCharsets.UTF_8));
                // The name "USB HART" is the row text the expert-side tests look for.
                send(msg("cmd", "report_ble", "master_id", masterId, "app_id", id, "mac", "usb-no-mac",
                        "name", "USB HART", "rssi", 0).toString());
            } else if (cmd.equals("connect_xmtr")) {
                // The response echoes the requested mac and carries an error field only when
                // adapterError is set.
                JSONObject resp = msg("cmd", "connect_xmtr_resp", "app_id", id, "master_id", masterId, "mac", m.getString("mac"));
                // plug() runs before the response is sent, so the bridge to the slave is up before
                // the app starts polling.
                if (adapterError == null) plug();
                else resp.put("error", adapterError);
                send(resp.toString());
            } else if (cmd.equals("master_disconnect") || cmd.equals("disconnect_xmtr")) {
                // Closing the adapter socket makes both bridge threads leave their loops.
                unplug();
            }
        }

        private void datagram(byte[] b) throws IOException {
            // Every datagram goes to the relay's fixed port 18052.
            udp.send(new DatagramPacket(b, b.length, relay, 18052));
        }

        private void plug() throws Exception {
            Socket s = new Socket("127.0.0.1", slavePort);
            // The 80 ms read timeout marks the end of a slave reply: silence that long ends the
            // current datagram.
            s.setSoTimeout(80);
            adapter = s;
            // The receive timeout lets the relay-to-device loop recheck s.isClosed() every 100 ms
            // instead of blocking for good.
            udp.setSoTimeout(100);
            Thread toDevice = new Thread(() -> {
                byte[] buf = new byte[1024];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        // Each relay datagram is written to the slave as one chunk of
                        // p.getLength() bytes.
                        s.getOutputStream().write(buf, 0, p.getLength());
                    } catch (SocketTimeoutException e) {
                        // nothing from the relay yet
                    } catch (IOException e) {
                        // Any other I/O error, including the socket being closed by unplug, ends
                        // this thread.
                        return;
                    }
                }
            });
            Thread toRelay = new Thread(() -> {
                byte[] buf = new byte[1024];
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                while (!s.isClosed()) {
                    try {
                        InputStream in = s.getInputStream();
                        int n = in.read(buf);
                        // A negative count means the slave closed the connection.
                        if (n < 0) return;
                        reply.write(buf, 0, n);
                    } catch (SocketTimeoutException e) {
                        try {
                            // For example, if the slave sends 30 bytes as reads of 20 and 10, the
                            // next read times out after 80 ms and one 30-byte datagram goes to the
                            // relay; an empty buffer sends nothing.
                            if (reply.size() > 0) datagram(reply.toByteArray());
                        } catch (IOException ignored) {
                            return;
                        }
                        reply.reset();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            toDevice.setDaemon(true);
            toRelay.setDaemon(true);
            toDevice.start();
            toRelay.start();
        }

        private void unplug() throws IOException {
            // adapter stays null until the first successful plug.
            if (adapter != null) adapter.close();
        }

        @Override
        void hangUp() {
            try {
                // Closes the TCP bridge, then the UDP socket, then the websocket, so no bridge
                // thread keeps sending after hang-up.
                unplug();
            } catch (IOException ignored) {
                // closing anyway
            }
            if (udp != null) udp.close();
            super.hangUp();
        }
    }
}
