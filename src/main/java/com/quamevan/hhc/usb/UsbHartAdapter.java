/*
 * Runs a HART modem over USB as one shared adapter. Three chip paths are tried in turn: the serial
 * prober path, which is the default CP210x branch, then the CH34x driver, then FT232 through D2xx.
 * A connect call goes through checkUsbReady, which may ask for permission, then
 * UsbHartAdapterOpen, then readAdapterState, and then posts a sticky USB event. mUsbChip picks the
 * handle that send, receive, hasDevice and resetInfo use, and mOpenState gates I/O. Broadcast
 * receivers handle detach, attach and permission results, and a one-second timer reports scan
 * results and watches the open modem.
 */
package com.quamevan.hhc.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.quamevan.hhc.AdapterEvent;
import com.quamevan.hhc.HartAdapter;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.LinkChannel;
import com.quamevan.hhc.LinkMonitor;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.HexUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;

/**
 * Nearly all callers reach this class through the lone mInstance. The timer task and connect read
 * their state through that reference, not through this.
 */
public class UsbHartAdapter extends HartAdapter {

    public static final String REMOTE_ADAPTOR_ADDRESS = "remote-adapter.example";

    /** USB 串口（CP210x）单次读超时，毫秒 */
    private static final int USB_READ_TIMEOUT_MS = 10;

    private final String TAG = "UsbHartAdapter";

    /**
     * Set only by startScan. The detach receiver and onSendFailure check it for null before
     * reporting a lost modem.
     */
    private UsbScanCallback mScanCallback;
    /**
     * Created lazily by createInstance or getDefault. peekDefault can therefore return null before
     * either has run.
     */
    private static UsbHartAdapter mInstance;
    /** USB CP210x 串口句柄；在 resetInfo 等路径上关闭后置 null */
    private UsbSerialPort mPort = null;
    /**
     * Set to CONNECTED_PEER only by a successful UsbHartAdapterConnect, and read by isConnected.
     * disconnect and resetInfo set it back to DISCONNECTED.
     */
    private AdapterEvent.OtgRemoteConnectionState mConnectionState = AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
    /**
     * Compared with mConnectionState so a repeat connect on the same channel returns early.
     */
    private UsbChannelType mChannelType = UsbChannelType.USB_CHANNEL_NULL;
    /**
     * Filled during the prober open path with the vendor and product IDs, and cleared by
     * resetInfo.
     */
    private String mName = "";
    /**
     * Cleared by resetInfo and returned by getSn.
     */
    private String mUsbSN = "";
    /**
     * Kept while a permission request is outstanding, so mPermissionReceiver can replay connect
     * once the user grants access.
     */
    private OnConnectListener mPendingListener;
    private UsbChannelType mPendingChannelType = UsbChannelType.USB_CHANNEL_NULL;
    /**
     * Written by UsbHartAdapterConnect and read by connect to choose the failure message.
     */
    private UsbOpenFailure mLastFailure = UsbOpenFailure.NONE;
    /**
     * Counts write exceptions in a row. A successful write sets it back to 0.
     */
    private int mSendFailStreak;

    /**
     * NO_DEVICE means no device with a supported vendor ID is attached. NO_PERMISSION means a
     * permission request was just issued. OPEN_FAILED means every chip path failed.
     */
    private enum UsbOpenFailure {
        NONE,
        NO_DEVICE,
        NO_PERMISSION,
        OPEN_FAILED
    }

    /**
     * Handed to the CH34x driver for its own requests. This class's PendingIntent uses the RETRY
     * action, which mPermissionReceiver listens for.
     */
    private static final String ACTION_USB_PERMISSION = "com.quamevan.hhc.USB_PERMISSION";
    private static final String ACTION_USB_PERMISSION_RETRY = "com.quamevan.hhc.USB_PERMISSION_RETRY";

    /** 拔出时释放端口 */
    private final BroadcastReceiver mDetachReceiver = new BroadcastReceiver() {
        // Ignores devices with other vendor IDs. It also ignores unplugs while nothing is open, so
        // an idle adapter does not post a NULL connection event.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                return;
            }
            android.hardware.usb.UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isSupportedUsbDevice(device)) {
                return;
            }
            if (!mOpenState) {
                return;
            }
            Log.e(TAG, "USB MODEM 被拔出: " + device.getDeviceName());
            LinkMonitor.onAdapterLost(LinkChannel.USB, "usb-detached");
            try {
                // Closes the handle of the last opened chip and posts a sticky NULL. Errors are
                // caught so driver close failures don't escape the receiver.
                resetInfo();
            } catch (Exception e) {
                Log.e(TAG, "resetInfo 失败: " + e);
            }
            if (mScanCallback != null) {
                mScanCallback.onScanFailed();
            }
        }
    };

    /**
     * Asks for permission as soon as a supported device is plugged in. It never opens the device;
     * opening waits for connect.
     */
    private final BroadcastReceiver mAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                return;
            }
            android.hardware.usb.UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (!isSupportedUsbDevice(device)) {
                return;
            }
            // With requestPermission's toast flag set to true, the user sees a prompt toast.
            // Devices that already have permission need nothing here.
            if (!mUsbManager.hasPermission(device)) {
                requestPermission(device, true);
            }
        }
    };

    /**
     * Handles the result of requestPermission's PendingIntent. A denial drops the pending connect.
     * A grant replays connect with the stored listener and channel type.
     */
    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_USB_PERMISSION_RETRY.equals(intent.getAction())) {
                return;
            }
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            V6Log.i(TAG, "USB 权限结果: granted=" + granted);
            if (!granted) {
                mPendingListener = null;
                mPendingChannelType = UsbChannelType.USB_CHANNEL_NULL;
                UiUtils.quickToast(R.string.usb_permission_denied);
                return;
            }
            // The pending fields are copied and cleared before calling connect, which stores them
            // again itself. If that connect fails with NO_PERMISSION a second time, they stay set
            // for the next result.
            OnConnectListener listener = mPendingListener;
            UsbChannelType channelType = mPendingChannelType;
            mPendingListener = null;
            mPendingChannelType = UsbChannelType.USB_CHANNEL_NULL;
            if (listener != null) {
                connect(listener, channelType);
            }
        }
    };

    /**
     * Gates the whole timer task, including the open-modem presence check.
     */
    private boolean mScanStarted = false;
    private final UsbManager mUsbManager;
    private final CH34xUARTDriver mCh34xDriver;
    /**
     * Stays null if D2xxManager.getInstance throws in the constructor.
     */
    private D2xxManager ftD2xx = null;
    /**
     * The FT232 handle, also used as the lock in closeDeviceFT232 and openDeviceFT232. Closing
     * does not null it.
     */
    private FT_Device ftDev = null;
    /**
     * Pairs of {vendorId, productId} from the device_filter XML. Only the scan timer matches
     * against them; the permission and detach checks use isSupportedUsbDevice.
     */
    List<int[]> usbFilters = new ArrayList<>();  // from resources
    /**
     * The device last reported to the scan callback. It is replaced when the product ID changes
     * and cleared after the list has been empty long enough.
     */
    private UsbScanCallback.HartUsbDevice mFounded = null;
    /**
     * Starting at 1 lets a single empty tick after startup count. Once a device is seen it drops
     * to 0, so two empty ticks in a row (0 to 1 to 2, and 2 > 1) are needed before onScanFailed.
     */
    private int emptyTimes = 1;
    public boolean mOpenState; // 为true，表示MODEM存在并且打开成功
    /**
     * Set by send, and cleared by the CP210x and CH34x opens and by resetInfo.
     */
    private boolean mHasSend;
    /**
     * Set only when an open succeeds, and kept after resetInfo. Later closes and hasDevice act on
     * the last opened chip; the CP210x value means the else branches.
     */
    private UsbChipType mUsbChip;
    /**
     * Staging area for receive, 5 × 1024 = 5120 bytes. Each driver read fills it from offset 0,
     * and then it is copied into the caller's buffer.
     */
    private final byte[] mHartBuf;

    public enum UsbChipType {
        CP210x,
        CH34x,
        FT232
    }

    /**
     * Null until resetInfo or readAdapterState first runs.
     */
    private Usb24VState m24VState;

    public enum Usb24VState {
        UNKNOWN,
        NOT_USED,
        USED,
        ABNORMAL
    }

    public enum UsbChannelType {
        USB_CHANNEL_NULL,
        USB_CHANNEL_SLAVE
    }

    /**
     * Same lazy creation as getDefault, without returning the instance.
     */
    public static void createInstance() {
        if (mInstance == null) {
            mInstance = new UsbHartAdapter();
        }
    }

    public static UsbHartAdapter getDefault() {
        if (mInstance == null) {
            mInstance = new UsbHartAdapter();
        }
        return mInstance;
    }

    /**
     * 不创建实例，直接返回当前实例。
     * @return 未初始化时为 null
     */
    public static UsbHartAdapter peekDefault() {
        return mInstance;
    }
    /**
     * Needs HhcApp and its current activity, because both the CH34x driver and D2xxManager take
     * the activity.
     */
    public UsbHartAdapter() {
        mUsbManager = (UsbManager) HhcApp.getInstance().getSystemService(Context.USB_SERVICE);
        mCh34xDriver = new CH34xUARTDriver(mUsbManager, HhcApp.getCurrentActivity(), ACTION_USB_PERMISSION);
        try {
            // On failure ftD2xx stays null and only a log line is written.
            ftD2xx = D2xxManager.getInstance(HhcApp.getCurrentActivity());
        } catch (Exception e) {
            Log.e(TAG, "D2xxManager.getInstance failed: " + e);
        }
        // Filters are loaded before scanning can match anything; the timer's first run comes 1 s
        // after startTimer.
        readUsbFilters();
        ftDev = null;
        mOpenState = false;
        mUsbChip = UsbChipType.CP210x;
        // The task runs on the Timer's own thread, not on the main thread.
        startTimer(); //  Start a timer to check periodically if a USB MODEM is available
        mHartBuf = new byte[1024 * 5];
        registerDetachReceiver();
        registerUsbPermissionReceivers();
        // Requests permission for at most one attached supported device, with no toast.
        requestPermissionIfNeeded(false);
    }

    /**
     * Registers on the application context. A failure is only logged, and unplug handling is then
     * lost.
     */
    private void registerDetachReceiver() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        try {
            HhcApp.getInstance().registerReceiver(mDetachReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, "注册 USB 拔出监听失败: " + e);
        }
    }

    /**
     * Checks the vendor ID only, against three fixed values; the product ID is ignored.
     */
    private static boolean isSupportedUsbDevice(android.hardware.usb.UsbDevice device) {
        int vendorId = device.getVendorId();
        return vendorId == 0x10c4 || vendorId == 0x1A86 || vendorId == 0x0403;
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. The permission intent is still
     * delivered because setPackage addresses it to this package.
     */
    private void registerUsbPermissionReceivers() {
        try {
            IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            ContextCompat.registerReceiver(HhcApp.getInstance(), mAttachReceiver, attachFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.e(TAG, "注册 USB 插入监听失败: " + e);
        }
        try {
            IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION_RETRY);
            ContextCompat.registerReceiver(HhcApp.getInstance(), mPermissionReceiver, permissionFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.e(TAG, "注册 USB 权限监听失败: " + e);
        }
    }

    /**
     * Stops after the first supported device that lacks permission, so each call issues at most
     * one request and returns true when it does.
     */
    private boolean requestPermissionIfNeeded(boolean showToast) {
        HashMap<String, android.hardware.usb.UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (android.hardware.usb.UsbDevice device : deviceList.values()) {
            if (!isSupportedUsbDevice(device)) {
                continue;
            }
            if (!mUsbManager.hasPermission(device)) {
                requestPermission(device, showToast);
                return true;
            }
        }
        return false;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request. The
     * result comes back as EXTRA_PERMISSION_GRANTED on the RETRY broadcast.
     */
    private void requestPermission(android.hardware.usb.UsbDevice device, boolean showToast) {
        try {
            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION_RETRY).setPackage(HhcApp.getInstance().getPackageName());
            // 须为可变 PendingIntent，系统才能填入授权结果
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    HhcApp.getInstance(), 0, permissionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Returns at once; the grant or denial arrives later in mPermissionReceiver.
            mUsbManager.requestPermission(device, pendingIntent);
            if (showToast) {
                UiUtils.quickToast(R.string.usb_permission_request);
            }
            V6Log.i(TAG, "请求 USB 权限: " + device.getDeviceName());
        } catch (Exception e) {
            Log.e(TAG, "requestUsbPermission failed: " + e);
        }
    }

    /**
     * 手动打开 USB 前预检：仅对未授权的设备请求权限。
     *
     * @return NONE 表示可继续；NO_PERMISSION 表示本次已发起请求，不要再请求
     */
    private UsbOpenFailure checkUsbReady() {
        // Only the first supported device in the map's iteration order is checked.
        HashMap<String, android.hardware.usb.UsbDevice> deviceList = mUsbManager.getDeviceList();
        android.hardware.usb.UsbDevice device = null;
        for (android.hardware.usb.UsbDevice d : deviceList.values()) {
            if (isSupportedUsbDevice(d)) {
                device = d;
                break;
            }
        }
        if (device == null) {
            return UsbOpenFailure.NO_DEVICE;
        }
        if (!mUsbManager.hasPermission(device)) {
            requestPermission(device, true);
            return UsbOpenFailure.NO_PERMISSION;
        }
        return UsbOpenFailure.NONE;
    }

    /**
     * The timer starts calling the callback on its next tick.
     */
    public void startScan(UsbScanCallback callback) {
        mScanStarted = true;
        mScanCallback = callback;
    }

    /**
     * Keeps mScanCallback and mFounded. Detach and send-failure handling still report through the
     * callback.
     */
    public void stopScan() {
        mScanStarted = false;
    }

    /**
     * Picks the close call by mUsbChip and leaves mUsbChip unchanged. The sticky NULL replaces any
     * sticky USB event for late subscribers.
     */
    private void resetInfo() {
        mName = "";
        mUsbSN = "";
        m24VState = Usb24VState.NOT_USED;
        if (mUsbChip == UsbChipType.FT232) {
            closeDeviceFT232();
        }
        else if (mUsbChip == UsbChipType.CH34x) {
            if (mCh34xDriver != null) {
                mCh34xDriver.CloseDevice();
            }
        }
        else {
            if (mPort != null) {
                try {
                    mPort.close();
                } catch (Exception ignored) {
                }
            }
            // Cleared even if close throws, so the next open gets a fresh port from the prober.
            mPort = null;
        }

        mOpenState = false;
        mHasSend = false;
        mConnectionState = AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
        mChannelType = UsbChannelType.USB_CHANNEL_NULL;
        // 清除粘性的 USB 连接事件
        V6Log.w(TAG, "resetInfo：USB 链路复位，postSticky(NULL)");
        EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
    }

    /**
     * Only the timer calls this, and only while mOpenState is true. Each branch checks whether any
     * device of that chip family is still present.
     */
    private boolean hasDevice() {
        if (mUsbChip == UsbChipType.FT232)
            return ftD2xx.createDeviceInfoList(HhcApp.getCurrentActivity()) > 0;
        else if (mUsbChip == UsbChipType.CH34x)
            return mCh34xDriver.EnumerateDevice() != null;

        return !UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager).isEmpty();
    }

    /**
     * Values go through Integer.parseInt, so they must be decimal. A value that fails to parse
     * aborts the rest of the loop, but entries already added stay.
     */
    private void readUsbFilters() {
        try {
            XmlResourceParser parser = HhcApp.getInstance().getResources().getXml(R.xml.device_filter);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if ((eventType == XmlPullParser.START_TAG) && "usb-device".equals(parser.getName())) {

                    String vendorId = parser.getAttributeValue(null, "vendor-id");
                    String productId = parser.getAttributeValue(null, "product-id");
                    if (vendorId != null && productId != null) {
                        usbFilters.add(new int[]{Integer.parseInt(vendorId), Integer.parseInt(productId)});
                    }
                }
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "readUsbFilters failed: " + e);
        }
    }

    /**
     * Needs an exact vendor and product match. With an empty filter list, no device ever matches
     * and scans report nothing.
     */
    boolean checkUsbLegal(int vendorId, int productId) {
        for (int[] filter : usbFilters) {
            if (vendorId == filter[0] && productId == filter[1]) {
                return true;
            }
        }
        return false;
    }

    private void startTimer() {
        Timer timer = new Timer();
        //  每秒检查一次
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs only between startScan and stopScan. While scanning is off, an open modem
                // is not watched either.
                if (!mInstance.mScanStarted) {
                    return;
                }
                HashMap<String, android.hardware.usb.UsbDevice> deviceList = mUsbManager.getDeviceList();
                if (!deviceList.isEmpty()) {
                    for (android.hardware.usb.UsbDevice device : deviceList.values()) {
                        int vendorId = device.getVendorId();
                        int productId = device.getProductId();
                        if (checkUsbLegal(vendorId, productId)) {
                            emptyTimes = 0;
                            // With one matching device attached, onScanResult fires every second
                            // with the same object. A new HartUsbDevice is built only when the
                            // product ID differs.
                            if (mFounded == null || mFounded.productId != productId) {
                                mFounded = new UsbScanCallback.HartUsbDevice(vendorId, productId, device.getProductName());
                            }
                            mScanCallback.onScanResult(mFounded);
                            Log.i(TAG, String.format("usb: %d %d", vendorId, productId));
                        }
                    }
                }
                // Counts only when the whole device list is empty. A list holding only unrelated
                // devices neither raises nor resets emptyTimes.
                if (deviceList.isEmpty()) {
                    ++emptyTimes;
                    if (emptyTimes > 1) {
                        if (mFounded != null) {
                            mScanCallback.onScanFailed();
                            mFounded = null;
                        }
                    }
                }
                // Exceptions are caught so that a driver error cannot end the Timer's thread,
                // which would stop every later tick.
                if (mOpenState) { // mOpenState 为TRUE前提是MODEM存在
                    try {
                        if (!hasDevice()) {   //  当前的USB MODEM没有了，断开
                            resetInfo();
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * Gathers the reply for readAdapterState in chunks of up to 100 bytes. It stops once a read
     * returns nothing or at least 100 bytes are in.
     */
    private int receiveData(byte[] buffer) {
        byte[] tmpBuf = new byte[100];
        int count = 0;
        int bytesRead;
        try {
            do {
                if (mUsbChip == UsbChipType.CH34x) {
                    bytesRead = mCh34xDriver.ReadData(tmpBuf, 100);
                } else if (mUsbChip == UsbChipType.FT232) {
                    // For FT232, reads only what is queued, capped by the scratch size and the
                    // room left in buffer.
                    bytesRead = Math.min(ftDev.getQueueStatus(), Math.min(tmpBuf.length, buffer.length - count));
                    if ( bytesRead > 0) {
                        ftDev.read(tmpBuf, bytesRead);
                    }
                }
                else
                    bytesRead = mPort.read(tmpBuf, 100);
                if (bytesRead > 0) {
                    System.arraycopy(tmpBuf, 0, buffer, count, bytesRead);
                    count += bytesRead;
                }
            } while (bytesRead > 0 && count < 100);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return count;
    }

    /**
     * Sends the first query and, if no status is found, the second. It scans the reply for the
     * 0xbb marker and takes the byte five places later. For example, a marker at j = 2 reads index
     * 7, where 0 means NOT_USED, 1 means USED and anything else means ABNORMAL. It returns true on
     * the first parsed reply; otherwise the state stays UNKNOWN.
     */
    private boolean readAdapterState() {
        byte[] readBuf = new byte[100];
        byte[] writeStateBuf12 = {(byte) 0xf0, (byte) 0xaa, (byte) 0x02, 0x00, (byte) 0xac};
        byte[] writeStateBuf60 = {(byte) 0xaa, 0x02, 0x00, (byte) 0xac};
        m24VState = Usb24VState.UNKNOWN;
        for  (int i = 0; i < 2; ++i) {
            try {
                if (mUsbChip == UsbChipType.CH34x) {
                    if (i < 1)
                        mCh34xDriver.WriteData(writeStateBuf12, 5);
                    else
                        mCh34xDriver.WriteData(writeStateBuf60, 4);
                }
                else if (mUsbChip == UsbChipType.FT232) {
                    if (i < 1)
                        ftDev.write(writeStateBuf12, 5);
                    else
                        ftDev.write(writeStateBuf60, 4);
                }
                else {
                    if (i < 1)
                        mPort.write(writeStateBuf12, 100);
                    else
                        mPort.write(writeStateBuf60, 100);
                }
                // Fixed wait before reading. receiveData stops at the first empty read, so a reply
                // that has not arrived yet is missed for this attempt.
                SystemClock.sleep(150);
                int numBytesRead = receiveData(readBuf);
                boolean bHasRead = false;
                if (numBytesRead > 0) {
                    for (int j = 0; j < numBytesRead; ++j) {
                        // The j + 5 < numBytesRead check makes sure the status byte is inside the
                        // data read.
                        if (readBuf[j] == (byte) 0xbb && j + 5 < numBytesRead) {
                            j += 5;
                            if (readBuf[j] == 0)                        //  readbuf[j] == 0 表示“未输出”
                                m24VState = Usb24VState.NOT_USED;
                            else if (readBuf[j] == 1)                   //  readbuf[j] == 1 表示“已输出”
                                m24VState = Usb24VState.USED;
                            else
                                                                        //  24V输出异常
                                m24VState = Usb24VState.ABNORMAL;
                            bHasRead = true;
                            break;
                        }
                    }
                    if (bHasRead)
                        return true;
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return false;
    }

    /**
     * Expects mPort to be set by UsbHartAdapterOpen. On any failure the port is closed and mPort
     * cleared, so mPort is non-null afterwards only if the open succeeded.
     */
    private boolean openDeviceCP210x() {
        UsbDeviceConnection connection = mUsbManager.openDevice(mPort.getDriver().getDevice());
        if (connection == null) {
            Log.e(TAG, "Opening device failed");
            return false;
        }
        try {
            mPort.open(connection);
            mPort.setParameters(1200, 8, 1, 1);
            // Discards bytes left in both hardware buffers before the first exchange.
            mPort.purgeHwBuffers(true, true);

            mHasSend = false;

            if (readInfo()) {
                mUsbChip = UsbChipType.CP210x;
                return true;
            }
            else {
                mPort.close();
                mPort = null;
                return false;
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            try {
                mPort.close();
            } catch (Exception ignored) {
            }
            mPort = null;
            return false;
        }
    }

    /**
     * Steps run in order: resume permission, enumerate and open, check the connection, initialize
     * the UART, then configure. The first nonzero or false result aborts.
     */
    private boolean openDeviceCH34x() {
        int retval = mCh34xDriver.ResumeUsbPermission();
        if (retval != 0)
            return false;
        retval = mCh34xDriver.ResumeUsbList();
        if (retval != 0)        // ResumeUsbList方法用于枚举CH34X设备以及打开相关设备
        {
            mCh34xDriver.CloseDevice();
            return false;
        }
        if (mCh34xDriver.mDeviceConnection == null)
            return false;
        if (!mCh34xDriver.UartInit()) { //对串口设备进行初始化操作
            return false;
        }

        if(!mCh34xDriver.SetConfig(1200, (byte) 8, (byte) 1, (byte) 1, (byte) 0)){//配置串口波特率
            return false;
        }

        // The short read timeout keeps receive loops from waiting long on an idle line.
        mCh34xDriver.SetTimeOut(10, USB_READ_TIMEOUT_MS);
        mHasSend = false;

        if (readInfo()) {
            mUsbChip = UsbChipType.CH34x;
            return true;
        } else {
            mCh34xDriver.CloseDevice();
            return false;
        }
    }

    /**
     * Closes under the handle's lock but keeps the handle, so openDeviceFT232 replaces it on the
     * next open.
     */
    private void closeDeviceFT232() {
        if (ftDev != null) {
            synchronized (ftDev) {
                if (ftDev.isOpen())
                    ftDev.close();
            }
        }
    }

    /**
     * Swaps in the handle from openByIndex, locking on the old handle when there is one. Success
     * here depends only on isOpen, not on readInfo.
     */
    private boolean openDeviceFT232(int devIndex) {
        if(ftDev == null) {
            ftDev = ftD2xx.openByIndex(HhcApp.getCurrentActivity(), devIndex);
        } else {
            synchronized (ftDev) {
                ftDev = ftD2xx.openByIndex(HhcApp.getCurrentActivity(), devIndex);
            }
        }

        if (ftDev.isOpen()) {
            // Returns the chip to plain UART mode before setting 1200 baud, 8 data bits, 1 stop
            // bit and odd parity.
            ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
            ftDev.setBaudRate(1200);

            ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1,
                D2xxManager.FT_PARITY_ODD);
            ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);

            readInfo();
            mUsbChip = UsbChipType.FT232;
            return true;
        }
        return false;
    }

    /**
     * Tries each prober driver's first port, then CH34x, then FT232 device 0, and stops at the
     * first success. When already open, all three are skipped. A toast appears only after the
     * FT232 step also fails.
     */
    private boolean UsbHartAdapterOpen() {

        if (!mOpenState) {
            // Find all available drivers from attached devices.
            UsbSerialProber prober = UsbSerialProber.getDefaultProber();
            List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(mUsbManager);
            for (UsbSerialDriver driver : availableDrivers) {
                int vendorId = driver.getDevice().getVendorId();
                int productId = driver.getDevice().getProductId();

                mName = String.format("Vendor %s Product %s", HexUtils.toHexString((short) vendorId), HexUtils.toHexString((short) productId));
                // Open a connection to the first available driver.
                mPort = driver.getPorts().get(0);
                mOpenState = openDeviceCP210x();
                if (mOpenState)
                    break;
            }
        }

        if (!mOpenState) {// modem closed
            mOpenState = openDeviceCH34x();
        }

        if (!mOpenState) {// modem closed
            if (ftD2xx.createDeviceInfoList(HhcApp.getCurrentActivity()) > 0) {
                mOpenState = openDeviceFT232(0);
                if (!mOpenState) {
                    UiUtils.quickToast(R.string.usb_cannot_open);
                }
            }
            else {
                UiUtils.quickToast(R.string.usb_cannot_open);
            }
        }
        return mOpenState;
    }

    /**
     * On the same channel while already connected, it only shows a toast. Any failure goes through
     * resetInfo, which posts NULL. A successful open posts a sticky USB event and tells
     * LinkMonitor.
     */
    public boolean UsbHartAdapterConnect(UsbChannelType channelType) {
        // 已在同一通道上连接，直接返回
        if (mChannelType == channelType && mConnectionState == AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER) {
            UiUtils.quickToast(R.string.adapter_connected);
            return mOpenState;
        }
        UsbOpenFailure check = checkUsbReady();
        if (check != UsbOpenFailure.NONE) {
            mLastFailure = check;
            resetInfo();
            return false;
        }
        UsbHartAdapterOpen();
        if (mOpenState) {
            mLastFailure = UsbOpenFailure.NONE;
            // If the state can't be read, m24VState stays UNKNOWN and neither the 24V toast nor
            // the alert is shown.
            if (!readAdapterState())
                Log.e(TAG, "Can not read USB state");

            mConnectionState = AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
            mChannelType = channelType;

            EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.USB);
            LinkMonitor.onAdapterConnected(LinkChannel.USB);
            if (m24VState == Usb24VState.USED)   //  显示24V已输出
                UiUtils.quickToast(R.string.adapter_outputting_24v);
            else if (m24VState == Usb24VState.ABNORMAL)
                UiUtils.Alert(R.string.dialog_title_remind, R.string.adapter_24v_abnormal);
        }
        else {
            mLastFailure = UsbOpenFailure.OPEN_FAILED;
            resetInfo();
        }

        return mOpenState;
    }

    /**
     * Changes only the logical state. The handle stays open and mOpenState stays true, so the next
     * connect skips every open step.
     */
    @Override
    public void disconnect() {
        mConnectionState = AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
        mChannelType = UsbChannelType.USB_CHANNEL_NULL;
        V6Log.w(TAG, "disconnect：postSticky(NULL)");
        EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
    }

    /**
     * For example, three write exceptions in a row reset the adapter on the third. A successful
     * write in between restarts the count.
     */
    private void onSendFailure() {
        if (++mSendFailStreak < 3) {
            return;
        }
        mSendFailStreak = 0;
        Log.e(TAG, "连续写失败，判定 USB 连接已失效，复位适配器（下次连接会重新打开端口）");
        try {
            resetInfo();
        } catch (Exception e) {
            Log.e(TAG, "resetInfo 失败: " + e);
        }
        if (mScanCallback != null) {
            mScanCallback.onScanFailed();
        }
    }

    /**
     * Dropped silently while not open. Only exceptions count as failures; the drivers' return
     * values are not examined. The timeout is passed only on the CP210x branch.
     */
    @Override
    public void send(byte[] data, int timeout) {
        if (!mOpenState)
            return;
        try {
            mHasSend = true;
            if (mUsbChip == UsbChipType.CH34x) {
                mCh34xDriver.WriteData(data, data.length);
            }
            else if (mUsbChip == UsbChipType.FT232)
                ftDev.write(data, data.length);
            else
                mPort.write(data, timeout);
            mSendFailStreak = 0;
        } catch (Exception e) {
            Log.e(TAG, "send failed: " + e);
            onSendFailure();
        }
    }

    /**
     * Drains into a 1024-byte scratch buffer. receive discards the rest of the chunk that
     * overflows it, and later chunks stay queued in the driver.
     */
    @Override
    public void clearRecvBuf() {
        byte[] buf = new byte[1024];
        receive(buf);
    }

    /**
     * 读满 buf 后停止读取，多出的字节丢弃
     */
    @Override
    public int receive(byte[] buf) {
        // For example, with a 10-byte buf, reads of 6 and then 8 bytes copy 6, then 4 more, return
        // 10 and drop the last 4. A zero-length buf returns 0 and drops the first chunk.
        if (!mOpenState)
            return 0;
        int total = 0;
        try {
            int bytesRead;
            do {
                if (mUsbChip == UsbChipType.CH34x) {
                    bytesRead = mCh34xDriver.ReadData(mHartBuf, mHartBuf.length);
                } else if (mUsbChip == UsbChipType.FT232) {
                    bytesRead = Math.min(ftDev.getQueueStatus(), mHartBuf.length);
                    if (bytesRead > 0) {
                        ftDev.read(mHartBuf, bytesRead);
                    }
                } else {
                    bytesRead = mPort.read(mHartBuf, USB_READ_TIMEOUT_MS);
                }
                // Ends at the first empty read; on the CP210x branch that comes after a 10 ms
                // timeout.
                if (bytesRead <= 0) {
                    break;
                }
                if (total + bytesRead > buf.length) {
                    int toCopy = buf.length - total;
                    if (toCopy > 0) {
                        System.arraycopy(mHartBuf, 0, buf, total, toCopy);
                        total += toCopy;
                    }
                    break;
                }
                System.arraycopy(mHartBuf, 0, buf, total, bytesRead);
                total += bytesRead;
            } while (bytesRead > 0);
        } catch (Exception e) {
            Log.e(TAG, "receive failed: " + e);
        }
        return total;
    }

    /**
     * Reports the logical connection only, apart from mOpenState.
     */
    @Override
    public boolean isConnected() {
        return mConnectionState == AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
    }

    /**
     * Uses the slave channel by default.
     */
    @Override
    public void connect(OnConnectListener listener) {
        connect(listener, UsbChannelType.USB_CHANNEL_SLAVE);
    }

    /**
     * Stores the pending listener before trying, so a NO_PERMISSION failure leaves it for
     * mPermissionReceiver to replay. The listener is called on the caller's thread. The OTG
     * messages are chosen by whether the USB host feature is present.
     */
    public void connect(OnConnectListener listener, UsbChannelType channelType) {
        mPendingListener = listener;
        mPendingChannelType = channelType;
        // Goes through the shared instance rather than this.
        if (!mInstance.UsbHartAdapterConnect(channelType)) {
            UsbOpenFailure lastFailure = mInstance.mLastFailure;
            String reason;
            if (lastFailure == UsbOpenFailure.NO_PERMISSION) {
                reason = HhcApp.getInstance().getString(R.string.usb_permission_needed);
            }
            else if (lastFailure == UsbOpenFailure.NO_DEVICE) {
                reason = HhcApp.getInstance().getString(R.string.usb_modem_not_found);
            }
            else if (HhcApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                reason = HhcApp.getInstance().getString(R.string.otg_not_open);
            }
            else {
                reason = HhcApp.getInstance().getString(R.string.otg_not_support);
            }
            if (lastFailure != UsbOpenFailure.NO_PERMISSION) {
                mPendingListener = null;
                mPendingChannelType = UsbChannelType.USB_CHANNEL_NULL;
            }
            listener.onConnectFailed(reason);
            return;
        }
        mPendingListener = null;
        mPendingChannelType = UsbChannelType.USB_CHANNEL_NULL;
        listener.onConnectSuccess();
    }

    @Override
    public String getSn() {
        return mUsbSN;
    }

    /**
     * Null before the first resetInfo or state read.
     */
    public Usb24VState get24VState() {
        return m24VState;
    }

    /**
     * 暂不读取适配器信息，始终视为成功
     */
    private boolean readInfo() {
        // openDeviceCP210x and openDeviceCH34x close the device on false, but that branch is not
        // reached while this returns true.
        return true;
    }
}
