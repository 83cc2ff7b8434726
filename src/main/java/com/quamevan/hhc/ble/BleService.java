/*
 * Bound service that owns one BLE GATT connection to a device exposing service fff0, and relays
 * connection events and received characteristic values to the app as local broadcasts. connect()
 * opens the link. On connection the callback reads RSSI, raises connection priority and requests
 * MTU mRequestMtu; only the MTU reply, successful or not, starts service discovery. The volatile
 * mServicesDiscovered flag then gates all later service access: enableTXNotification subscribes to
 * fff4 and fff5, and writeRXCharacteristic writes frames to fff6, and both drop their work until
 * discovery has completed. Unbinding closes the GATT.
 */
package com.quamevan.hhc.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quamevan.hhc.HhcNative;
import com.quamevan.hhc.utils.V6Log;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

public class BleService extends Service
{
    /**
     * Connection broadcasts carry no extras; receivers must wait for
     * ACTION_GATT_SERVICES_DISCOVERED before writing, since writes before that are dropped.
     */
    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * Carries the value under EXTRA_DATA for fff4 and under STATE_DATA for fff5; any other
     * characteristic produces the action with no extra.
     */
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    /**
     * Broadcast when the GATT is null or fff0, fff4, fff5 or fff6 cannot be found after discovery.
     */
    public final static String DEVICE_DOES_NOT_SUPPORT_UART ="DEVICE_DOES_NOT_SUPPORT_UART";
    // ===== 链路侧诊断日志（[DIAG-LINK]）=====
    // 把写特征失败 / 服务未发现 / 无服务或特征等判断上下文写进日志。
    private static final boolean DIAG_LINK = true;

    /**
     * Every [DIAG-LINK] line passes through here; setting DIAG_LINK to false silences them all at
     * once.
     */
    private static void diagLog(String msg) {
        if (DIAG_LINK) HhcNative.log("[DIAG-LINK] " + msg);
    }

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peer send notifications.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID BLE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * By the code, APP_TX (fff6) is what writeRXCharacteristic writes to, while APP_RX (fff4) and
     * DEV_NTF (fff5) are subscribed to and deliver incoming values.
     */
    public final static UUID APP_TX_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    public final static UUID APP_RX_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public final static UUID DEV_NTF_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    public static final String STATE_DATA = "STATE_DATA";

    /**
     * Counts consecutive writeCharacteristic calls that returned false; a successful call resets
     * it to 0.
     */
    private int mWriteFailCnt = 0;

    private final static String TAG = "BleService";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private final IBinder mBinder = new LocalBinder();
    /**
     * These values match the platform connection-state values 0, 1 and 2, which is why
     * onConnectionStateChange compares newState with them directly.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private int mConnectionState = STATE_DISCONNECTED;
    // 服务发现完成标志
    // onServicesDiscovered 成功后置 true；连接、断开、MTU 变更、close() 时置 false。
    // 由 BluetoothGattCallback 线程写、其他线程读，用 volatile 保证可见。
    private volatile boolean mServicesDiscovered = false;
    /**
     * Set once enableTXNotification has subscribed both characteristics; cleared on each new
     * connection so the next link subscribes again.
     */
    private boolean bAddNotification = false;
    /**
     * Last RSSI from a successful read; 0 until the first one arrives.
     */
    private int mRssi = 0;
    public BleService() {
      Log.i(TAG, "BleService created");
    }

    /**
     * Asynchronous: the result lands in onReadRemoteRssi, so getRssi returns the previous reading
     * until that callback runs.
     */
    public void updateRssi()
    {
        if(mConnectionState == STATE_CONNECTED)
            mBluetoothGatt.readRemoteRssi();
    }
    public int getRssi()
    {
        return mRssi;
    }
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        if (APP_RX_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        else if(DEV_NTF_UUID.equals(characteristic.getUuid())){
            intent.putExtra(STATE_DATA, characteristic.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Releasing the GATT on unbind means a client that rebinds must call connect() again.
        close();
        return super.onUnbind(intent);
    }
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log. i(TAG,"onConnectionStateChange："+newState);
            // diag: 全状态转移写日志
            diagLog("onConnectionStateChange newState=" + newState + " status=" + status
                        + " mConnectionState=" + mConnectionState + " gatt=" + gatt);
            // Only the first connected report per connection runs setup, so a duplicate callback
            // does not repeat the RSSI, priority and MTU requests.
            if (newState == STATE_CONNECTED) {
                if (mConnectionState != STATE_CONNECTED){
                    mConnectionState = STATE_CONNECTED;
                    bAddNotification = false;
                    gatt.readRemoteRssi();
                    HhcNative.log("Connected to GATT server.");
                    try {
                        // The 500 ms pause runs on the GATT callback thread before the priority
                        // and MTU requests are issued.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        String msg = e.getMessage();
                        Log.e(TAG, msg != null ? msg : e.getClass().getName());
                    }
                    HhcNative.log("requestConnectionPriority(HIGH) = " + gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH));
                    // Service discovery is not started here; it runs from onMtuChanged, so it
                    // always follows the MTU exchange.
                    gatt.requestMtu(mRequestMtu);
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                }
            } else if (newState == STATE_DISCONNECTED) {
                // 断开同步清服务发现标志
                mServicesDiscovered = false;
                // The flag is cleared even when the state is already disconnected, while the
                // broadcast is sent once per transition, including after close() has already reset
                // the state.
                if(mConnectionState !=STATE_DISCONNECTED) {
                    mConnectionState = STATE_DISCONNECTED;
                    HhcNative.log("Disconnected from GATT server.");
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // A failed read keeps the previous value, so getRssi never reports the value from a
            // failed read.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mRssi = rssi;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // GATT 服务发现完成，置就绪标志；到此才允许发协议帧
                mServicesDiscovered = true;
                HhcNative.log("mBluetoothGatt = " + mBluetoothGatt );
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                mServicesDiscovered = false;
                HhcNative.log("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // 只处理当前连接的通知，旧连接的通知不进 broadcastUpdate
            if (mBluetoothGatt != null && mBluetoothGatt == gatt) {
              // diag: 通知到达
              byte[] v = characteristic == null ? null : characteristic.getValue();
              V6Log.i("BleService", "GATT 通知到达 " + (v == null ? "null" : v.length + " 字节"));
              broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Stored whatever the status, so after a failed exchange mMtu holds whatever value the
            // callback reported.
            mMtu = mtu;
            if (status == BluetoothGatt.GATT_SUCCESS){
                // MTU 协商完成再 discoverServices
                mServicesDiscovered = false;
                gatt.discoverServices();

                HhcNative.log("MTU change success = " + mtu );

            }else{
                // On failure, discovery still runs on the default MTU, so writes and notification
                // setup can proceed once onServicesDiscovered sets mServicesDiscovered.
                HhcNative.log("MTU change fail!" );
                mServicesDiscovered = false;
                gatt.discoverServices();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "发送成功");
            }
        }
    };

    /**
     * Static and public; it is read at connection time, so a change affects the next connection.
     * mMtu starts at 23, the default BLE ATT MTU, until onMtuChanged reports.
     */
    public static  int mRequestMtu = 150;
    public static int mMtu = 23;

    /**
     * Must succeed before connect(), which returns false while mBluetoothAdapter is null; the
     * manager is fetched once and the adapter on every call.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    /**
     * Returns true once the connection request is issued, not when connected; the outcome arrives
     * later as ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. autoConnect is false and LE
     * transport is forced.
     */
    public boolean connect(final String address)
    {
        if (mBluetoothAdapter != null && address != null)
        {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null)
            {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // 新一轮连接，先清服务发现标志，待 onServicesDiscovered 重置
            mServicesDiscovered = false;
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            Log.d(TAG, "Trying to create a new connection.");
            // Set after connectGatt so the connected callback sees a non-connected state and runs
            // its setup.
            mConnectionState = STATE_CONNECTING; // 连接中间状态
            return true;
        }
        Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
        return false;
    }

    /**
     * Only requests the disconnect; mBluetoothGatt stays open and the state changes in the
     * callback, and close() is what releases it.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Broadcasts only when the state was not already disconnected, so a callback disconnect
     * followed by close() yields one broadcast.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        Log.w(TAG, "mBluetoothGatt closed");
        mServicesDiscovered = false;
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        if (mConnectionState != STATE_DISCONNECTED) {
            mConnectionState = STATE_DISCONNECTED;
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Registers locally and, if the CCCD exists, writes the matching value to the peer; without a
     * CCCD only the local registration happens.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if(descriptor != null) {
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * 取 fff0 服务。getService 内部遍历服务列表，与服务发现并发修改时
     * 会抛 ConcurrentModificationException；在此捕获并返回 null，
     * 所有牵涉服务集合访问的地方都经它拿服务。
     */
    private BluetoothGattService findUartService() {
        if (mBluetoothGatt == null || !mServicesDiscovered) {
            return null;
        }
        try {
            return mBluetoothGatt.getService(BLE_SERVICE_UUID);
        } catch (ConcurrentModificationException e) {
            diagLog("getService hit ConcurrentModificationException");
            return null;
        }
    }

    /**
     * 探测 fff0 内 RX(fff4)+TX(fff6) 特征是否就绪。
     * @return true = 服务与双特征就绪
     */
    public boolean isServiceReady() {
        BluetoothGattService gattService = findUartService();
        if (gattService == null) {
            return false;
        }
        return gattService.getCharacteristic(APP_RX_UUID) != null
                && gattService.getCharacteristic(APP_TX_UUID) != null;
    }

    /**
     * Runs once per connection: subscribe fff4, pause 100 ms, subscribe fff5, then set
     * bAddNotification. The pause separates the two descriptor writes, since the platform GATT
     * client handles one operation at a time.
     */
    public void enableTXNotification()
    {
        Log.i(TAG,"enableTXNotification");
        if(bAddNotification){
            HhcNative.log("has Notification, return");
            return;
        }
        if (mBluetoothGatt == null)
        {
            Log.e(TAG, "mBluetoothGatt is null");
            diagLog("enableTXNotification: mBluetoothGatt is null -> DEVICE_DOES_NOT_SUPPORT_UART");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // 服务未发现完成时不取 fff0/fff4，直接跳过
        if (!mServicesDiscovered) {
            diagLog("enableTXNotification: services not discovered yet, skip");
            return;
        }
        BluetoothGattService gattService = findUartService();
        if (gattService == null)
        {
            Log.e(TAG, "Can not get service: BLE_SERVICE_UUID");
            diagLog("enableTXNotification: no service fff0 -> DEVICE_DOES_NOT_SUPPORT_UART");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic APP_RX = gattService.getCharacteristic(APP_RX_UUID);
        if (APP_RX == null)
        {
            Log.e(TAG, "Can not get characteristic: APP_RX_UUID");
            diagLog("enableTXNotification: no characteristic fff4 -> DEVICE_DOES_NOT_SUPPORT_UART");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(APP_RX, true);
        BluetoothGattDescriptor descriptor = APP_RX.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            String msg = e.getMessage();
            Log.e(TAG, msg != null ? msg : e.getClass().getName());
        }
        BluetoothGattCharacteristic batService = gattService.getCharacteristic(DEV_NTF_UUID);
        // fff4 is already subscribed at this point but bAddNotification stays false, so a retry
        // subscribes fff4 again.
        if (batService == null) {
            Log.e(TAG, "Bat characteristic not found!");
            diagLog("enableTXNotification: no characteristic fff5 -> DEVICE_DOES_NOT_SUPPORT_UART");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(batService, true);
        BluetoothGattDescriptor g_descriptor = batService.getDescriptor(CCCD);
        if (g_descriptor != null) {
            g_descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(g_descriptor);
        }
        bAddNotification = true;
    }

    /**
     * value must not be null, since its length is read first. Frames are written with response to
     * fff6 and are not queued: any failed check or a false return drops the frame.
     */
    public void writeRXCharacteristic(byte[] value)
    {
        Log. d(TAG,"writeRXCharacteristic, bytes: " + value.length);
        // mBluetoothGatt 为空：记录日志并丢弃当前这一帧
        if (mBluetoothGatt == null) {
            diagLog("writeRXCharacteristic: mBluetoothGatt is null (frame will be lost, NPE in send)");
            return;
        }
        // 服务未发现完成不发帧
        if (!mServicesDiscovered) {
            diagLog("writeRXCharacteristic: services not discovered yet, frame dropped");
            return;
        }
        BluetoothGattService gattService = findUartService();
        if (gattService == null)
        {
            Log.e(TAG, "Can not get service: BLE_SERVICE_UUID");
            diagLog("writeRXCharacteristic: no service fff0 -> DEVICE_DOES_NOT_SUPPORT_UART");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic RxChar = gattService.getCharacteristic(APP_TX_UUID);
        if (RxChar == null)
        {
            Log.e(TAG, "Can not get characteristic: APP_TX_UUID");
            diagLog("writeRXCharacteristic: no characteristic fff6 -> DEVICE_DOES_NOT_SUPPORT_UART");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        }else{
            RxChar.setValue(value);
            RxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
            Log. d(TAG,"write RxChar, status=" + status);
            // writeCharacteristic 返回 false → 写请求未发出，此帧丢失；
            // 首次及每 50 次失败记录一条诊断日志。
            if (!status) {
                // The count is logged before it increments: the 1st failure logs cnt=0, the 2nd to
                // 50th are silent, and the 51st logs cnt=50.
                if (mWriteFailCnt == 0 || mWriteFailCnt % 50 == 0) {
                    diagLog("writeRXCharacteristic: writeCharacteristic FALSE, frame dropped, cnt="
                            + mWriteFailCnt + " len=" + value.length
                            + " gattConnState=" + mConnectionState + " gatt=" + mBluetoothGatt);
                }
                mWriteFailCnt++;
            } else {
                mWriteFailCnt = 0;
            }
        }
    }

    /**
     * The reply arrives in onMtuChanged, which clears mServicesDiscovered and restarts discovery,
     * so writes are dropped until discovery completes again.
     */
    public boolean requestMtu(int mtu)
    {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.requestMtu(mtu);
        }
        return false;
    }

    /**
     * Returns null both before discovery and when the list changes during the read, so callers
     * must handle null and may retry.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null || !mServicesDiscovered) {
            return null;
        }
         // getServices 与服务发现并发修改时会抛 ConcurrentModificationException
        try {
            return mBluetoothGatt.getServices();
        } catch (ConcurrentModificationException e) {
            diagLog("getServices hit ConcurrentModificationException");
            return null;
        }
    }

}
