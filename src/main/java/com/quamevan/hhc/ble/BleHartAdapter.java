/*
 * Bridges a HART link over Bluetooth LE. A singleton binds a BleService, listens for its local
 * broadcasts, and turns GATT events into sticky EventBus connection and device-state events plus
 * LinkMonitor notifications. Incoming notification bytes are copied into a 1024-byte ring buffer
 * under a lock, and each accepted packet releases a semaphore that a reader can wait on through
 * bleWaitSemaphore before draining with receive or getReceivedData. Outgoing frames are split into
 * MTU-sized writes. createInstance must run first, because most paths reach state through
 * getDefault(); static helpers also parse advertising packets into AdvData.
 */
package com.quamevan.hhc.ble;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quamevan.hhc.AdapterEvent;
import com.quamevan.hhc.Device;
import com.quamevan.hhc.HartAdapter;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.HhcNative;
import com.quamevan.hhc.LinkChannel;
import com.quamevan.hhc.LinkMonitor;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.HexUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BleHartAdapter extends HartAdapter {
    private static final String TAG = BleHartAdapter.class.getSimpleName();
    /** 链路诊断日志开关：true=在 BLE 连接各时刻打 HhcNative.log；false=不打印 */
    private static final boolean DIAG_LINK = true;

    /**
     * Prefixes each message with a fixed tag and forwards it to the native log; DIAG_LINK is a
     * compile-time constant, so with false the call does nothing.
     */
    private static void diagLog(String msg) {
        if (DIAG_LINK) {
            HhcNative.log("[DIAG-LINK] " + msg);
        }
    }
    /** 当前 mBleService 是否真的还在协议栈里连着（isConnected 只看 mBleConnection，假连接时为 true） */
    private boolean diagGattConnected() {
        // Reads the field once so the null check and the call use the same reference.
        BleService s = mBleService;
        return s != null && s.isConnected();
    }
    private boolean diagServiceReady() {
        BleService s = mBleService;
        return s != null && s.isServiceReady();
    }
    /** 带日志的 mBleConnection 写入；重复设置同值不打日志，避免刷屏 */
    private void diagSetBleConnection(AdapterEvent.BleConnection newValue, String reason) {
        // Reads the old value before the write so the log shows the transition. Only the
        // receiver's connect and disconnect branches call this.
        AdapterEvent.BleConnection oldValue = mBleConnection;
        mBleConnection = newValue;
        if (oldValue != newValue) {
            diagLog("mBleConnection " + oldValue + " -> " + newValue + " reason=" + reason
                    + " channelType=" + mChannelType + " gattConn=" + diagGattConnected()
                    + " svcReady=" + diagServiceReady());
        }
    }
    /** 调用栈（若干层调用者），定位是谁触发了 disconnect() */
    private static String diagCaller() {
        // Collects at most five frames, indices 3 through 7, as " method@file:line" entries; a
        // shorter stack just yields fewer entries.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < st.length && i < 8; i++) {
            sb.append(' ').append(st[i].getMethodName()).append('@').append(st[i].getFileName())
                    .append(':').append(st[i].getLineNumber());
        }
        return sb.toString();
    }

    /**
     * Codes stored in mChannelType by connect(int, ...), and disconnect() resets it to
     * BLE_CHANNEL_NULL; within this class the value is only assigned and logged.
     */
    public class BleChannelType {
        public final static int BLE_CHANNEL_NULL = 0;   // 未知蓝牙连接方式
        public final static int BLE_CHANNEL_SLAVE = 2;  // 从机模式的蓝牙（默认）
        public final static int BLE_CHANNEL_RAW = 3;    // 纯透传连接模式
    }

    private int mChannelType;
    /**
     * Set by the constructor; the receiver, isConnected, send, getReceivedData and clearRecvBuf
     * all work on this instance rather than on this.
     */
    private static BleHartAdapter mInstance = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter; the connect checker runs there.
     */
    private final Handler mHandler = new Handler();

    public String mName, mAddress;
    /**
     * Counts accepted packets, not bytes: the receiver releases one permit per packet, and init()
     * replaces it with a fresh zero-permit semaphore.
     */
    private Semaphore mSemaphore;
    private final int RECV_BUF_LEN = 1024;
    private byte[] mRecvBuf;
    /**
     * Holds the latest accepted packet at offset 0; bytes past that packet's length keep older
     * contents.
     */
    private byte[] mLastRecvBuf; // 最近一次接收到的数据包
    /**
     * Ring state guarded by mBufLock. mDataLen is the stored byte count, mRdPos the next byte to
     * read, mWrPos the next to write; mDataLen tells full from empty when both positions are
     * equal.
     */
    private int mDataLen, mRdPos, mWrPos;
    private long mRxDropCnt = 0; // BLE 接收环满丢包累计（排查包丢失用）

    // 蓝牙主功能控制
    public BleService mBleService = null;
    /**
     * Only the latest listener is kept; a second connect before the bind finishes replaces the
     * first.
     */
    private OnConnectListener mPendingConnect; // connect() asked before the bind completed

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // From here connect() can reach the service; a failed initialize is only logged and
            // the pending connect still goes ahead.
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "BleService initialize failed");
            }
            // Clears the field before replaying so the parked request runs once.
            if (mPendingConnect != null) {
                OnConnectListener l = mPendingConnect;
                mPendingConnect = null;
                connect(l);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // 注意：onServiceDisconnected 仅表示"绑定连接断开"，不是 GATT 链路断开。
            // 但 isConnected() 依赖 mBleService != null，所以这里置 null 会让链路在服务重绑之前一直判为"未连接"。
            Log.e(TAG, "onServiceDisconnected");
            diagLog("onServiceDisconnected -> mBleService=null (isConnected will be false until rebind)");
            mBleService = null;
        }
    };

    /**
     * Logical link state read by isConnected; only the GATT connect and disconnect broadcasts
     * change it, through diagSetBleConnection.
     */
    private AdapterEvent.BleConnection mBleConnection = AdapterEvent.BleConnection.DISCONNECTED;
    /** 仅在 isConnected() 的返回值与上次不同时打日志，避免轮询刷屏 */
    private Boolean mDiagLastIsConnected = null;

    private final Object mBufLock = new Object();

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read or notification operations.
    private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The branches are separate ifs, each matching one action string from
            // makeGattUpdateIntentFilter.
            final String action = intent.getAction();
            Log.i(TAG, "mBleBroadcastReceiver: " + action);

            if (action.equals("ACTION_GATT_CONNECTED")) {
                // 这里不再单独调用 hartL2BleOpen
                diagLog("rcv ACTION_GATT_CONNECTED, channelType=" + mChannelType + " -> hartL2BleOpen() SKIPPED");
                // Sticky events reach subscribers that register later too; LinkMonitor is told
                // before the logical flag flips to CONNECTED.
                EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.BLE);
                LinkMonitor.onAdapterConnected(LinkChannel.BLE);
                diagSetBleConnection(AdapterEvent.BleConnection.CONNECTED, "ACTION_GATT_CONNECTED");
                UiUtils.makeToast(context, context.getString(R.string.ble_connected), Toast.LENGTH_SHORT).show();
            }

            if (action.equals("ACTION_GATT_DISCONNECTED") ||
                    action.equals("DEVICE_DOES_NOT_SUPPORT_UART")) {
                // 诊断：断开分支入口快照
                diagLog("enter DISCONNECT branch, action=" + action + " channelType=" + mChannelType
                        + " gattConn=" + diagGattConnected() + " svcReady=" + diagServiceReady());
                // Closes the service side of the link; the sticky events that follow replace the
                // BLE connection and device state subscribers hold.
                mBleService.disconnect();
                V6Log.w(TAG, "GATT 断开(" + action + ")，postSticky(NULL)");
                EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
                LinkMonitor.onAdapterLost(LinkChannel.BLE, "ble-disconnected");
                // Device state with battery 255 and all flags false, posted sticky so it
                // overwrites the last real state.
                AdapterEvent.DeviceStateUpdate onlineState = new AdapterEvent.DeviceStateUpdate(
                                                                    255,
                                                                    false, false, false, false, 0);
                EventBus.getDefault().postSticky(onlineState);
                diagSetBleConnection(AdapterEvent.BleConnection.DISCONNECTED, "action=" + action);
                UiUtils.makeToast(context, context.getString(R.string.ble_disconnected), Toast.LENGTH_SHORT).show();
            }

            if (action.equals("ACTION_GATT_SERVICES_DISCOVERED")) {
                // Requests notifications once the service reports discovery; incoming data then
                // arrives as ACTION_DATA_AVAILABLE.
                mBleService.enableTXNotification();
            }

            if (action.equals("ACTION_DATA_AVAILABLE")) {
                // STATE_DATA carries status bytes and EXTRA_DATA the payload; either may be
                // absent, and each is handled on its own.
                byte[] txValue = intent.getByteArrayExtra("STATE_DATA");
                byte[] bodyValue = intent.getByteArrayExtra("EXTRA_DATA");

                V6Log.i(TAG, "BLE 收到 " + (bodyValue == null ? "null" : (bodyValue.length + " 字节  " + HexUtils.toHexString(bodyValue))));
                if (bodyValue != null && bodyValue.length > 0) {
                    // Writes into the singleton's buffer under its lock so it cannot interleave
                    // with getReceivedData or clearRecvBuf.
                    BleHartAdapter h = BleHartAdapter.getDefault();
                    int nBytes = bodyValue.length;
                    synchronized (h.mBufLock) {
                        // 接收缓冲区剩余空间不足时，丢包并累计计数（排查 BLE 包丢失）
                        if (!isBufLeftEnough(h, nBytes)) {
                            h.mRxDropCnt++;
                            Log.w(TAG, "BLE RX ring full, drop " + nBytes + "B (total " + h.mRxDropCnt + ")");
                            // Logs the first drop and then every twentieth to keep the native log
                            // short.
                            if (DIAG_LINK && (h.mRxDropCnt == 1 || (h.mRxDropCnt % 20 == 0))) {
                                diagLog("BLE RX ring full, drop " + nBytes + "B, total=" + h.mRxDropCnt);
                            }
                        } else {
                            // bodyValue fits because the check above caps it at the free space,
                            // which is at most 1024.
                            System.arraycopy(bodyValue, 0, h.mLastRecvBuf, 0, bodyValue.length);

                            int wp = h.mWrPos;
                            // Here wp == rd means an empty buffer, since a full one fails the
                            // space check. When wp < rd, free space is rd - wp, which the check
                            // already proved covers nBytes, so one copy fits.
                            if (wp >= h.mRdPos) {
                                // 写指针在读指针前面或者同一点
                                if (wp + nBytes <= h.RECV_BUF_LEN) {
                                    // 数据能一次写完， 否则转两次写入
                                    System.arraycopy(bodyValue, 0, h.mRecvBuf, wp, nBytes);
                                } else {
                                    // Example: wp=1000 with a 30-byte packet puts 24 bytes at
                                    // 1000..1023 and 6 at 0..5, and mWrPos becomes 6.
                                    int len = h.RECV_BUF_LEN - wp;
                                    System.arraycopy(bodyValue, 0, h.mRecvBuf, wp, len);
                                    System.arraycopy(bodyValue, len, h.mRecvBuf, 0, (nBytes - len));
                                }
                            } else {
                                // 只能一次写入
                                System.arraycopy(bodyValue, 0, h.mRecvBuf, wp, nBytes);
                            }

                            // 写完更新写指针
                            h.mWrPos = (wp + nBytes) % h.RECV_BUF_LEN;
                            // With the modulo update of mWrPos just above, a write ending exactly
                            // at 1024 moves mWrPos to 0. mDataLen stays equal to the distance from
                            // mRdPos to mWrPos around the ring.
                            h.mDataLen += nBytes;

                            // One permit per accepted packet wakes a reader in bleWaitSemaphore;
                            // dropped packets release nothing.
                            h.mSemaphore.release();
                        }
                    }
                    intent.removeExtra("EXTRA_DATA");
                }

                // Status needs at least four bytes: [0] battery and [1]-[3] flags. With more,
                // bytes 4 and 5 are a big-endian millivolt count and the battery is recomputed;
                // example 0x0E 0x74 = 3700 mV gives 3.70 V and 20%.
                if (txValue != null && txValue.length >= 4) {
                    // Taken as a signed byte, so raw values above 127 come out negative.
                    int battery = txValue[0];   // 电量
                    if (txValue.length > 4) {
                        // With exactly five bytes, copyOfRange pads the missing sixth byte with
                        // zero.
                        byte[] vol = Arrays.copyOfRange(txValue, 4, 6);
                        ByteBuffer bf = ByteBuffer.wrap(vol).order(ByteOrder.BIG_ENDIAN);
                        float v = bf.getShort() * 0.001f;
                        v = fixM395Vol(v);
                        // 根据电压计算电量
                        battery = m395VolToPercent(v);
                    }
                    AdapterEvent.DeviceStateUpdate onlineState =
                            new AdapterEvent.DeviceStateUpdate(
                                    battery,        // 电量
                                    txValue[1] == 1, // 是否正在连接外设
                                    txValue[2] == 1, // 是否工作在Peer2Peer模式
                                    txValue[3] == 1, // 是否快充
                                    false,           // 是否已注册
                                    0);              // 注册超时

                    // Posted sticky so a screen opened later still gets the latest status.
                    EventBus.getDefault().postSticky(onlineState);
                    intent.removeExtra("STATE_DATA");
                }
            }
        }
    };

    /**
     * Instances come only from createInstance(); init() prepares the buffer and semaphore before
     * the singleton field points here.
     */
    private BleHartAdapter() {
        init();
        mInstance = this;
    }

    /**
     * Requires a bound service, since mBleService is used without a null check.
     */
    public int getRssi() {
        mBleService.updateRssi();
        return mBleService.getRssi();
    }

    private void init() {
        // Resets buffers and positions under the lock so the receiver never sees half-reset state.
        synchronized (mBufLock) {
            mRecvBuf = new byte[RECV_BUF_LEN];
            mLastRecvBuf = new byte[RECV_BUF_LEN];
            mDataLen = mRdPos = mWrPos = 0;
        }

        // 同步信号量构造函数参数设为 0，则释放一次之后才能获取
        mSemaphore = new Semaphore(0, true);
    }

    /**
     * Stores target and channel type. init() then discards buffered bytes and pending permits
     * before connecting, so data from a previous link is not read on the new one.
     */
    public void connect(int channelType, String name, String address, OnConnectListener listener) {
        Log.i(TAG, String.format("Connecting BLE, name: %s, addr:%s", name, address));
        diagLog("connect() channelType " + mChannelType + " -> " + channelType + " name=" + name + " addr=" + address);
        mChannelType = channelType;
        mName = name;
        mAddress = address;

        init();
        connect(listener);
    }

    /**
     * The first call builds the singleton and binds the service; later calls keep the instance and
     * disconnect it only if the service reports a live GATT link.
     */
    public static void createInstance() {
        if (mInstance == null) {
            mInstance = new BleHartAdapter();
            mInstance.bleServiceInit();
            diagLog("createInstance: new instance");
        } else {
            // 已存在实例：若 GATT 仍连着，显式断开使其回到干净状态
            diagLog("createInstance: existing instance, bleService=" + (mInstance != null && mInstance.mBleService != null ? "ok" : "null")
                    + " gattConn=" + (mInstance != null && mInstance.diagGattConnected())
                    + " svcReady=" + (mInstance != null && mInstance.diagServiceReady()));
            // Checks the service's GATT state, not mBleConnection.
            if (mInstance.mBleService != null && mInstance.mBleService.isConnected()) {
                diagLog("createInstance: already connected -> implicit disconnect()");
                mInstance.disconnect();
            }
        }
    }

    public static BleHartAdapter getDefault() {
        return mInstance;
    }

    /**
     * Lists the five action strings the receiver handles; bleServiceInit registers it with the
     * local broadcast manager.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * True only when free space (1024 minus stored bytes) is at least the packet length; a packet
     * longer than 1024 is always refused.
     */
    private boolean isBufLeftEnough(final BleHartAdapter h, int packetLen) {
        if (h == null) {
            return false;  // 运行时出现异常（可能是意外断开连接），返回 false
        }
        int emptyLen = h.RECV_BUF_LEN - h.mDataLen;

        // 剩余缓冲区足够
        if (emptyLen >= packetLen) {
            return true;
        }

        // 剩余长度不足以接收新的报文
        return false;
    }

    // 获取接收缓冲区中的数据， 返回实际长度（可能小于缓冲区长度）
    public int getReceivedData(byte[] dataBuf) {
        // Non-blocking: returns 0 at once when the buffer is empty, so a reader can wait with
        // bleWaitSemaphore first. It copies at most dataBuf.length bytes, and the rest stays for
        // the next call.
        BleHartAdapter h = BleHartAdapter.getDefault();
        int len = dataBuf.length;
        if (h == null) {
            return 0;  // 运行时出现异常（可能是意外断开连接），返回 0
        }
        synchronized (h.mBufLock) {
            if (h.mDataLen == 0) {
                // 长度已经为0，该函数不会阻塞，数据收集另一个线程会干
                return 0;
            }

            int rd = h.mRdPos;
            int ncpy = Math.min(h.mDataLen, len);
            // When wr > rd the stored bytes form one run. Otherwise, including wr == rd with a
            // full buffer, they run from rd to the end and then from 0.
            if (h.mWrPos > rd) {
                // 写指针在读指针前面，则可一次读出
                System.arraycopy(h.mRecvBuf, rd, dataBuf, 0, ncpy);
                rd += ncpy;
            } else {
                // 写指针不在读指针前面，可能需要回绕读取
                int lastLen = h.RECV_BUF_LEN - rd;
                // Example: rd=1000, wr=30, 54 bytes stored, 64-byte dataBuf gives ncpy=54 and
                // lastLen=24. So 24 bytes come from 1000..1023 and 30 from 0..29, and rd ends at
                // 30.
                if (lastLen < ncpy) {
                    // 环形缓冲结束处不能一次读完所需长度
                    System.arraycopy(h.mRecvBuf, rd, dataBuf, 0, lastLen);
                    // rd becomes the count read from the start of the array, which is also the new
                    // read position.
                    rd = ncpy - lastLen;
                    System.arraycopy(h.mRecvBuf, 0, dataBuf, lastLen, rd);
                } else {
                    System.arraycopy(h.mRecvBuf, rd, dataBuf, 0, ncpy);
                    rd += ncpy;
                }
            }

            // 读完更新读指针
            rd %= h.RECV_BUF_LEN;

            // Reading up to the exact end leaves rd at 1024, which the modulo above turns into 0.
            h.mRdPos = rd;
            h.mDataLen -= ncpy;

            // 返回实际读取的长度
            return ncpy;
        }
    }


    /**
     * Called once by createInstance: binds BleService with auto-create and registers the receiver;
     * onServiceConnected later fills mBleService.
     */
    public void bleServiceInit() {
        Intent gattServiceIntent = new Intent(HhcApp.getInstance(), BleService.class);
        HhcApp.getInstance().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(HhcApp.getInstance()).registerReceiver(mBleBroadcastReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Waits up to timeout_ms for one packet permit and consumes it on success; returns false on
     * timeout or interrupt.
     */
    public boolean bleWaitSemaphore(long timeout_ms) {
        boolean ret = false;
        try {
            ret = mSemaphore.tryAcquire(timeout_ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "bleWaitSemaphore: " + e);
        }
        return ret;
    }

    // 连接 BLE 设备，最长等待约 7.5s
    @Override
    public void connect(final OnConnectListener listener) {
        // Before the bind completes, the request is parked and replayed from onServiceConnected;
        // the listener gets no callback until then.
        if (mBleService == null) {
            mPendingConnect = listener;
            return;
        }
        // Uses mAddress set by connect(int, ...).
        mBleService.connect(mAddress);

        // 检测连接状态
        final Runnable checker = new Runnable() {
            // Counts reposts: checks run every 500 ms, up to 15 in all, so failure is reported
            // about 7.5 s after the call. Success needs both GATT connected and services ready.
            int count = 0;

            @Override
            public void run() {
                // 同时满足 已连接 和  Service 就绪  的状态，才真正处于可读写状态
                if (mBleService.isConnected() && mBleService.isServiceReady()) {
                    listener.onConnectSuccess();
                }
                else if (count++ < 14) {
                    mHandler.postDelayed(this, 500);
                } else {
                    listener.onConnectFailed(null);
                }
            }
        };
        // The checker, and so both listener callbacks, run on mHandler's looper.
        mHandler.postDelayed(checker, 500);
    }

    @Override
    public void disconnect() {
        diagLog("disconnect() called, channelType=" + mChannelType + " gattConn=" + diagGattConnected()
                + " svcReady=" + diagServiceReady() + " mBleConnection=" + mBleConnection
                + " caller=" + diagCaller());
        // The service may be null during a rebind; then only local state is reset and the NULL
        // event posted.
        if (mBleService != null) mBleService.disconnect();
        mChannelType = BleChannelType.BLE_CHANNEL_NULL;
        V6Log.w(TAG, "disconnect()：postSticky(NULL)");
        EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
        // disconnect() 只触发断开流程，mBleConnection 并未在此同步改变；
        // 实际改回 DISCONNECTED 由 GATT_DISCONNECTED 广播（onReceive 断开分支）完成。
        diagLog("disconnect() done, mBleConnection still=" + mBleConnection
                + " (expect GATT broadcast to flip it)");
    }

    // 发送数据，数据长度大于最大写入长度的部分，分多次写入
    @Override
    public void send(byte[] data, int timeout) {
        // Writes go through the singleton's service, not through this.
        BleHartAdapter h = BleHartAdapter.getDefault();
        // ATT write payload is MTU minus 3 header bytes. Example: MTU 23 gives 20-byte chunks, so
        // a 45-byte frame goes out as 20, 20 and 5 bytes, with a 90 ms pause after each full
        // chunk.
        int packetSize = BleService.mMtu - 3;

        // 调试接口
        int usrSize = getDebugPacketSize();
        // The debug size applies only when positive and smaller than the MTU-derived size.
        if (usrSize > 0 && usrSize < packetSize) {
            Log.w(TAG, "send: force packetSize=" + usrSize + " (debug)");
            packetSize = usrSize;
        }

        // Reused for every full chunk; the tail gets its own array of exact length so no stale
        // bytes are sent.
        byte[] ncpy = new byte[packetSize];
        int len = data.length;
        int offset = 0;

        // Checked after sizing, so a closed link drops the frame with only the diagnostic log.
        if (!isConnected()) {
            diagLog("send() ABORT: isConnected=false, frame dropped, len=" + data.length
                    + " mBleConnection=" + mBleConnection + " gattConn=" + diagGattConnected());
            return;
        }

        try {
            // A frame that fits goes out as the caller's own array in one write.
            if (len <= packetSize) {
                h.mBleService.writeRXCharacteristic(data);
            } else {
                // 切块逐笔写入
                while (len > packetSize) {
                    System.arraycopy(data, offset, ncpy, 0, packetSize);
                    h.mBleService.writeRXCharacteristic(ncpy);
                    offset += packetSize;
                    len -= packetSize;

                    SystemClock.sleep(90);
                }

                // 剩余部分
                ncpy = new byte[len];
                System.arraycopy(data, offset, ncpy, 0, len);
                h.mBleService.writeRXCharacteristic(ncpy);
            }
        } catch (Exception e) {
            // Any write error ends the send and is only logged; chunks already written stay sent.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reads the integer system property debug.hhc.pkt by reflection on the hidden SystemProperties
     * class. An unset property or any failure gives 0, meaning no override.
     */
    private static int getDebugPacketSize() {
        try {
            Class<?> prop = Class.forName("android.os.SystemProperties");
            Method method = prop.getMethod("getInt", String.class, int.class);
            return (int) method.invoke(null, "debug.hhc.pkt", 0);
        } catch (Throwable ignore) {}
        return 0;
    }

    // 阻塞接收数据
    @Override
    public int receive(byte[] buf) {
        // Returns at once despite the blocking label: 0 when the link is down or the buffer is
        // empty.
        if (!isConnected()) {
            return 0;
        }
        return getReceivedData(buf);
    }

    @Override
    public boolean isConnected() {
        // 用 mBleConnection 判连接；重绑时 mBleService 空窗返回 false 而非抛异常
        BleHartAdapter a = getDefault();
        // True only with an instance, a bound service and mBleConnection CONNECTED. GATT state is
        // not consulted here; isReady adds it.
        boolean r = (a != null && a.mBleService != null &&
                a.mBleConnection == AdapterEvent.BleConnection.CONNECTED);
        // 仅在结果与上次不同时打日志（轮询时不去重会刷屏）
        if (a == null || a.mDiagLastIsConnected == null || a.mDiagLastIsConnected != r) {
            if (a != null) a.mDiagLastIsConnected = r;
            String why = (a == null) ? "instance=null"
                    : (a.mBleService == null) ? "bleService=null"
                    : (a.mBleConnection == AdapterEvent.BleConnection.CONNECTED) ? "ok"
                    : "connection=" + a.mBleConnection;
            HhcNative.log("[DIAG-LINK] isConnected -> " + r + " (" + why
                    + ") channelType=" + (a != null ? a.mChannelType : -1)
                    + " gattConn=" + (a != null && a.diagGattConnected())
                    + " svcReady=" + (a != null && a.diagServiceReady()));
        }
        return r;
    }

    public boolean isReady() {
        // Adds the service's own GATT-connected and services-ready checks on top of isConnected.
        return isConnected() && mBleService.isConnected() && mBleService.isServiceReady();
    }

    @Override
    public void clearRecvBuf() {
        // Drops buffered bytes by resetting positions; semaphore permits from earlier packets are
        // left as they are.
        BleHartAdapter h = BleHartAdapter.getDefault();
        if (h == null) {
            return;
        }
        synchronized (h.mBufLock) {
            h.mDataLen = h.mRdPos = h.mWrPos = 0;
        }
    }

    /* ********************************************************************************
    *
    *     广播包字段解析
    *
    ******************************************************************************** */
    public static class AdvData {
        public Device.DeviceType devType;    // 设备类型
        public boolean needUpgrade = false;  // 是否需要升级
        public String pvName, svName;        // PV，SV 名称
        public String pvUnit, svUnit;        // PV，SV 单位
        public float pv, sv;                 // PV，SV 值
        /**
         * Keeps 100 when the advertisement yields no battery value.
         */
        public int battery = 100;            // 电量
        public int devId;                    // 设备 ID
        public int verCode;                  // 版本号

        AdvData() {}
    }

    /**
     * Walks AD structures laid out as [len][type][data], where len counts the type byte plus data.
     * Example: 02 01 06 0B FF ... skips the flags entry to offset 3, then takes the 10 bytes after
     * type 0xFF. Only the first manufacturer field is examined.
     */
    public static AdvData ParseAdvData(byte[] advData) {
        // 按 [len][type] 记录边界逐条遍历 AD 结构，查找厂商自定义字段 (0xFF)
        int offset = 0;
        while (offset < advData.length) {
            int field_len = advData[offset] & 0xff;
            if (field_len == 0) {
                break;                         // 填充 0x00 后无有效字段，停止
            }
            if (offset + 1 + field_len > advData.length) {
                break;                         // 字段长度超出广播数据范围，停止
            }

            int data_type = advData[offset + 1] & 0xff;
            if (data_type != 0xff) {
                offset += 1 + field_len;      // 非厂商字段，按其长度跳过
                continue;
            }

            // 取出数据类型之后的全部字段数据
            byte g_BleAdvData[] = Arrays.copyOfRange(advData, offset + 2, offset + 1 + field_len);  // 加 2 跳过长度字节和数据类型字节
            // 检测是否为升级广播包
            byte advPattern[] = {(byte) 0xff, (byte) 0xff, 0x4e, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73};
            // A fixed nine-byte payload marks an upgrade advertisement and returns BLE_MODEM with
            // needUpgrade set, without further parsing.
            if (Arrays.equals(g_BleAdvData, advPattern)) {
                // 是的升级广播包
                AdvData d = new AdvData();
                d.devType = Device.DeviceType.BLE_MODEM;   // 假定为基座
                d.needUpgrade = true;
                return d;
            }
            if (g_BleAdvData.length < 2) {
                break;                         // 厂商字段不足以包含厂商 ID
            }
            // 厂商 ID 0xAABB
            if ((g_BleAdvData[0] & 0xff) == 0xAA && (g_BleAdvData[1] & 0xff) == 0xBB) {
                int manID = 0xAABB;
                // Can return null when the manufacturer data is too short for ParseAdvManufData.
                return ParseAdvManufData(g_BleAdvData, manID);
            }

            if ((g_BleAdvData[0] & 0xff) == 0xAA && (0xff & g_BleAdvData[1]) == 0xBC) {
                // 厂商 ID 0xAABC
                int manID = 0xAABC;
                return ParseAdvManufData(g_BleAdvData, manID);
            }

            // 找到一个厂商字段但不是我们关心的，无需继续遍历，
            // 退出 while 循环，返回默认
            break;
        }

        // Reached with no manufacturer field, an unrecognized one or malformed lengths; yields a
        // default BLE_MODEM.
        AdvData d = new AdvData();
        d.devType = Device.DeviceType.BLE_MODEM;   // 假定为基座
        return d;
    }

    /**
     * Piecewise-linear map from voltage to percent over nine points from 3.6 V (0) to 4.2 V (100).
     * Example: 3.85 V lies between 3.9 V/70 and 3.8 V/50, giving 50 + 0.05 * 20 / 0.1 = 60.
     */
    private static int m395VolToPercent(float volt) {
        // 电压-电量对照表
        float[][] volPct = {
                {4.2f, 100f},
                {4.1f, 95f},
                {4.0f, 85f},
                {3.9f, 70f},
                {3.8f, 50f},
                {3.75f, 35f},
                {3.7f, 20f},
                {3.65f, 10f},
                {3.6f, 0}
        };

        // 检查是否在边界范围之外
        if (volt >= volPct[0][0]) {
            return 100;
        }

        // Values at or below 3.6 V, negatives included, give 0.
        if (volt <= volPct[volPct.length - 1][0]) {
            return 0;
        }

        // 找到适当的插值区间
        for (int i = 0; i < volPct.length - 1; i++) {
            float v1 = volPct[i][0];
            float p1 = volPct[i][1];
            float v2 = volPct[i + 1][0];
            float p2 = volPct[i + 1][1];

            // The table is in descending voltage, so the first pair that brackets volt is used; a
            // shared point such as 3.8 V gives the same percent from either pair.
            if (volt >= v2 && volt <= v1) {
                // 线性插值
                if (v1 == v2) return Math.round(p1); // 避免除以零
                return Math.round(p2 + (volt - v2) * (p1 - p2) / (v1 - v2));
            }
        }
        // 不可达到
        return 0;
    }

    /**
     * Readings under 2 V are rescaled linearly, e.g. 1.5 gives 1.5 / 1.515 * 3.68 + 0.39 ≈ 4.03;
     * readings of 2 V or more pass through.
     */
    private static float fixM395Vol(float volt) {
        // 如果小于 2，可能是异常的 M395 采样值
        if (volt < 2.0f) {
            return (volt / 1.515f) * 3.68f + 0.39f;    // 电池电压校正系数
        }

        return volt;
    }

    /**
     * Reads fixed byte offsets. Arrays shorter than 18 bytes throw and the catch returns null,
     * while 18 to 21 bytes let copyOfRange pad SV with zeros. Device ID is 24-bit big-endian, e.g.
     * 01 02 03 gives 66051.
     */
    private static AdvData ParseAdvManufData(byte[] bleManufData, int manufId) {

        // [0..1] 厂商 ID  [2] 电量  [3] 主版本  [4] 次版本  [5] 设备 profile  [6..8] 设备 ID  [9] 保留
        // [10] PV 类型  [11] PV 单位  [12] SV 类型  [13] SV 单位  [14..17] PV（小端 float）  [18..21] SV（小端 float）

        try {
            Log.i(TAG, String.format("manufacture data: %s", HexUtils.bytesToHex(bleManufData)));
            AdvData d = new AdvData();
            d.needUpgrade = false;

            int batteryPower    =        Byte.toUnsignedInt(bleManufData[2]);   // 电池电量 1字节
            int versionMajor    =        Byte.toUnsignedInt(bleManufData[3]);   // 版本号主 1字节
            int versionMinor    =        Byte.toUnsignedInt(bleManufData[4]);   // 版本号次 1字节
            int deviceProfile   =        Byte.toUnsignedInt(bleManufData[5]);   // 设备类型profile 1字节
            int deviceId        =        (Byte.toUnsignedInt(bleManufData[6]) << 16) |
                                         (Byte.toUnsignedInt(bleManufData[7]) << 8) |
                                         (Byte.toUnsignedInt(bleManufData[8]));  // 设备ID
            // bleManufData[9]                                                    // Reserved
            int pvType          =        Byte.toUnsignedInt(bleManufData[10]);  // PV 值类型
            int pvUnit          =        Byte.toUnsignedInt(bleManufData[11]);  // PV 的单位
            int svType          =        Byte.toUnsignedInt(bleManufData[12]);  // SV 值类型
            int svUnit          =        Byte.toUnsignedInt(bleManufData[13]);  // SV 的单位

            d.battery = batteryPower;
            d.devId = deviceId;

            // 自动识别设备类型
            switch (deviceProfile) {
                case 0x0b:
                case 0xf0:
                    d.devType = Device.DeviceType.BLE_MODEM;
                    if (manufId == 0xaabb) {
                        d.needUpgrade = true;
                    }
                    break;

                case 0x60:
                case 0x80:
                case 0x90:
                    d.devType = Device.DeviceType.BLE_XMTR_WIRELESS;
                    break;

                default:
                    d.devType = Device.DeviceType.BLE_XMTR;
            }

            // 获取PV的float值
            // 计算PV值：从索引14开始，取后续4个字节
            float pvValue = ByteBuffer.wrap(Arrays.copyOfRange(bleManufData, 14, 18)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // The name comes from the unit code when UNIT_MAP has it, else from pvType; the unit
            // string is null for unmapped codes.
            d.pvName = convertUnit2VarName(pvType, pvUnit);
            d.pv = pvValue;
            d.pvUnit = convert2UnitStr(pvUnit);
            // Type 0x06 carries millivolts, scaled to volts with the unit forced to V. For
            // BLE_MODEM the corrected voltage replaces the advertised battery, e.g. 3700 becomes
            // 3.7 V and 20%.
            if (pvType == 0x06) {
                d.pv *= 0.001f;
                d.pvUnit = "V";

                // 传感器为 M395 无线传感器， 根据接收数据校正电池电量和实际电池电压
                if (d.devType == Device.DeviceType.BLE_MODEM) {
                    d.pv = fixM395Vol(d.pv);
                    d.battery = m395VolToPercent(d.pv);
                }
            }

            // 获取SV的float值
            // 计算SV值：从索引18开始，取后续4个字节
            float svValue = ByteBuffer.wrap(Arrays.copyOfRange(bleManufData, 18, 22)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            d.svName = convertUnit2VarName(svType, svUnit);
            d.sv = svValue;
            d.svUnit = convert2UnitStr(svUnit);

            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pairs a display unit with a string resource ID; getVarName resolves the resource on each
     * call through the application context.
     */
    private static class UnitInfo {
        final String unit;
        final int varName;

        UnitInfo(String unit, int varName) {
            this.unit = unit;
            this.varName = varName;
        }

        public String getUnit() {
            return unit;
        }

        public String getVarName() {
            return HhcApp.getInstance().getString(varName);
        }
    }

    /**
     * Keyed by unit code from the advertisement; Map.ofEntries builds an immutable map. A code
     * missing here gives a null unit and sends the name lookup to the variable type.
     */
    private final static Map<Integer, UnitInfo> UNIT_MAP = Map.ofEntries(
            Map.entry(39, new UnitInfo("mA", R.string.var_name_ao)),
            Map.entry(58, new UnitInfo("V", R.string.var_name_bat_mv)),
            Map.entry(36, new UnitInfo("mV", R.string.var_name_bat_mv)),

            Map.entry(11, new UnitInfo("Pa", R.string.var_name_pressure)),
            Map.entry(12, new UnitInfo("kPa", R.string.var_name_pressure)),
            Map.entry(237, new UnitInfo("MPa", R.string.var_name_pressure)),

            Map.entry(32, new UnitInfo("℃", R.string.var_name_temp)),
            Map.entry(33, new UnitInfo("℉", R.string.var_name_temp)),

            Map.entry(45, new UnitInfo("m", R.string.var_name_height)),
            Map.entry(48, new UnitInfo("cm", R.string.var_name_height))
    );

    @Override
    public String getSn() {
        return HhcApp.getSerialNo();
    }

    /**
     * Fallback names for variable types 1, 2, 3 and 6; any other type gives null.
     */
    private static String convert2VarName(int varType) {
        String varName = null;

        switch (varType) {
            case 1: varName = HhcApp.getInstance().getString(R.string.var_name_ao); break;
            case 2: varName = HhcApp.getInstance().getString(R.string.var_name_pressure); break;
            case 3: varName = HhcApp.getInstance().getString(R.string.var_name_temp); break;
            case 6: varName = HhcApp.getInstance().getString(R.string.var_name_bat_mv); break;
        }

        return varName;
    }

    private static String convert2UnitStr(int unitCode) {
        UnitInfo info = UNIT_MAP.get(unitCode);
        return info != null ? info.getUnit() : null;
    }

    /**
     * Unit code wins over variable type: code 12 yields the pressure name whatever varType says.
     */
    private static String convertUnit2VarName(int varType, int unitCode) {
        UnitInfo info = UNIT_MAP.get(unitCode);
        return info != null ? info.getVarName() : convert2VarName(varType);
    }
}
