/*
 * Runs the field side of a remote-assist session: it scans BLE and USB for HART devices, reports
 * each match to a master over the WebSocket, connects the one the master picks, and relays raw
 * HART bytes between that device and a UDP relay server. Master commands arrive as sticky EventBus
 * messages on the main thread and are dispatched by their cmd field to handlers that change
 * masterId, the scanners and hartAdapter. A background thread started in onCreate owns the UDP
 * socket. It attaches whichever adapter is connected, forwards each server datagram to the device
 * and sends the device's reply frame back. hartAdapter and masterId are read by that thread while
 * the main thread changes them, and the loop ends once onDestroy clears running.
 */
package com.quamevan.hhc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.ActivityRemoteModeBinding;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.usb.UsbHartAdapter;
import com.quamevan.hhc.usb.UsbScanCallback;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.WsUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RemoteModeActivity extends BaseActivity {
    private static final String TAG = "RemoteModeActivity";

    /**
     * Sleep between empty reads of the device while waiting for bytes, so polling does not spin.
     */
    private static final int DEVICE_POLL_GAP_MS = 10;
    /**
     * Receive window used on each loop pass when no server datagram arrived, so unsolicited device
     * data still reaches the server.
     */
    private static final int DEVICE_IDLE_POLL_MS = 100;
    /**
     * Silence longer than this after the last received chunk ends one device frame.
     */
    private static final int DEVICE_FRAME_GAP_MS = 80;
    /**
     * Minimum time after a BLE adapter is attached before the UDP loop relays through it.
     */
    private static final int LINK_SETTLE_MS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ActivityRemoteModeBinding binding;
    /**
     * Master session id: empty while unbound, and set to null once the session ends by exit or
     * master_disconnect; devices are reported only while it is non-empty.
     */
    private String masterId = "";

    BluetoothLeScanner mBluetoothLeScanner;
    ScanSettings.Builder scanSettings;
    boolean mIsScanning = false;
    private final String hartPrefix = "HART-";
    private final String nfrPrefix = "vNFR-";
    /**
     * OEM name prefix from app config; when non-empty it replaces HART- and vNFR- as the only
     * accepted device-name prefix.
     */
    private String oemPrefix = "";
    /**
     * Maps a MAC address to the time in ms it was last reported, so each device is reported at
     * most once per 3 seconds.
     */
    HashMap<String, Long> remoteMacList = new HashMap<>();
    /**
     * Adapter the UDP thread relays through; volatile because the main thread sets and clears it
     * while the UDP thread reads it.
     */
    private volatile HartAdapter hartAdapter;

    Thread dataSendThread;
    private DatagramSocket udpSocket;
    private InetAddress udpServerAddress;
    /**
     * activeTs is when a handshake was last sent or a server datagram last received and drives the
     * 10 s re-handshake; t1 marks when the last datagram was forwarded, for the cost log.
     */
    private long activeTs, t1, t2;
    private static final String UDP_SERVER_IP = UdpHartChannel.SERVER_HOST;
    /**
     * The relay server's port, also used as this socket's local bound port.
     */
    private static final int UDP_SERVER_PORT = 18052;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRemoteModeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        /* 接收页面传递的masterId */
        Bundle extras = getIntent().getExtras();
        // An empty masterId means the activity waits for master_connect before reporting devices;
        // an invite code, when given, stays on screen until a master binds.
        masterId = extras.getString("masterId", "");
        String inviteCode = extras.getString("inviteCode", "");
        if (inviteCode.isEmpty()) {
            binding.textInviteCode.setVisibility(View.GONE);
            binding.textAssistHelp.setText(R.string.tips_remote_mode);
        } else {
            binding.textInviteCode.setVisibility(View.VISIBLE);
            binding.textInviteCode.setText(inviteCode);
            binding.textAssistHelp.setText(R.string.tips_invite_code);
        }

        oemPrefix = HhcApp.getAppCfg().optString("prefix", "");
        if (oemPrefix == null) oemPrefix = "";

        // The relay thread opens the socket and runs the loop for the activity's lifetime; setup
        // resolves a host name, which Android forbids on the main thread.
        if(udpSocket == null)  {
            dataSendThread = new Thread(this::createUdpChannel);
            dataSendThread.setPriority(Thread.MAX_PRIORITY);
            dataSendThread.start();
        }
        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        remoteMacList = new HashMap<>();
        /* 解除之前的HART设备绑定 */
        unBondHartBleDevices();
        // Scanning starts here only when already bound; otherwise onMasterConnect starts it.
        if (masterId != null && !masterId.isEmpty()) {
            startScanning();
        }
        // Because the subscriber is sticky, registering delivers the last RemoteAssistMsg already
        // posted, so a command sent before this point is still handled.
        EventBus.getDefault().register(this);
        running = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to the exit confirmation, so leaving by Back still sends the
        // disconnect notice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            askBeforeExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private boolean isValidName(String name) {
        // With no OEM prefix, names starting HART- or vNFR- pass; with a prefix set, only names
        // starting with it pass.
        return oemPrefix.isEmpty() ? name.startsWith(hartPrefix) || name.startsWith(nfrPrefix) : name.startsWith(oemPrefix);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops the pending delayed BLE scan start and any delayed reconnect so neither runs after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mIsScanning) stopScanning();
        if (hartAdapter != null && hartAdapter.isConnected()) {
            hartAdapter.disconnect();
            hartAdapter = null;
        }
        // Clearing running makes the UDP thread close the socket and exit on its next loop pass.
        running = false;
    }

    /* 解除已经绑定的HART设备 */
    public void unBondHartBleDevices() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice bondDevice : bondDevices) {
            if (bondDevice.getName() == null)
                continue;
            if (!isValidName(bondDevice.getName()))
                continue;

            // removeBond is not public API, so it is looked up by reflection; a failure on one
            // device is logged and the rest are still processed.
            try {
                Method m = bondDevice.getClass().getMethod("removeBond");
                m.invoke(bondDevice);
            } catch (Exception e) {
                Log.e(TAG, "unbond failed: " + e);
            }
        }
    }

    private void stopScanning() {
        mBluetoothLeScanner.stopScan(bleScanCallback);
        UsbHartAdapter.getDefault().stopScan();
        mIsScanning = false;
    }

    private void startScanning() {
        /* 停止后延迟500ms重新扫描 */
        mBluetoothLeScanner.stopScan(bleScanCallback);
        mHandler.postDelayed(() -> {
            mBluetoothLeScanner.startScan(null, scanSettings.build(), bleScanCallback);
        }, 500);
        /* USB扫描 */
        UsbHartAdapter.getDefault().stopScan();
        UsbHartAdapter.getDefault().startScan(usbScanCallback);
        // mIsScanning turns true before the delayed BLE start runs, so onDestroy still stops the
        // scanners.
        mIsScanning = true;
    }

    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            try {
                // 没绑定masterId, 不允许上报蓝牙设备.
                if (masterId.isEmpty())
                    return;
                BluetoothDevice bluetoothDevice = result.getDevice();
                String deviceName = bluetoothDevice.getName();
                if (deviceName == null || deviceName.isEmpty() || !isValidName(deviceName)) {
                    return;
                }
                /* HART查询广播包获取类型 */
                Device.DeviceType devType = Device.DeviceType.BLE_MODEM;
                // The type stays BLE_MODEM unless the advertisement parses into a device type.
                byte[] advData = Objects.requireNonNull(result.getScanRecord()).getBytes();
                if (advData != null) {
                    BleHartAdapter.AdvData devData = BleHartAdapter.ParseAdvData(advData);
                    if (devData != null) {
                        devType = devData.devType;
                    }
                }
                // Example: "HART-1234" advertising as BLE_MODEM is reported as "M395-1234", while
                // another parsed type keeps "1234".
                deviceName = stripPrefix(deviceName);
                // BLE_MODEM类型的名字加M395-前缀
                if (devType == Device.DeviceType.BLE_MODEM) {
                    deviceName = "M395-" + deviceName;
                }
                String macAddress = bluetoothDevice.getAddress();
                long ts = System.currentTimeMillis();
                // A MAC seen under 3000 ms after its last report is dropped; the timestamp is
                // refreshed only when a report goes out, so a constantly advertising device is
                // reported about every 3 s.
                if (remoteMacList.containsKey(macAddress)) {
                    long dur = ts - remoteMacList.get(macAddress);
                    // 过滤3秒内的设备
                    if (dur < 3000)
                        return;
                }
                remoteMacList.put(macAddress, ts);

                String app_id = DeviceId.get();
                JSONObject jmsg = new JSONObject();
                jmsg.put("cmd", "report_ble");
                jmsg.put("master_id", masterId);
                jmsg.put("app_id", app_id);
                jmsg.put("mac", macAddress);
                jmsg.put("name", deviceName);
                jmsg.put("rssi", result.getRssi());
                WsUtils.sendMsg(jmsg.toString());
            } catch (Exception ex) {
                Log.e(TAG, "onScanResult error: " + ex);
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures are shown in the log view and as a toast posted to the main looper.
            String failed = getString(R.string.scan_failed, errorCode);
            appendLog(failed + "\n");
            mHandler.post(() -> UiUtils.makeToast(RemoteModeActivity.this, failed, Toast.LENGTH_SHORT).show());
        }
    };

    private final UsbScanCallback usbScanCallback = new UsbScanCallback() {
        @Override
        public void onScanResult(UsbScanCallback.HartUsbDevice device) {
            // USB devices have no MAC, so they go out as report_ble with the fixed mac usb-no-mac,
            // name USB HART and rssi 0; onConnectXmtr uses that sentinel to pick the USB adapter,
            // and no 3 s filter applies.
            try {
                // 没绑定masterId, 不允许上报设备.
                if (masterId.isEmpty())
                    return;

                String app_id = DeviceId.get();
                JSONObject jmsg = new JSONObject();
                jmsg.put("cmd", "report_ble");
                jmsg.put("master_id", masterId);
                jmsg.put("app_id", app_id);
                jmsg.put("mac", "usb-no-mac");
                jmsg.put("name", "USB HART");
                jmsg.put("rssi", 0);
                WsUtils.sendMsg(jmsg.toString());
            } catch (Exception ex) {
                Log.e(TAG, "ws send usb", ex);
            }
        }
        @Override
        public void onScanFailed() {
            appendLog("USB扫描失败\n");
            mHandler.post(() -> UiUtils.makeToast(RemoteModeActivity.this, "USB扫描失败", Toast.LENGTH_SHORT).show());
        }
    };

    private String stripPrefix(String deviceName) {
        // Prefixes are tried in order HART-, vNFR-, then the OEM prefix, and only the first match
        // is removed; for example "vNFR-77" becomes "77".
        if (deviceName.startsWith(hartPrefix)) {
            deviceName = deviceName.substring(hartPrefix.length());
        } else if (deviceName.startsWith(nfrPrefix)) {
            deviceName = deviceName.substring(nfrPrefix.length());
        } else if (!deviceName.isEmpty() && deviceName.startsWith(oemPrefix)) {
            deviceName = deviceName.substring(oemPrefix.length());
        }
        return deviceName;
    }

    private void askBeforeExit() {
        // On confirmation it disconnects any adapter, then finishes directly when unbound, or
        // first sends client_disconnect to the master and nulls masterId to mark the session over.
        UiUtils.askDialog(getString(R.string.stop_assist), () -> {
            try {
                if (hartAdapter != null) hartAdapter.disconnect();
                if (masterId.isEmpty()) {
                    finish();
                } else {
                    String app_id = DeviceId.get();
                    JSONObject jmsg = new JSONObject();
                    jmsg.put("cmd", "client_disconnect");
                    jmsg.put("master_id", masterId);
                    jmsg.put("app_id", app_id);
                    String string = jmsg.toString();
                    appendLog(String.format("<< %s\n", "client_disconnect"));
                    WsUtils.sendMsg(string);
                    masterId = null;
                    finish();
                }
            } catch (Exception ex) {
                Log.e(TAG, "onDisconnectClick", ex);
            }
        });
    }

    public void onDisconnectClick(View view) {
        askBeforeExit();
    }

    public void onClearClick(View view) {
        // Both the buffer and the view are cleared; clearing only the view would let the next
        // appendLog bring back every old line.
        logBuilder.clear();
        binding.textRemoteLog.setText("");
    }

    public void onCopyClick(View view) {
        String logText = binding.textRemoteLog.getText().toString();
        // An empty log only shows a toast and leaves the clipboard unchanged.
        if (logText.isEmpty()) {
            UiUtils.quickToast(R.string.log_empty);
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        ClipData clip = ClipData.newPlainText(getString(R.string.remote_mode_log), logText);
        clipboard.setPrimaryClip(clip);
        UiUtils.quickToast(R.string.log_copied);
    }

    private void onDisconnectXmtr(JSONObject jmsg) {
        // Disconnects only a connected adapter, then rescans so the master gets the device list
        // again.
        if (hartAdapter != null && hartAdapter.isConnected()) {
            hartAdapter.disconnect();
            hartAdapter = null;
        }
        startScanning();
    }

    private void onConnectXmtr(JSONObject jmsg) {
        try {
            String mac = jmsg.getString("mac");
            String master_id = jmsg.getString("master_id");
            BleHartAdapter adapter = BleHartAdapter.getDefault();
            // A device counts as already connected only for BLE, when the shared BLE adapter is
            // connected to the same MAC compared case-insensitively; usb-no-mac never matches.
            boolean alreadyConnected = !mac.equals("usb-no-mac") && adapter.isConnected() && mac.equalsIgnoreCase(adapter.mAddress);
            // Connected and ready: reuse the link, reply success at once and skip reconnecting.
            if (alreadyConnected && adapter.isReady()) {
                hartAdapter = adapter;
                stopScanning();
                appendLog(String.format("   (already connected: %s)\n", mac));
                sendConnectXmtrResp(master_id, mac, null);
                return;
            }
            if (alreadyConnected) {
                // 已连接但未就绪, 断开后重连
                appendLog(String.format("   (%s not ready: gatt=%b svc=%b srv=%b, reconnect)\n", mac,
                        adapter.isConnected(),
                        adapter.mBleService != null && adapter.mBleService.isConnected(),
                        adapter.mBleService != null && adapter.mBleService.isServiceReady()));
            }
            // Success attaches the adapter matching the mac and replies with no error; failure
            // clears hartAdapter, replies BLE_CONNECT_FAILED for USB and BLE alike, and resumes
            // scanning.
            HartAdapter.OnConnectListener listener = new HartAdapter.OnConnectListener() {
                @Override
                public void onConnectSuccess() {
                    stopScanning();
                    attachHartAdapter(mac.equals("usb-no-mac") ? UsbHartAdapter.getDefault() : BleHartAdapter.getDefault());
                    sendConnectXmtrResp(master_id, mac, null);
                }
                @Override
                public void onConnectFailed(String error) {
                    hartAdapter = null;
                    sendConnectXmtrResp(master_id, mac, "BLE_CONNECT_FAILED");
                    startScanning();
                }
            };
            stopScanning();

            if (mac.equals("usb-no-mac")) {
                UsbHartAdapter.getDefault().connect(listener, UsbHartAdapter.UsbChannelType.USB_CHANNEL_SLAVE);
            } else {
                // A BLE adapter still connected, to another device or to this one but not ready,
                // is disconnected first and the connect retried 2000 ms later on the main looper.
                if (adapter.isConnected()) {
                    adapter.disconnect();
                    mHandler.postDelayed(() -> adapter.connect(BluetoothDevice.DEVICE_TYPE_LE, "remote", mac, listener), 2000);
                } else {
                    adapter.connect(BluetoothDevice.DEVICE_TYPE_LE, "remote", mac, listener);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onConnectXmtr", e);
        }
    }

    /**
     * Replies to connect_xmtr; a null error means success and the error key is left out.
     */
    private void sendConnectXmtrResp(String master_id, String mac, String error) {
        try {
            JSONObject jmsg = new JSONObject();
            jmsg.put("cmd", "connect_xmtr_resp");
            jmsg.put("app_id", DeviceId.get());
            jmsg.put("master_id", master_id);
            jmsg.put("mac", mac);
            if (error != null) jmsg.put("error", error);
            appendLog(String.format("<< connect_xmtr_resp%s\n", error != null ? ", error" : ""));
            WsUtils.sendMsg(jmsg.toString());
        } catch (Exception e) {
            Log.e(TAG, "send connect_xmtr_resp failed", e);
        }
    }

    private void onMasterConnect(JSONObject jmsg) {
        try {
            String masterId2 = jmsg.getString("master_id");
            // 当前没有连接Master时, 允许连接.
            if (masterId.isEmpty()) {
                masterId = masterId2;
                binding.textInviteCode.setVisibility(View.GONE);
                binding.textAssistHelp.setText(R.string.tips_remote_mode);
            }
            String error = null;
            // master_id必须匹配
            if (!masterId.equals(masterId2)) {
                error = "ANOTHER_MASTER_CONNECTED";
            } else {
                /* 连接到Master后, 立即测试UDP服务器通道. */
                new Thread(this::udpHandshake).start();
                // Clearing the report filter lets every nearby device reach the newly connected
                // master at once instead of waiting out its 3 s window.
                remoteMacList.clear();
                binding.textRemoteLog.setText("");
            }

            JSONObject jmsgResp = new JSONObject();
            jmsgResp.put("cmd", "master_connect_resp");
            // app_id echoes the id from the incoming message, not this app's own id.
            jmsgResp.put("app_id", jmsg.getString("app_id"));
            jmsgResp.put("master_id", masterId);
            jmsgResp.put("auth", HhcApp.getInstance().isAuthed());
            if (error != null) {
                jmsgResp.put("error", error);
            }
            String string = jmsgResp.toString();
            appendLog(String.format("<< %s\n", "master_connect_resp"));
            WsUtils.sendMsg(string);
            // Scanning restarts in both the success and the error case.
            startScanning();
        } catch (Exception e) {
            Log.e(TAG, "onMasterConnect", e);
        }
    }

    private void onMasterDisconnect(JSONObject jmsg) {
        try {
            String masterId2 = jmsg.getString("master_id");
            // Disconnects meant for another master are ignored; for the bound one the device link
            // is dropped, confirmed, and the activity closes.
            if (!masterId2.equals(masterId))
                return;
            if (hartAdapter != null && hartAdapter.isConnected()) {
                hartAdapter.disconnect();
            }
            JSONObject jmsgResp = new JSONObject();
            jmsgResp.put("cmd", "master_disconnect_resp");
            jmsgResp.put("app_id", jmsg.getString("app_id"));
            jmsgResp.put("master_id", masterId2);
            String string = jmsgResp.toString();
            appendLog(String.format("<< %s\n", "master_disconnect_resp"));
            WsUtils.sendMsg(string);
            masterId = null;
            finish();
        } catch (Exception e) {
            Log.e(TAG, "onMasterdisconnect", e);
        }
    }

    /**
     * Whole session log; the view is reset from it on each append, so it grows until Clear.
     */
    SpannableStringBuilder logBuilder = new SpannableStringBuilder();
    /**
     * Touches views, so it must run on the main thread; the UDP thread reaches it through
     * mHandler.post.
     */
    private void appendLog(String message) {
        String strDate = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(
                System.currentTimeMillis()
        ));
        logBuilder.append(String.format("%s %s", strDate, message));
        binding.textRemoteLog.setText(logBuilder);
        ScrollView textLogScroll = binding.textLogScroll;
        // Scrolling is posted so it runs after the view lays out the new text.
        textLogScroll.post(()-> textLogScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /******************* EventBus事件 *********************/
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoteAssistEvent.RemoteAssistMsg event) {
        try {
            Log.i(TAG, event.jmsg.toString());
            String cmd = event.jmsg.optString("cmd", "");
            // Every incoming command is logged with >> before dispatch; commands other than these
            // four are ignored.
            appendLog(String.format(">> %s\n", cmd));
            if (cmd.equals("master_connect")) {
                onMasterConnect(event.jmsg);
            } else if (cmd.equals("master_disconnect")) {
                onMasterDisconnect(event.jmsg);
            } else if (cmd.equals("connect_xmtr")) {
                onConnectXmtr(event.jmsg);
            } else if (cmd.equals("disconnect_xmtr")) {
                onDisconnectXmtr(event.jmsg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "onMessage", ex);
        }
    }
    /**************************** UDP解析器 ************************/
    private volatile boolean running = true;
    /**
     * Time the BLE adapter was attached, 0 for USB; only attachHartAdapter sets it, and it feeds
     * the settle wait in the relay loop.
     */
    private volatile long hartAttachTs = 0;
    private void attachHartAdapter(HartAdapter adapter) {
        hartAdapter = adapter;
        hartAttachTs = (adapter == BleHartAdapter.getDefault()) ? System.currentTimeMillis() : 0;
    }

    /**
     * Sends a JSON handshake naming this app and its master to the relay server and resets
     * activeTs, so waitUdpData repeats it only after 10 s without traffic; runs on the relay
     * thread or a fresh thread from onMasterConnect, and any error is only logged.
     */
    private void udpHandshake() {
        try {
            // 获取客户端ID
            String app_id = DeviceId.get();
            JSONObject jmsg = new JSONObject();
            jmsg.put("cmd", "handshake");
            jmsg.put("role", "app");
            jmsg.put("app_id", app_id);
            jmsg.put("master_id", masterId);
            String string = jmsg.toString();
            byte[] sendData = string.getBytes("UTF-8");
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, udpServerAddress, UDP_SERVER_PORT);
            udpSocket.send(sendPacket);
            // 重新计算udp服务器会话
            activeTs = System.currentTimeMillis();
        } catch (Exception ex) {
            Log.e(TAG,"udp handshake failed,", ex);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits separated by spaces, e.g. bytes 0x02 and 0x8A
        // give "02 8A".
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
    /**
     * Polls the adapter for up to ms; once bytes arrive it keeps reading until DEVICE_FRAME_GAP_MS
     * pass with nothing new or ms runs out, then sends all bytes as one datagram and returns. With
     * ms 2000, chunks at 300 ms and 350 ms followed by silence end the frame near 430 ms. If
     * nothing arrives, nothing is sent.
     */
    private void waitDeviceData(int ms) throws Exception {
        byte[] rxBuf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The adapter is read into a local once, so the main thread clearing the field cannot
        // switch devices in the middle of a frame.
        HartAdapter adapter = hartAdapter;
        if (adapter == null) return;
        long startTs = System.currentTimeMillis();
        int nRecv = 0;
        /* 查询期间, 等待HART应答 */
        while (System.currentTimeMillis() - startTs < ms) {
            nRecv = adapter.receive(rxBuf);
            if (nRecv <= 0) {
                Thread.sleep(DEVICE_POLL_GAP_MS);
                continue;
            }
            // 收到数据后重置时钟
            long receiveTs = System.currentTimeMillis();
            baos.write(rxBuf, 0, nRecv);
            /* 超时上限内, 继续接收直到帧间隔超时 */
            while (System.currentTimeMillis() - startTs < ms &&
                    System.currentTimeMillis() - receiveTs < DEVICE_FRAME_GAP_MS) {
                int n = adapter.receive(rxBuf);
                if (n <= 0) {
                    Thread.sleep(DEVICE_POLL_GAP_MS);
                    continue;
                }
                // 重置超时参数
                receiveTs = System.currentTimeMillis();
                baos.write(rxBuf, 0, n);
            }
            Log.i(TAG, String.format("receive hart, send udp, cost: %d", System.currentTimeMillis() - t1));
            byte[] bytes = baos.toByteArray();
            Log.i(TAG, "<< " + bytesToHex(bytes));
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, udpServerAddress, UDP_SERVER_PORT);
            udpSocket.send(packet);
            mHandler.post(() -> appendLog(String.format("<< %dB: %s\n", bytes.length, bytesToHex(bytes))));
            // 完成发送后立即退出, 谨防重复发送
            break;
        }
    }
    /**
     * Waits up to the socket's 50 ms timeout for one datagram and returns true only when a
     * non-empty one from the relay server was forwarded to the device; the timeout and every other
     * exception are swallowed and reported as false.
     */
    private boolean waitUdpData() throws Exception {
        try {
            byte[] rxBuf = new byte[1024];
            long nowTs = System.currentTimeMillis();
            /* 十秒握手客户端 */
            if (nowTs - activeTs > 10000) {
                udpHandshake();
            }
            DatagramPacket rxPacket = new DatagramPacket(rxBuf, rxBuf.length);
            udpSocket.receive(rxPacket);
            /* 只接收UDP服务器发来的数据 */
            if (!udpServerAddress.equals(rxPacket.getAddress())) {
                return false;
            }
            /* 先接收数据 */
            int nRecv = rxPacket.getLength();
            if (nRecv > 0) {
                activeTs = nowTs;
                // The packet length says how many of the 1024 buffer bytes are valid, so the copy
                // trims to the datagram; DatagramSocket truncates anything longer than the buffer.
                byte[] dataBuf = Arrays.copyOf(rxPacket.getData(), nRecv);
                Log.i(TAG, ">> " + bytesToHex(dataBuf));
                hartAdapter.send(dataBuf, 1000);
                mHandler.post(() -> appendLog(String.format(">> %dB: %s\n", dataBuf.length, bytesToHex(dataBuf))));
                // t1 starts the timing that waitDeviceData logs once the device reply is sent.
                t1 = nowTs;
                Log.i(TAG, "receive udp, send hart");
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /* 透传系统:
     * 1. 无数据时, 最大100ms轮询一次设备.
     * 2. 有服务器数据时, 最大2000ms轮询一次设备
     */
    private void createUdpChannel() {
        try {
            // The socket binds to the same local port the server uses, with address reuse on; on
            // any setup error udpSocket stays null and the thread ends without relaying.
            udpSocket = new DatagramSocket(null); // 创建未绑定的socket
            udpSocket.setReuseAddress(true);      // 关键设置：启用地址复用
            // This timeout bounds how long each loop pass blocks in waitUdpData.
            udpSocket.setSoTimeout(50);
            udpSocket.bind(new InetSocketAddress(UDP_SERVER_PORT)); // 显式绑定
            udpServerAddress = InetAddress.getByName(UDP_SERVER_IP);
        } catch (Exception ex) {
            Log.e(TAG,"connect udp server failed,", ex);
            udpSocket = null;
            return;
        }
        while (true) {
            try {
                // onDestroy clears running; the thread then closes the socket and exits.
                if (!running) {
                    udpSocket.close();
                    break;
                }
                // 检查是否有可用的设备Service
                if (hartAdapter == null) {
                    if (BleHartAdapter.getDefault().isConnected()) {
                        attachHartAdapter(BleHartAdapter.getDefault());
                    } else if (UsbHartAdapter.getDefault().isConnected()) {
                        attachHartAdapter(UsbHartAdapter.getDefault());
                    } else {
                        continue;
                    }
                }
                // BLE刚连接完成, 先等待LINK_SETTLE_MS
                if (hartAdapter == BleHartAdapter.getDefault()) {
                    // Example: attached at T and checked at T+200 ms gives a 300 ms sleep; once
                    // 500 ms have passed the value is negative and no sleep happens.
                    long settleWait = LINK_SETTLE_MS - (System.currentTimeMillis() - hartAttachTs);
                    if (settleWait > 0) Thread.sleep(settleWait);
                }
                // 等待UDP数据最大时间该越长, CPU将更空闲.
                if (waitUdpData()) {
                    // 等待HART设备应答
                    android.os.Process.setThreadPriority(-19);
                    waitDeviceData(2000);
                    android.os.Process.setThreadPriority(0);
                } else {
                    // 等待HART设备数据上送
                    waitDeviceData(DEVICE_IDLE_POLL_MS);
                }
            } catch (Exception ex) {
                // An error in one pass is printed and the loop carries on with the next pass.
                ex.printStackTrace();
            }
        }
    }
}
