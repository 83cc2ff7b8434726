/*
 * Finds HART modems over Bluetooth LE and USB, plus transmitters reported by a remote session, and
 * shows them as titled groups for the user to connect to. BLE advertisements and USB scan results
 * are turned into Device entries and posted to the main-thread handler. There, updateDeviceList
 * merges each entry into mGroups and marks its group dirty. A 3-second runnable re-sorts and
 * redraws dirty groups, and a 2-second runnable drops devices that stopped reporting.
 * Remote-session messages arrive as EventBus events that set the shared remoteAppId and remoteMac*
 * fields. Clicking a device runs the connect flow for its type and then opens the polling, upgrade
 * or log screen.
 */
package com.quamevan.hhc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.FragmentScanBinding;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.usb.UsbHartAdapter;
import com.quamevan.hhc.usb.UsbScanCallback;
import com.quamevan.hhc.utils.HexUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.WsUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Receives item clicks from the device list through DeviceAdapter.Listener and routes them in
 * onClickItem.
 */
public class ScanFragment extends Fragment implements DeviceAdapter.Listener {
    private static final String TAG = "ScanFragment";

    /**
     * Static, so the list is shared by every instance of this class. onCreateView makes a new list
     * only when this instance has no adapter yet, so a view rebuilt for the same instance keeps
     * its groups.
     */
    private static List<DeviceGroup> mGroups;
    private DeviceGroupAdapter mDeviceGroupAdapter;
    private FragmentScanBinding binding;

    /**
     * Holds the address of every device whose advertisement parsed as a transmitter. onFoundDevice
     * then ignores those addresses for good, even if a later advertisement from them parses as a
     * modem.
     */
    private final Set<String> mKnownXmtrMacs = new HashSet<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler. Every change to mGroups and the views is posted here, which is what the
     * main-thread check in updateDeviceList relies on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by startScanning and cleared by stopScanning. The Bluetooth state receiver and
     * removeOldRunnable do nothing once it is false.
     */
    private boolean mIsScanning = false;

    /**
     * Shared by every connect flow. While it is showing, onClickItem ignores further clicks.
     */
    AlertDialog connectingDialog;

    private String mSortBy;
    /**
     * Lowest RSSI in dBm a device may have to be listed. It starts at 0, so the first onCreateView
     * always differs from the preference value and applies it.
     */
    private int mRssiFilter;
    SharedPreferences prefs;

    /**
     * Counts the one-second polls tryConnectRemote has made. onConnectXmtrResp sets it to 5 to end
     * the wait early with a failure.
     */
    private int checkRemoteBleCount = 0;
    /**
     * Set from master_connect_resp. While it is empty, remote reports are dropped, and no remote
     * group is added to the list.
     */
    private String remoteAppId = "";
    private boolean remoteAppAuthed = false;

    /**
     * remoteMacConnecting is the MAC a connect_xmtr request was sent for. remoteMacConnected
     * becomes that MAC once the matching response arrives without an error.
     */
    private String remoteMacConnected = null;
    private String remoteMacConnecting = null;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    private boolean mBtReceiverRegistered = false;
    /**
     * Registered only while Bluetooth is off during startScanning. When the adapter reports
     * STATE_ON and scanning is still wanted, it starts the BLE scan that could not start earlier.
     */
    private final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsScanning && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    == BluetoothAdapter.STATE_ON) {
                startBleScan();
            }
        }
    };

    /**
     * Without an OEM prefix, only names starting with one of these two prefixes are accepted. The
     * prefix is cut from the name shown to the user.
     */
    private final String hartPrefix = "HART-";
    private final String nfrPrefix = "vNFR-";
    /**
     * Read from the app config. When it is not empty, it replaces the two built-in prefixes in
     * getNamePrefix.
     */
    private String oemPrefix = "";

    /**
     * Builds the view, wires the three entry cards and creates the HART adapters. It also removes
     * existing bonds to HART devices, attaches the group list and applies the saved RSSI filter
     * and sort order.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        binding = FragmentScanBinding.inflate(inflater, container, false);

        // Opens the DD menu in offline mode with the DEMO_XMTR connect type and no device
        // connection.
        binding.cardViewOfflineMenu
                .setOnClickListener(v -> {

                    final Intent intent = new Intent(getContext(), DdMenuActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.offline_menu));
                    bundle.putSerializable("connectType", Device.DeviceType.DEMO_XMTR);
                    intent.putExtras(bundle);
                    startActivity(intent);
                });

        // Demo DD
        binding.cardViewDemoMenu.setOnClickListener(v -> DdMenuActivity.startDemo(requireContext()));

        // 仿真设备
        binding.cardViewVirtualDevice.setOnClickListener(v -> {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).showVirtualDeviceDialog();
            }
        });

        updateDdCatalogVisibility();

        // The prefix must be read before any scan result arrives, because getNamePrefix uses it
        // for every advertisement.
        oemPrefix = HhcApp.getAppCfg().optString("prefix", "");

        BleHartAdapter.createInstance();
        UsbHartAdapter.createInstance();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Runs only when Bluetooth is already enabled. Otherwise no bonds are removed.
        unBondHartDevices();

        // A new fragment instance starts with a null adapter and gets an empty list. A view
        // rebuilt for the same instance reuses the existing groups.
        if (mDeviceGroupAdapter == null) {
            mGroups = new ArrayList<>();
        }

        mDeviceGroupAdapter = new DeviceGroupAdapter(mGroups,
                binding.layoutDeviceGroups,
                this
        );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The preference stores the threshold offset by 120. The default 40 gives -80 dBm, so a
        // device heard at -85 dBm is removed and not listed.
        int newRssiFilter = prefs.getInt("pref_rssi_filter", 40) - 120;
        mSortBy = prefs.getString("pref_ble_sort", "rssi");

        // Existing entries are filtered only when the threshold changed, before the new value is
        // stored.
        if (mRssiFilter != newRssiFilter) {
            filterDeviceByRssi(newRssiFilter);
            mRssiFilter = newRssiFilter;
        }

        binding.textDeviceCount.setText(getString(R.string.scanning_device, getDeviceCount()));

        return binding.getRoot();
    }

    /**
     * Handles connect_xmtr_resp messages routed by onEventMainThread. It passes the outcome to the
     * poll in tryConnectRemote only through remoteMacConnected and checkRemoteBleCount.
     */
    private void onConnectXmtrResp(JSONObject jorg) {
        String mac = jorg.optString("mac");
        // A response for any MAC other than the pending one is ignored, and the poll in
        // tryConnectRemote keeps waiting. An error ends the wait: the next poll reports the failure.
        if (mac.equals(remoteMacConnecting)) {
            if (jorg.has("error")) checkRemoteBleCount = 5;
            else remoteMacConnected = remoteMacConnecting;
        }
    }

    /**
     * Ends the remote session locally: it forgets the app id, closes the UDP channel and removes
     * the remote group. It sends nothing over the WebSocket.
     */
    public void disconnectRemote() {
        remoteAppId = "";
        UdpHartChannel.disconnectRemote();
        remoteMacConnected = null;

        String remoteTitle = getString(R.string.group_remote);
        // Removes only the first group whose title matches, then stops, so the index loop never
        // moves past a removed element.
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).getTitle().equals(remoteTitle)) {
                mGroups.get(i).empty();
                mGroups.remove(i);
                mDeviceGroupAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void onClientDisconnect() {
        disconnectRemote();
    }

    /**
     * Applies a new RSSI threshold to devices already listed. The view redraws only if at least
     * one device was removed.
     */
    private void filterDeviceByRssi(int rssi) {
        boolean hasDeviceRemoved = false;
        for (DeviceGroup group : mGroups) {
            if (group.removeIf(d -> d.rssi < rssi)) {
                hasDeviceRemoved = true;
            }
        }
        if (hasDeviceRemoved) {
            mDeviceGroupAdapter.refresh();
        }
    }

    /**
     * Starts scanning and the 3-second refresh loop and subscribes to remote-assist events.
     * Returning here with a remote transmitter still marked connected ends that remote session.
     */
    @Override
    public void onResume() {
        super.onResume();
        startScanning();
        // Starts the loop that updateRunnable keeps posting every 3 seconds until onPause removes
        // it.
        mHandler.postDelayed(updateRunnable, 3000);
        EventBus.getDefault().register(this);
        if (remoteMacConnected != null) {
            disconnectRemoteDevice();
        }

        updateDdCatalogVisibility();
    }

    /**
     * Returns early when no view is bound. The offline card follows the DD-catalog setting, and
     * the virtual-device card follows developer mode.
     */
    private void updateDdCatalogVisibility() {
        if (binding == null) return;

        boolean visibleModeType = MySettings.isDdCatalogEntryVisible();

        binding.cardViewOfflineMenu.setVisibility(visibleModeType ? View.VISIBLE : View.GONE);
        binding.cardViewVirtualDevice.setVisibility(MySettings.isDeveloperMode() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateDdCatalogVisibility();
        }
    }

    /**
     * Undoes onResume: stops the refresh loop, unsubscribes from events and stops both BLE and USB
     * scans.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(updateRunnable);
        EventBus.getDefault().unregister(this);
        executor.shutdownNow();
        stopScanning();
    }

    /**
     * Asks the remote side over the WebSocket to drop the transmitter connection for the current
     * app id.
     */
    private void disconnectRemoteDevice() {
        try {
            JSONObject cmd = new JSONObject();
            final String masterId = DeviceId.get();
            cmd.put("cmd", "disconnect_xmtr");
            cmd.put("master_id", masterId);
            cmd.put("app_id", remoteAppId);

            WsUtils.sendMsg(cmd.toString());
        } catch (Exception e) {
            Log.e(TAG, "disconnectRemoteDevice", e);
        } finally {
            // Runs even if building or sending the message fails, so the local UDP channel is
            // always closed and the connected mark cleared.
            UdpHartChannel.disconnectRemote();
            remoteMacConnected = null;
        }
    }

    /**
     * Sums getItemCount over all groups. It returns 0 when there are none.
     */
    private int getDeviceCount() {
        int deviceCount = 0;
        for (DeviceGroup group : mGroups) {
            deviceCount += group.getItemCount();
        }

        return deviceCount;
    }

    /**
     * Only remote transmitters can be locked. A remote entry is locked when its name starts with
     * neither USB nor M395, the session is not authorised and its RSSI is below
     * HhcApp.RSSI_ALLOW_OP.
     */
    private boolean shouldLockDevice(Device.DeviceType type, int rssi, String name) {
        if (type == Device.DeviceType.REMOTE_XMTR) {
            return !name.startsWith("USB") && !name.startsWith("M395") && !remoteAppAuthed
                    && rssi < HhcApp.RSSI_ALLOW_OP;
        }
        return false;
    }

    /**
     * Only the HART modem group and the remote group are ever shown. updateDeviceList drops
     * entries for any other title.
     */
    private boolean isShownGroup(String title) {
        return title.equals(getString(R.string.group_hart_modem))
                || title.equals(getString(R.string.group_remote));
    }

    /**
     * Merges a fully built device into its group by title, matching it by MAC. It refreshes a new
     * group at once and leaves an existing group for updateRunnable.
     */
    private void updateDeviceList(String title, Device device) {
        if (!isShownGroup(title)) return;

        // mGroups and the views are touched only on the main thread. A call from any other thread
        // fails at once rather than changing the list concurrently.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("addDevice must be called on the main thread");
        }

        if (device.deviceName.contains("25121911")) {
            Log.i(TAG, "found ble: ");
        }

        DeviceGroup foundGroup = null;
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).getTitle().equals(title)) {
                foundGroup = mGroups.get(i);
                break;
            }
        }

        // The lock state is worked out again on every report, because RSSI and authorisation can
        // change between reports.
        device.locked = shouldLockDevice(device.deviceType, device.rssi, device.deviceName);

        // A new group holds just this device. The count label is updated before the group is added
        // to mGroups, so that label does not yet include it.
        if (foundGroup == null) {
            // new group
            final DeviceGroup newGroup = new DeviceGroup(title, new ArrayList<>());
            newGroup.addDevice(device);
            binding.textDeviceCount.setText(getString(R.string.scanning_device, getDeviceCount()));
            // Local groups are added at the end. A remote group goes first, but only while a
            // remote app id is set; otherwise it is thrown away.
            if (device.deviceType != Device.DeviceType.REMOTE_XMTR) {
                mGroups.add(newGroup);
                mDeviceGroupAdapter.notifyItemInserted(mGroups.size() - 1);
            } else {
                if (!remoteAppId.isEmpty()) {
                    mGroups.add(0, newGroup);
                    mDeviceGroupAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // For an existing group, the list is changed in place and only marked dirty.
            // updateRunnable sorts and redraws it within 3 seconds.
            List<Device> devices = foundGroup.getDevices();
            boolean matchFound = false;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getMac().equals(device.mac)) {
                    // A matching MAC replaces the old entry with a clone of the new report, so
                    // name, values and RSSI all come from the latest advertisement.
                    devices.set(i, device.clone());
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                foundGroup.addDevice(device);
            }
            foundGroup.setUpdateFlag(true);
        }
    }

    /**
     * Picks sort key 0 when the saved preference is "rssi", which is also its default, and key 1
     * for any other value.
     */
    private void sortDevice(DeviceGroup group) {
        if (mSortBy.equals("rssi")) {
            group.sortBy(0);
        } else {
            group.sortBy(1);
        }
    }

    /**
     * Every 3 seconds it updates the device count and sorts and redraws each group marked dirty,
     * then clears the mark. Redraws are therefore batched rather than done per advertisement.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            binding.textDeviceCount.setText(getString(R.string.scanning_device, getDeviceCount()));

            for (int i = 0; i < mGroups.size(); i++) {
                DeviceGroup group = mGroups.get(i);
                if (group.getUpdateFlag()) {
                    sortDevice(group);
                    mDeviceGroupAdapter.refresh(i);
                    group.setUpdateFlag(false);
                }
            }
            // Reposts itself for as long as it runs. Only onPause removes it.
            mHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Same merge as the Device overload but from raw fields. It is used for USB results, and a
     * known MAC gets its RSSI and lock state updated in place instead of being replaced.
     */
    private void updateDeviceList(String title, String devName, Device.DeviceType devType, String mac, int rssi) {
        if (!isShownGroup(title)) return;

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("addDevice must be called on the main thread");
        }

        DeviceGroup foundGroup = null;
        int groupIndex = 0;
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).getTitle().equals(title)) {
                groupIndex = i;
                foundGroup = mGroups.get(i);
                break;
            }
        }

        boolean shouldLock = shouldLockDevice(devType, rssi, devName);

        if (foundGroup == null) {
            // new group
            final DeviceGroup newGroup = new DeviceGroup(title, new ArrayList<>());

            // The count label is set before the new group is added, as in the other overload.
            newGroup.addDevice(new Device(devName, devType, mac, rssi, shouldLock));
            binding.textDeviceCount.setText(getString(R.string.scanning_device, getDeviceCount()));

            if (devType != Device.DeviceType.REMOTE_XMTR) {
                mGroups.add(newGroup);
                mDeviceGroupAdapter.notifyItemInserted(mGroups.size() - 1);
            } else {
                if (!remoteAppId.isEmpty()) {
                    mGroups.add(0, newGroup);
                    mDeviceGroupAdapter.notifyDataSetChanged();
                }
            }
        } else {
            List<Device> devices = foundGroup.getDevices();
            boolean matchFound = false;
            for (Device d : devices) {
                if (d.getMac().equals(mac)) {
                    // Updates the existing object, so the other fields it already holds are kept.
                    d.updateRssi(rssi, shouldLock);
                    matchFound = true;
                    break;
                }
            }
            if (!matchFound) {
                foundGroup.addDevice(new Device(devName, devType, mac, rssi, shouldLock));
            }
            mGroups.get(groupIndex)
                    .setUpdateFlag(true);
        }
    }

    /**
     * Scan results go to onFoundDevice. An advertisement without a scan record throws in
     * requireNonNull and is only logged, like any other error while parsing.
     */
    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            try {
                onFoundDevice(result.getDevice(), result.getRssi(),
                        Objects.requireNonNull(result.getScanRecord()).getBytes());
            } catch (Exception e) {
                Log.e(TAG, "onScanResult error: " + e);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures may be reported off the main thread, so the toast is posted to the
            // handler.
            mHandler.post(() -> {
                UiUtils.makeToast(getContext(), "扫描失败，错误码: " + errorCode, Toast.LENGTH_SHORT)
                        .show();
            });
        }
    };

    /**
     * Every USB result maps to the same entry: name USB HART, fixed MAC usb-no-mac and RSSI 0.
     * Repeated results therefore update one row and never add new ones.
     */
    private final UsbScanCallback usbScanCallback = new UsbScanCallback() {
        @Override
        public void onScanResult(HartUsbDevice device) {
            mHandler.post(() -> updateDeviceList(getString(R.string.group_hart_modem),
                    "USB HART", Device.DeviceType.USB_MODEM, "usb-no-mac", 0
            ));
        }

        @Override
        public void onScanFailed() {
            // The native engine channel is closed first, off the handler. The UI cleanup is then
            // posted to the main thread.
            HhcNative.closeEngineChannel();
            mHandler.post(() -> {
                UiUtils.makeToast(getContext(), "USB 拔出", Toast.LENGTH_SHORT)
                        .show();

                int groupIndex = 0;
                for (DeviceGroup group : mGroups) {
                    if (group.getTitle().equals(getString(R.string.group_hart_modem))) {
                        // Removes every device whose name starts with USB from the first HART
                        // modem group only. Nothing happens if that group does not exist.
                        removeDevice(groupIndex, device -> device.getDeviceName().startsWith("USB"));
                        break;
                    }
                    groupIndex++;
                }
            });
        }
    };

    /**
     * Removes matching devices straight from the group's list. The count and that group's view
     * refresh only if something was removed.
     */
    private void removeDevice(int groupIndex, Predicate<? super Device> filter) {
        boolean anyRemove = mGroups.get(groupIndex).getDevices().removeIf(filter);
        if (anyRemove) {
            binding.textDeviceCount.setText(getString(R.string.scanning_device, getDeviceCount()));
            mDeviceGroupAdapter.refresh(groupIndex);
        }
    }

    /**
     * Parses the advertisement of a found BLE device and queues it for the device list.
     *
     * @param bleDevice bluetooth peer
     */
    private void onFoundDevice(BluetoothDevice bleDevice, int rssi, byte[] btData) {
        // Weak signals are dropped before any parsing. With the default filter of -80, a device at
        // -81 dBm never gets past this point.
        if (rssi < mRssiFilter) return;

        String deviceName = bleDevice.getName();
        if (deviceName == null) return;
        // This exact name is never listed.
        if (deviceName.equals("HART-M095")) return;

        // A null result means the name lacks every accepted prefix, so the device does not belong
        // in the list.
        String foundPrefix = getNamePrefix(deviceName);
        if (foundPrefix == null) return;

        if (deviceName.contains("24122501")) {
            Log.i(TAG, "found ble: ");
        }

        if (btData != null) {
            // Devices whose advertisement data fails to parse are logged as hex and skipped.
            BleHartAdapter.AdvData advData = BleHartAdapter.ParseAdvData(btData);
            if (advData == null) {
                Log.e(TAG, "parse adv failed: " + HexUtils.bytesToHex(btData));
                return;
            }

            // Transmitters are never listed here. Their address is only remembered so that later
            // advertisements from it are ignored too.
            if (advData.devType == Device.DeviceType.BLE_XMTR || advData.devType == Device.DeviceType.BLE_XMTR_WIRELESS) {
                mKnownXmtrMacs.add(bleDevice.getAddress());
                return;
            }

            if (mKnownXmtrMacs.contains(bleDevice.getAddress())) return;

            Device newDev = new Device();

            newDev.battery = advData.battery;
            newDev.deviceType = advData.devType;
            newDev.mac = bleDevice.getAddress();
            newDev.rssi = rssi;

            // Values appear only when the advertisement names them. Otherwise pvName and pvValue
            // stay as the new Device set them.
            if (advData.pvName != null && !advData.pvName.isEmpty()) {
                newDev.pvName = advData.pvName;
                newDev.pvValue = String.format("%.3f %s", advData.pv, advData.pvUnit);
                // For a modem, the battery comes first. Battery 80, pv 12.5 and unit mA give "80%
                // (12.500mA)", while other types would give "12.500 mA".
                if (newDev.deviceType == Device.DeviceType.BLE_MODEM) {
                    newDev.pvValue = String.format("%d%% (%.3f%s)",
                            newDev.battery,
                            advData.pv,
                            advData.pvUnit);
                } else {
                    newDev.pvValue = String.format("%.3f %s", advData.pv, advData.pvUnit);
                }
            }

            if (advData.svName != null && !advData.svName.isEmpty()) {
                newDev.svName = advData.svName;
                newDev.svValue = String.format("%.3f %s", advData.sv, advData.svUnit);
            }

            // An upgrade hint is shown only when the advertisement reports one is needed. The
            // field is cleared otherwise.
            if (advData.needUpgrade) {
                newDev.upgradeTips = getString(R.string.upgrade_395_required);
            } else {
                newDev.upgradeTips = null;
            }

            String title;
            // Only the BLE modem branch produces a title that updateDeviceList accepts. The two
            // transmitter branches are not reached, because transmitter types return earlier.
            if (advData.devType == Device.DeviceType.BLE_MODEM) {
                title = getString(R.string.group_hart_modem);
                // The found prefix is swapped for M395-, so HART-1234 is shown as M395-1234.
                newDev.deviceName = "M395-" + deviceName.substring(foundPrefix.length());
                newDev.needUpgrade = advData.needUpgrade;
            } else if (advData.devType == Device.DeviceType.BLE_XMTR) {
                title = getString(R.string.group_hart_xmtr);
                newDev.deviceName = deviceName.substring(foundPrefix.length());
            } else if (advData.devType == Device.DeviceType.BLE_XMTR_WIRELESS) {
                title = getString(R.string.group_wireless_xmtr);
                newDev.deviceName = deviceName.substring(foundPrefix.length());
            } else {
                return;
            }

            // The merge runs on the main thread after a random delay of 0 to 999 ms, so updates
            // from many advertisements spread out instead of landing together.
            mHandler.postDelayed(() -> updateDeviceList(title, newDev),
                    (int) (Math.random() * 1000));
        }
    }

    /**
     * Clears stale devices every 2 seconds. It stops rescheduling itself once scanning ends, and
     * startScanning posts it again.
     */
    private final Runnable removeOldRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsScanning) {
                removeOldDevice();
                mHandler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * A device is stale when more than 10000 ms have passed since its ts. Each group that lost a
     * device gets the count updated and its view redrawn.
     */
    private void removeOldDevice() {
        if (!mIsScanning) return;

        for (int i = 0; i < mGroups.size(); i++) {
            // Reads the clock afresh for each device, so one pass uses slightly different cut-off
            // times.
            if (mGroups.get(i).removeIf(device -> (System.currentTimeMillis() - device.ts) > 10000)) {
                binding.textDeviceCount.setText(getString(R.string.scanning_device, getDeviceCount()));
                mDeviceGroupAdapter.refresh(i);
            }
        }
    }

    /**
     * Does nothing if a scan is already running. Otherwise it starts the stale-device cleanup, the
     * BLE scan (or waits for Bluetooth to turn on) and the USB scan.
     */
    private void startScanning() {
        if (mIsScanning) return;

        mIsScanning = true;

        // 10s后清理过期设备
        mHandler.removeCallbacks(removeOldRunnable);
        // The first cleanup runs 10 seconds after the start, so devices found early are not judged
        // stale yet. Removing earlier callbacks first keeps only one cleanup chain running.
        mHandler.postDelayed(removeOldRunnable, 10 * 1000);

        if (mBluetoothAdapter == null) {
            UiUtils.makeToast(getContext(), R.string.ble_not_ready, Toast.LENGTH_SHORT)
                    .show();
            Log.e(TAG, "ble adapter is null");
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Log.e(TAG, "ble not enabled");
                // The receiver is registered before enable is called, so the later STATE_ON
                // broadcast can start the scan. The flag prevents a second registration.
                if (!mBtReceiverRegistered) {
                    requireContext().registerReceiver(mBtStateReceiver,
                            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    mBtReceiverRegistered = true;
                }
                // If the adapter is still off after this call, the BLE scan is left to
                // mBtStateReceiver.
                mBluetoothAdapter.enable();
            }
            if (mBluetoothAdapter.isEnabled()) {
                startBleScan();
            }
        }

        // The USB scan starts whatever state Bluetooth is in, even when there is no Bluetooth
        // adapter.
        UsbHartAdapter.getDefault()
                .startScan(usbScanCallback);
        binding.scanProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts an unfiltered balanced-mode LE scan. The scanner object is fetched once and reused,
     * and mBluetoothAdapter must be non-null when this is called.
     */
    private void startBleScan() {
        ScanSettings.Builder builderScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        mBluetoothLeScanner.startScan(null, builderScanSettings.build(),
                bleScanCallback);
    }

    /**
     * Also called before each connection attempt, so the radio and the USB port are idle while
     * connecting. The connect-failed path calls startScanning again.
     */
    private void stopScanning() {
        binding.scanProgressBar.setVisibility(View.GONE);
        // The receiver is unregistered only if startScanning registered it, which keeps
        // unregisterReceiver from getting a receiver that was never registered.
        if (mBtReceiverRegistered) {
            requireContext().unregisterReceiver(mBtStateReceiver);
            mBtReceiverRegistered = false;
        }
        if (mBluetoothLeScanner != null) {
            mBluetoothLeScanner.stopScan(bleScanCallback);
        }
        UsbHartAdapter.getDefault()
                .stopScan();
        mIsScanning = false; // 结束扫描操作
        Log.d("BleScanFragment", "Stopped scanning for BLE devices.");
    }

    // matching authentic devices only when there are no OEM prefix provided
    private String getNamePrefix(String deviceName) {
        if (deviceName != null) {
            if (oemPrefix.isEmpty()) {
                if (deviceName.startsWith(hartPrefix)) return hartPrefix;
                else if (deviceName.startsWith(nfrPrefix)) return nfrPrefix;
            } else if (deviceName.startsWith(oemPrefix)) {
                return oemPrefix;
            }
        }

        return null;
    }

    /**
     * Cuts one built-in prefix if present, so HART-1234 becomes 1234. Any other name is returned
     * unchanged, including an OEM-prefixed one.
     */
    private String stripPrefix(String deviceName) {
        if (deviceName.startsWith(hartPrefix)) return deviceName.substring(hartPrefix.length());
        else if (deviceName.startsWith(nfrPrefix)) return deviceName.substring(nfrPrefix.length());

        return deviceName;
    }

    /**
     * True only for non-null names with a built-in prefix. unBondHartDevices uses it, so devices
     * with the OEM prefix keep their bonds.
     */
    private boolean deviceNameValid(String deviceName) {
        return deviceName != null
                && (deviceName.startsWith(hartPrefix) || deviceName.startsWith(nfrPrefix));
    }

    /**
     * Drops every existing Bluetooth bond to a device with a HART or vNFR name. Failures are
     * logged per device and do not stop the loop.
     */
    public void unBondHartDevices() {
        // remove bonded HART devices
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                String name = device.getName();
                if (deviceNameValid(name)) {
                    try {
                        // removeBond is not a public BluetoothDevice method here, so it is looked
                        // up and called by reflection. Any lookup or call error lands in the
                        // catch.
                        Method removeBondMethod = device.getClass()
                                .getMethod("removeBond");
                        removeBondMethod.invoke(device);
                    } catch (Exception e) {
                        Log.e(TAG, "unbond failed: " + e);
                    }
                }
            }
        }
    }

    /**
     * Opens the transmitter polling screen and passes it the title, the device type, the RSSI and
     * the MAC.
     */
    public void gotoXmtrPolling(String title, Device device) {
        Intent intent = new Intent(getContext(), XmtrActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putSerializable("connectType", device.getDeviceType());
        bundle.putInt("rssi", device.rssi);
        bundle.putString("mac", device.mac);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends connect_xmtr over the WebSocket and then polls once a second for the answer that
     * onConnectXmtrResp records. If none comes, the poll at about 6 seconds reports failure: the
     * count reaches 5 after five empty polls, and the sixth poll fails.
     */
    private void tryConnectRemote(Device device) {
        try {
            connectingDialog = UiUtils.showConnecting(getContext());

            JSONObject cmd = new JSONObject();
            final String masterId = DeviceId.get();
            cmd.put("cmd", "connect_xmtr");
            cmd.put("master_id", masterId);
            cmd.put("app_id", remoteAppId);
            cmd.put("mac", device.getMac());
            WsUtils.sendMsg(cmd.toString());

            // The pending state is reset after the send. The response is handled on the main
            // thread later, so this order does not lose it.
            remoteMacConnected = null;
            remoteMacConnecting = device.getMac();
            checkRemoteBleCount = 0;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reached either after five empty polls or at once after an error response,
                    // which forces the count to 5.
                    if (checkRemoteBleCount >= 5) {
                        connectingDialog.dismiss();
                        UiUtils.Alert(R.string.dialog_title_error, R.string.connect_remote_failed);
                    } else {
                        if (remoteMacConnected != null) {
                            // Once the remote side confirms, the UDP channel is opened. Each
                            // callback closes the dialog, and success opens the polling screen
                            // titled with the device name.
                            UdpHartChannel.connectToRemoteAsync(() -> {
                                        dismissConnecting();
                                        // The fragment may have been detached while connecting.
                                        // Then the new channel is closed instead of starting an
                                        // activity without a context.
                                        if (isAdded() && getContext() != null) {
                                            gotoXmtrPolling(
                                                    getString(R.string.title_remote, device.getDeviceName()),
                                                    device)
                                            ;
                                        } else {
                                            UdpHartChannel.disconnectRemote();
                                        }
                                    },
                                    () -> {
                                        dismissConnecting();
                                        if (isAdded() && getContext() != null) {
                                            UiUtils.Alert(R.string.dialog_title_error,
                                                    R.string.connect_remote_failed)
                                            ;
                                        }
                                    });
                        } else {
                            checkRemoteBleCount++;
                            mHandler.postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        } catch (Exception e) {
            Log.e(TAG, "connectToRemote failed");
        }
    }

    /**
     * Safe to call when no dialog exists or it is already closed. Both connect callbacks depend on
     * that.
     */
    private void dismissConnecting() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    public interface OnConnectSuccessCallback {
        void run();
    }

    /**
     * Shared listener for the USB and BLE connects. Both outcomes close the dialog; success runs
     * the given action, and failure shows the reason or a generic adapter error.
     */
    private HartAdapter.OnConnectListener createConnectListener(Device device, OnConnectSuccessCallback callback) {
        return new HartAdapter.OnConnectListener() {
            @Override
            public void onConnectSuccess() {
                dismissConnecting();
                callback.run();
            }

            @Override
            public void onConnectFailed(String reason) {
                dismissConnecting();
                if (reason != null) {
                    UiUtils.Alert(getString(R.string.dlg_title_connect_failed), reason);
                } else {
                    UiUtils.Alert(R.string.dialog_title_error, R.string.connect_adapter_failed);
                }

                // A failed connection leaves the screen scanning again, because every connect path
                // stopped the scan first.
                startScanning();
            }
        };
    }

    /**
     * On a successful connect it opens the upgrade screen, titled with the device name minus any
     * HART- or vNFR- prefix.
     */
    private HartAdapter.OnConnectListener createUpgradeListener(Device device) {
        return createConnectListener(device, () -> {
            String title = getString(R.string.title_upgrade, stripPrefix(device.getDeviceName()));
            Intent intent = new Intent(getContext(), UpgradeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            intent.putExtras(bundle);
            startActivity(intent);
        });
    }


    private void onClickRemoteDevice(Device device) {
        tryConnectRemote(device);
    }

    /**
     * Stops scanning and connects the USB adapter as a slave channel. On success it goes through
     * the 24 V check, and an exception thrown right away is shown as an adapter error.
     */
    private void onClickUsbDevice(Device device) {
        try {
            HartAdapter.OnConnectListener connectListener = createConnectListener(device, () -> confirm24VThen(device));

            stopScanning();
            UsbHartAdapter.getDefault()
                    .connect(connectListener, UsbHartAdapter.UsbChannelType.USB_CHANNEL_SLAVE);
        } catch (Exception e) {
            Log.e(TAG, "Connect USB failed: " + e);
            dismissConnecting();
            UiUtils.Alert(getString(R.string.dialog_title_error),
                    getString(R.string.connect_adapter_error, e));
        }
    }

    /**
     * Warns when 24 V is not in use or is abnormal, and opens the engine channel only after the
     * user agrees. In any other state it opens the channel without asking.
     */
    private void confirm24VThen(Device device) {
        UsbHartAdapter.Usb24VState voltStatus = UsbHartAdapter.getDefault()
                .get24VState();
        int messageRes = 0;
        if (voltStatus == UsbHartAdapter.Usb24VState.NOT_USED) {
            messageRes = R.string.adapter_24v_not_on;
        } else if (voltStatus == UsbHartAdapter.Usb24VState.ABNORMAL) {
            messageRes = R.string.adapter_24v_abnormal;
        }
        if (messageRes != 0) {
            UiUtils.askDialog(getString(R.string.dialog_title_remind), getString(messageRes),
                    () -> openEngineChannel(device));
        } else {
            openEngineChannel(device);
        }
    }

    private void openEngineChannel(Device device) {
        openEngineChannel(device, false);
    }

    /**
     * Opening the native channel blocks, so it runs on a thread named dd-channel, and the outcome
     * is posted back to the main thread.
     */
    private void openEngineChannel(Device device, boolean bypassUsb) {
        new Thread(() -> {
            // bypassUsb selects the native transport: ble for the M395 path, usb for the USB
            // adapter.
            HhcNative.setTransportAdapter(bypassUsb ? "ble" : "usb");
            HhcNative.DeviceSession result = HhcNative.openChannel();
            // On failure it shows the stage and error from the session result and resumes
            // scanning. On success it opens polling titled M395 or USB HART.
            mHandler.post(() -> {
                if (!result.ok) {
                    UiUtils.Alert(getString(R.string.dialog_title_error),
                            getString(R.string.dd_session_failed, result.stage, result.error));
                    startScanning();
                    return;
                }

                gotoXmtrPolling(bypassUsb ? "M395" : "USB HART", device);
            });
        }, "dd-channel")
                .start();
    }

    /**
     * Stops scanning, shows the connecting dialog and connects to the modem by name and MAC.
     * should_connect is passed to the adapter unchanged, and the callback runs only on success.
     */
    private void connectBleWithAction(Device device, int should_connect, OnConnectSuccessCallback callback) {
        HartAdapter.OnConnectListener connectListener = createConnectListener(device, callback);
        stopScanning();
        connectingDialog = UiUtils.showConnecting(getContext());
        BleHartAdapter.getDefault()
                .connect(should_connect, device.getDeviceName(), device.getMac(), connectListener);
    }

    private void gotoM395Ota() {
        String title = getString(R.string.title_upgrade, "M395");
        Intent intent = new Intent(getContext(), UpgradeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void gotoDeviceLog(Device device) {
        Intent intent = new Intent(getContext(), DeviceLogActivity.class);
        intent.putExtra("title", getString(R.string.menu_view_log) + " " + device.getDeviceName());
        startActivity(intent);
    }

    /**
     * A modem that needs an upgrade is offered only the firmware update. Otherwise the saved
     * preference decides whether a menu of upgrade, connect and log is shown, or the connection
     * starts directly.
     */
    private void onClickBleModemDevice(View view, Device device) {
        if (device.needUpgrade) {
            UiUtils.askDialog(getString(R.string.dialog_title_important), getString(R.string.ask_upgrade_395),
                    () -> connectBleWithAction(device, 3, this::gotoM395Ota));
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(HhcApp.getInstance());
            boolean showOtaMenu = prefs.getBoolean("pref_show_ota_menu", false);
            // The preference defaults to false, so the menu stays hidden unless turned on. The
            // three item ids are matched in the switch below.
            if (showOtaMenu) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                popup.getMenu()
                        .add(0, 1, 0, "固件升级");
                popup.getMenu()
                        .add(0, 2, 1, "连接仪表");
                popup.getMenu()
                        .add(0, 3, 2, getString(R.string.menu_view_log));
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case 1: {
                            connectBleWithAction(device, 3, this::gotoM395Ota);
                            return true;
                        }
                        case 2: {
                            connectBleWithAction(device, 2,
                                    () -> openEngineChannel(device, true));
                            return true;
                        }
                        case 3: {
                            connectBleWithAction(device, 3, () -> gotoDeviceLog(device));
                            return true;
                        }
                        default:
                            return false;
                    }
                });
                popup.show();
            } else {
                // With the menu hidden, a click connects and opens the engine channel over BLE.
                connectBleWithAction(device, 2, () -> openEngineChannel(device, true));
            }
        }
    }

    /**
     * Click entry point from the device list. It ignores clicks while a connect dialog is up and
     * dispatches by device type; types with no branch do nothing.
     */
    @Override
    public void onClickItem(View view, Device device) {
        Log.i(TAG, "enter " + device.getDeviceName());
        if (connectingDialog != null && connectingDialog.isShowing()) return;

        if (device.getDeviceType() == Device.DeviceType.BLE_MODEM) {
            // BLE connect
            onClickBleModemDevice(view, device);
        } else if (device.getDeviceType() == Device.DeviceType.USB_MODEM) {
            // USB connect
            onClickUsbDevice(device);
        } else if (device.getDeviceType() == Device.DeviceType.REMOTE_XMTR) {
            onClickRemoteDevice(device);
        }
    }

    /**
     * Turns a report_ble message into a remote-group entry and merges it after the same random
     * delay as local BLE results.
     */
    private void onRemoteBleReport(JSONObject jmsg) {
        try {
            // Reports are dropped until master_connect_resp has set an app id.
            if (remoteAppId.isEmpty()) return;

            String deviceName = jmsg.optString("name", "");
            // Only names starting with M395 or USB are listed. Since shouldLockDevice never locks
            // such names, reported entries are never locked.
            if (!deviceName.startsWith("M395") && !deviceName.startsWith("USB")) return;

            String title = getString(R.string.group_remote);
            Device dev = new Device();
            dev.deviceType = Device.DeviceType.REMOTE_XMTR;
            // A missing rssi or mac throws a JSONException, so the report is logged and skipped.
            dev.rssi = jmsg.getInt("rssi");
            dev.mac = jmsg.getString("mac");
            dev.deviceName = deviceName;
            mHandler.postDelayed(() -> updateDeviceList(title, dev), (int) (Math.random() * 1000));
        } catch (Exception e) {
            Log.e(TAG, "onRemoteBleReport", e);
        }
    }

    /**
     * Stores the app id used by later connect and disconnect commands. auth defaults to true when
     * the message leaves it out.
     */
    void onMasterConnectResp(JSONObject jmsg) {
        remoteAppId = jmsg.optString("app_id", "");
        remoteAppAuthed = jmsg.optBoolean("auth", true);
    }

    /**
     * Subscribed only between onResume and onPause. Being sticky, it also receives the last
     * message posted before subscribing, on the main thread. Messages with an unknown cmd are
     * ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoteAssistEvent.RemoteAssistMsg msg) {
        try {
            final JSONObject jmsg = msg.jmsg;
            final String command = jmsg.optString("cmd");

            if (command.equals("master_connect_resp")) {
                onMasterConnectResp(jmsg);
            } else if (command.equals("report_ble")) {
                onRemoteBleReport(jmsg);
            } else if (command.equals("connect_xmtr_resp")) {
                onConnectXmtrResp(jmsg);
            } else if (command.equals("client_disconnect")) {
                UiUtils.quickToast(R.string.remote_close);
                onClientDisconnect();
            } else if (command.equals("master_disconnect")) {
                disconnectRemote();
            }
        } catch (Exception e) {
            Log.e(TAG, "onMessage", e);
        }
    }
}
