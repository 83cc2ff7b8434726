/*
 * Drives DdMenuActivity under Robolectric, first offline (the demo start and an offline catalog
 * from dd_index.json in the data folder), then against a HartSlave built from dd/menu. Each TCP
 * connection to the slave is served on its own thread. openDevice writes the DD as an xdd file,
 * connects the default TcpHartAdapter and opens the device menu, and openSetup goes on into Setup.
 * Replies arrive on other threads, so every check goes through await, which runs the main looper
 * until a condition holds. finish tears down the screen, adapter and server after each test.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.quamevan.dd.DdTextLoader;
import com.quamevan.dd.DdVariableStore;
import com.quamevan.dd.hart.slave.DdTextLoaderCodec;
import com.quamevan.dd.hart.slave.HartSlave;
import com.quamevan.dd.hart.slave.SlaveDeviceConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The DD menu screen, offline (demo menu, offline catalog) and against the virtual slave over TCP. */
@RunWith(RobolectricTestRunner.class)
public class DdMenuActivityTest {

    @Test
    public void demoMenuOpensReadOnlyAndRefusesEdits() {
        // A one-slot array, so the anonymous wrapper can store the Intent that startDemo passes to
        // startActivity.
        Intent[] started = new Intent[1];
        DdMenuActivity.startDemo(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void startActivity(Intent intent) {
                started[0] = intent;
            }
        });
        DdMenuActivity activity = launch(started[0]);
        // The menu fills in after launch, so the test waits for a known label before reading the
        // list.
        await(() -> labels(activity).contains("Settings"));
        assertTrue(labels(activity).toString(), labels(activity).containsAll(List.of("PV", "Device information", "Loop test")));

        click(activity, "Settings");
        await(() -> labels(activity).contains("Polling address"));
        click(activity, "Polling address");
        // Opening an editable variable in the demo menu shows the offline read-only toast instead
        // of an editor.
        assertEquals(activity.getString(R.string.msg_offline_read_only), toast());
    }

    @Test
    public void offlineCatalogListsTheLocalIndexAndOpensADdFromIt() throws Exception {
        // An offline installation: DD packages and their index in the app's data folder.
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        File root = new File(app.getDataDir(), "xdd");
        // Fails if the folder already exists, so each test starts from an empty DD folder.
        assertTrue(root.mkdirs());
        // Two revisions of one device; the second entry has no mfrName or model, yet it is listed
        // under the same names as the first.
        Files.write(new File(root, "dd_index.json").toPath(), ("["
                + "{\"mfr\":\"000026\",\"mfrName\":\"HART generic\",\"dev\":\"0080\",\"model\":\"Universal device\","
                + "\"devRev\":7,\"ddRev\":2,\"files\":{\"xdd\":\"000026/0080/0702.xdd\"}},"
                + "{\"mfr\":\"000026\",\"dev\":\"0080\",\"devRev\":6,\"ddRev\":2,\"files\":{\"xdd\":\"000026/0080/0602.xdd\"}}]")
                .getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, DdMenuActivity.class)
                .putExtra("title", app.getString(R.string.offline_menu))
                .putExtra("connectType", Device.DeviceType.DEMO_XMTR);
        DdMenuActivity activity = launch(intent);

        await(() -> labels(activity).contains("HART generic"));
        click(activity, "HART generic");
        await(() -> labels(activity).contains("Universal device"));
        click(activity, "Universal device");
        await(() -> labels(activity).size() == 2);
        // Revisions are shown as two-digit numbers, so devRev 7 appears as "07", in the order
        // asserted here.
        assertEquals(List.of("devRev 07  ·  ddRev 02", "devRev 06  ·  ddRev 02"), labels(activity));
        click(activity, "devRev 07  ·  ddRev 02");
        await(() -> labels(activity).contains("Device information"));
        assertFalse(HhcNative.isBrowsing());
    }

    @Test
    public void rootShowsValuesAndUnitsReadFromTheDevice() throws Exception {
        startSlave();
        // Values are set before openDevice, so the first reads return them.
        slave.setFloat(1001, 13.25);
        // Item 1000 set to 7 is expected to show as the unit "bar" after the pressure value.
        slave.setInt(1000, 7);
        DdMenuActivity activity = openDevice();
        // openDevice has already waited for "Setup", so the root list is complete here.
        assertEquals(List.of("Pressure", "Setup"), labels(activity));
        await(() -> value(activity, "Pressure").equals("13.25 bar"));
    }

    @Test
    public void submenuAndBack() throws Exception {
        startSlave();
        slave.setFloat(1002, 4.5);
        DdMenuActivity activity = openDevice();
        click(activity, "Setup");
        await(() -> labels(activity).equals(List.of("Damping", "Output mode", "Alarm setup")));
        await(() -> value(activity, "Damping").equals("4.5 s"));
        // The back key goes one level up, to the root list.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> labels(activity).equals(List.of("Pressure", "Setup")));
    }

    @Test
    public void breadcrumbJumpsToItsLevel() throws Exception {
        startSlave();
        DdMenuActivity activity = openDevice();
        click(activity, "Setup");
        await(() -> labels(activity).contains("Alarm setup"));
        click(activity, "Alarm setup");
        await(() -> labels(activity).equals(List.of("Alarms")));
        ViewGroup path = activity.findViewById(R.id.layout_dd_path);
        List<String> crumbs = new ArrayList<>();
        for (int i = 0; i < path.getChildCount(); i++) crumbs.add(((TextView) path.getChildAt(i)).getText().toString());
        // Separator views are children as well: root, name, "/", name.
        assertEquals(List.of("A:/", "Setup", "/", "Alarm setup"), crumbs);
        // Child 1 is the "Setup" crumb, so clicking it leaves Alarm setup for the Setup list.
        path.getChildAt(1).performClick();
        await(() -> labels(activity).contains("Damping"));
    }

    @Test
    public void editedNumberIsWrittenToTheDeviceAndShown() throws Exception {
        startSlave();
        DdMenuActivity activity = openSetup();
        click(activity, "Damping");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_input)).setText("7.5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The write goes over TCP to the slave's thread, so the store is polled rather than read
        // once.
        await(() -> slave.getStore().get(1002).getFloatValue() == 7.5);
        await(() -> value(activity, "Damping").equals("7.5 s"));
    }

    @Test
    public void enumIsPickedFromItsList() throws Exception {
        startSlave();
        DdMenuActivity activity = openSetup();
        click(activity, "Output mode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog, RadioButton.class, "Fixed current").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Choosing "Fixed current" stores the enum value 1.
        await(() -> slave.getStore().get(1003).getIntValue() == 1);
        await(() -> value(activity, "Output mode").equals("Fixed current"));
    }

    @Test
    public void bitEnumBitToggles() throws Exception {
        startSlave();
        DdMenuActivity activity = openSetup();
        click(activity, "Alarm setup");
        await(() -> value(activity, "Alarms").equals("High alarm"));
        click(activity, "Alarms");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(find(dialog, CheckBox.class, "High alarm").isChecked());
        find(dialog, CheckBox.class, "Low alarm").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With both alarm bits set, the stored mask is 3.
        await(() -> slave.getStore().get(1004).getIntValue() == 3);
        await(() -> value(activity, "Alarms").equals("High alarm\nLow alarm"));
    }

    @Test
    public void writeToAGoneAdapterShowsWhyAndChangesNothing() throws Exception {
        startSlave();
        DdMenuActivity activity = openSetup();
        click(activity, "Damping");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_input)).setText("9");
        // The adapter is dropped after the dialog is filled, so only the write itself meets a
        // missing connection.
        TcpHartAdapter.getDefault().disconnect();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getString comes first, so a null toast makes this false instead of throwing.
        await(() -> activity.getString(R.string.adapter_not_connected).equals(toast()));
        // Still 2.0, the value openSetup saw, so nothing was written.
        assertEquals(2.0, slave.getStore().get(1002).getFloatValue(), 0);
    }

    // ---- the virtual slave over TCP ----

    HartSlave slave;
    /**
     * Bound in startSlave and closed in finish, which also ends the accept loop.
     */
    private ServerSocket server;

    /**
     * Kept so finish can drive the last launched screen through its lifecycle.
     */
    ActivityController<DdMenuActivity> screen;

    DdMenuActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume before it is returned.
        screen = Robolectric.buildActivity(DdMenuActivity.class, intent).setup();
        return screen.get();
    }

    /** Leaves the screen as the user does, which ends its DD session, and stops the slave. */
    @After
    public void finish() throws Exception {
        if (screen != null) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        TcpHartAdapter.getDefault().disconnect();
        // Closing the server makes accept throw, which ends the accept thread.
        if (server != null) server.close();
    }

    /**
     * Read by the slave's model and packed into the xdd file by openDevice.
     */
    private final File dd = new File("src/test/resources/dd/menu");

    /** Starts the slave on the test DD (dd/menu), listening on 127.0.0.1. */
    void startSlave() throws Exception {
        slave = new HartSlave(DdTextLoader.INSTANCE.loadModel(dd, "en"),
                new SlaveDeviceConfig(new byte[] {(byte) 0xBE, 0x52, 0x66, 0x77, (byte) 0x88}, 0, 5, true, Map.of(), null, 0),
                DdTextLoaderCodec.INSTANCE, new DdVariableStore(), null, null);
        // Port 0 with a backlog of 8, bound to loopback only.
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        // Accepts until the server closes and gives each master connection its own daemon thread,
        // so no thread keeps the JVM alive.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Installs the slave's DD in the app's offline DD folder, connects the app to the slave over
     * TCP as the virtual device and opens the device's menu.
     */
    DdMenuActivity openDevice() throws Exception {
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        // The path mirrors the ddId extra below, with dots as folder separators.
        File xdd = new File(app.getDataDir(), "xdd/00003E/0052/0101.xdd");
        assertTrue(xdd.getParentFile().mkdirs());
        // The DD folder's dd.xml and English texts are zipped in memory.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : List.of("dd.xml", "i18n/en.properties")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(dd, name).toPath()));
            }
        }
        StringBuilder sha = new StringBuilder();
        // Lowercase hex of the zip's SHA-256, 64 characters, written in front of the zip bytes.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zip.toByteArray())) sha.append(String.format("%02x", b));
        // ISO-8859-1 maps each byte to one char and back, so the zip bytes survive the String
        // round trip unchanged.
        Files.write(xdd.toPath(), (sha + new String(zip.toByteArray(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));

        TcpHartAdapter.connectAsync("127.0.0.1", server.getLocalPort(), null);
        // connectAsync returns at once, so the menu is opened only after the adapter reports a
        // connection.
        await(() -> TcpHartAdapter.getDefault().isConnected());
        Intent intent = new Intent(app, DdMenuActivity.class)
                .putExtra("title", "PT-100")
                .putExtra("connectType", Device.DeviceType.VIRTUAL_XMTR)
                .putExtra("ddId", "00003E.0052.0101")
                .putExtra("ddName", "00003E.0052.0101")
                .putExtra("mfg", 0x3E)
                .putExtra("devType", 0x52)
                .putExtra("devRev", 1)
                .putExtra("universalRev", 5)
                .putExtra("uid", new byte[] {0x66, 0x77, (byte) 0x88});
        DdMenuActivity activity = launch(intent);
        await(() -> labels(activity).contains("Setup"));
        return activity;
    }

    private DdMenuActivity openSetup() throws Exception {
        DdMenuActivity activity = openDevice();
        click(activity, "Setup");
        // 2.0 s is the damping the slave starts with, since no test sets 1002 before this.
        await(() -> value(activity, "Damping").equals("2.0 s"));
        return activity;
    }

    /** One master connection: HART bytes in, the slave's replies out. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            byte[] buffer = new byte[2048];
            // read gives -1 when the master closes, which ends the loop; only the n bytes just
            // read are fed.
            for (int n; (n = s.getInputStream().read(buffer)) >= 0; ) {
                List<byte[]> replies;
                // Connections share one slave, so feeds are serialised on it.
                synchronized (slave) {
                    // feed may return no reply or several, and each is written in order.
                    replies = slave.feed(Arrays.copyOf(buffer, n), System.currentTimeMillis());
                }
                for (byte[] reply : replies) s.getOutputStream().write(reply);
            }
        } catch (IOException closed) {
            // the master went away
        }
    }

    // ---- helpers ----

    /**
     * Runs the main looper until the condition holds. The clock (SystemClock, which the HART link
     * times its replies and retries by) moves on with the wall clock meanwhile, as on a device.
     */
    static void await(BooleanSupplier condition) {
        // 60 s of wall time before the test fails.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // Runs main-looper work for 20 ms of its clock before the condition is checked.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                // The sleep lets the TCP and slave threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ListView list(DdMenuActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    static List<String> labels(DdMenuActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<String> out = new ArrayList<>();
        // Every adapter item is a DdMenuItem; its label is the row's name.
        for (int i = 0; i < adapter.getCount(); i++) out.add(((DdMenuItem) adapter.getItem(i)).label);
        return out;
    }

    /** The value column of a row as the adapter draws it. */
    static String value(DdMenuActivity activity, String label) {
        ListView list = list(activity);
        // A null convertView makes the adapter build a fresh row, so the text is what it would
        // draw now.
        View row = list.getAdapter().getView(labels(activity).indexOf(label), null, list);
        return ((TextView) row.findViewById(R.id.text_value)).getText().toString();
    }

    /** The text of the latest toast (the app's toasts carry their text in a layout of their own). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown yet.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The button of a dialog's list whose text is the given one. */
    static <T extends CompoundButton> T find(AlertDialog dialog, Class<T> type, String text) {
        List<View> views = new ArrayList<>();
        views.add(dialog.getWindow().getDecorView());
        // Breadth-first walk of the dialog's view tree, which returns the first button of the type
        // with that exact text.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) return type.cast(view);
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError(text + " not in the dialog");
    }

    static void click(DdMenuActivity activity, String label) {
        ListView list = list(activity);
        int position = labels(activity).indexOf(label);
        assertTrue(label + " not in " + labels(activity), position >= 0);
        // Clicks a freshly built row at the label's position, then runs the work the click posted
        // to the main looper.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }
}
