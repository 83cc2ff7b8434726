/*
 * Polls HART addresses over the current connection and lists the devices that answer. onResume
 * registers for EventBus events and calls startNewPolling. That method clears the shared list and
 * posts pollingTask to the main handler, which starts a java.util.Timer. Every 500 ms the timer
 * scans one address through HhcNative. FoundDeviceEvent results become Xmtr objects that
 * onFoundDevice adds to the list. Link-state and device-restart events stop polling and restart it
 * later. mPollTimer and mTimerStarted are changed under the activity's lock because the timer
 * thread also stops polling. onPause unregisters and cancels every pending task.
 */
package com.quamevan.hhc;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.dd.link.LinkFault;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.ActivityXmtrPollBinding;
import com.quamevan.hhc.usb.UsbHartAdapter;
import com.quamevan.hhc.utils.HexUtils;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.LogSubject;
import com.quamevan.hhc.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XmtrActivity extends BaseActivity {

    private static final String TAG = "XmtrActivity";

    /** Minimum interval between low-battery alerts. */
    private static final long LOW_BATTERY_ALERT_INTERVAL_MS = 60_000L;
    /**
     * Alerts fire only for levels strictly below 20; a reading of exactly 20 is silent.
     */
    private static final int LOW_BATTERY_LEVEL = 20;

    private ActivityXmtrPollBinding binding;
    public Device.DeviceType connectType;
    public String mac;

    /**
     * Created during activity construction, so it posts to the main looper; it carries pollingTask
     * and mRestartPolling, and onPause removes both.
     */
    private final Handler mMainHhandler = new Handler();
    /**
     * mPollingAddr is the next address to scan; mStartPollAddr and mEndPollAddr form an inclusive
     * range, and an end of 0 selects the repeated address-0 mode.
     */
    private int mPollingAddr = 0;
    private int mStartPollAddr = 0;
    private int mEndPollAddr = 0;
    /**
     * Index of the last choice in the range dialog, so reopening it preselects that choice.
     */
    private int selectedOption = 0;
    private XmtrAdapter mXmtrAdapter;
    /**
     * Static, so the list outlives a recreated activity; the adapter wraps this same instance, and
     * startNewPolling clears it at each new poll.
     */
    private static List<Xmtr> mXmtrList;
    private boolean mPaused = false;

    /**
     * Link-lost alert was shown for the current dropped session. Reset when we re-enter
     * polling or receive another link signal so a fresh drop can re-alert.
     */
    private boolean mLinkLostNotified = false;
    /**
     * True while the current session is in link-lost state. Guards the polling tasks from
     * running after a drop has been signalled; read from the timer thread.
     */
    private volatile boolean mLinkLost = false;

    /** Set while the device restarts; polling resumes after a delay. */
    private boolean mDeviceRestarting = false;
    private final Runnable mRestartPolling = () -> {
        // Skips when the screen is gone or paused, or when a "restarting false" event already
        // cleared the flag and restarted polling itself.
        if (mPaused || isFinishing() || isDestroyed() || !mDeviceRestarting) {
            return;
        }
        mDeviceRestarting = false;
        startNewPolling();
    };

    /**
     * Zero means the first low reading always alerts at once.
     */
    private long mLastLowBatteryAlertTs = 0L;
    public int rssi = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityXmtrPollBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Created once and reused, so the new adapter shows the same list a previous instance
        // filled.
        if (mXmtrList == null) {
            mXmtrList = new ArrayList<>();
        }
        RecyclerView mRecyclerViewXmtrCard = binding.recyclerXmtrCard;
        mXmtrAdapter = new XmtrAdapter(mXmtrList);
        mRecyclerViewXmtrCard.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerViewXmtrCard.setAdapter(mXmtrAdapter);

        // The extras must be present; title, rssi, mac and connectType are read without null
        // checks.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        getSupportActionBar().setTitle(title);
        this.rssi = extras.getInt("rssi");
        this.mac = extras.getString("mac");
        this.connectType = (Device.DeviceType) extras.getSerializable("connectType");
        if(this.connectType == Device.DeviceType.BLE_MODEM || this.connectType == Device.DeviceType.USB_MODEM) {
            binding.modemConnectHelp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering delivers sticky events at once, such as the last battery state and the last
        // found device; startNewPolling then clears the list.
        EventBus.getDefault().register(this);
        // re-finding devices to validate current connection
        startNewPolling();
        // Cleared after posting; the posted task runs on the main looper only after onResume
        // returns, so it sees the flag already false.
        mPaused = false;
        // Catch up on link state that fired before this screen registered.
        if (LinkMonitor.state() == LinkMonitor.State.LOST) {
            handleLinkState(LinkMonitor.state(), LinkMonitor.channel(), LinkMonitor.fault());
        }
        // A restart that began before this screen registered cancels the polling just started and
        // schedules the delayed restart.
        if (HhcNative.isDeviceRestarting()) {
            handleDeviceRestarting(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mPaused = true;
        // Pending callbacks are removed first, so no queued pollingTask can start a new timer
        // after the pause; then the running timer is cancelled.
        mMainHhandler.removeCallbacks(mRestartPolling);
        mMainHhandler.removeCallbacks(pollingTask);
        stopPollTimer();
        DdHartAdapterTransport.stopBusMonitor();
    }

    @Override
    protected void onDestroy() {
        // The TCP link is dropped only when the activity is really finishing, not when it is
        // rebuilt.
        if(isFinishing() && this.connectType == Device.DeviceType.VIRTUAL_XMTR)
            TcpHartAdapter.getDefault().disconnect();
        super.onDestroy();
    }

    /**
     * Shows a throttled low-battery alert when the reported battery level drops below the limit.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdapterEvent.DeviceStateUpdate state) {
        if (state.mBatteryLevel >= LOW_BATTERY_LEVEL) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttle example: after an alert at t=0, a low reading at 30 s is ignored and one at 60
        // s alerts again.
        if (now - mLastLowBatteryAlertTs < LOW_BATTERY_ALERT_INTERVAL_MS) {
            return;
        }
        mLastLowBatteryAlertTs = now;
        UiUtils.Alert(getString(R.string.dialog_title_warn),
                getString(R.string.alert_395_low_battery, state.mBatteryLevel));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LinkMonitor.Event event) {
        handleLinkState(event.state, event.channel, event.fault);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.DeviceRestartingEvent event) {
        handleDeviceRestarting(event.restarting);
    }

    private void handleDeviceRestarting(boolean restarting) {
        mDeviceRestarting = restarting;
        if (restarting) {
            stopPollTimer();
            mMainHhandler.removeCallbacks(pollingTask);
            binding.textPollingXmtr.setText(R.string.device_restarting);
            mMainHhandler.removeCallbacks(mRestartPolling);
            // Fallback of 20.5 s; if a "restarting false" event arrives first, the else branch
            // removes this callback and restarts polling.
            mMainHhandler.postDelayed(mRestartPolling, 20_500L);
        } else {
            mMainHhandler.removeCallbacks(mRestartPolling);
            binding.textPollingXmtr.setText(R.string.xmtr_scanning);
            // Starts a poll only when no timer is running and the screen is active.
            if (!mTimerStarted && !mPaused && !isFinishing() && !isDestroyed()) {
                startNewPolling();
            }
        }
    }

    /** Maps HHC {@link Device.DeviceType} to {@link LinkChannel}; UNKNOWN if unmapped. */
    private LinkChannel sessionChannel() {
        // Other connection types, such as local BLE transmitters, map to UNKNOWN, which the
        // channel filters treat as matching every channel.
        if (connectType == Device.DeviceType.REMOTE_XMTR) return LinkChannel.REMOTE_UDP;
        if (connectType == Device.DeviceType.BLE_MODEM) return LinkChannel.BLE;
        if (connectType == Device.DeviceType.USB_MODEM) return LinkChannel.USB;
        if (connectType == Device.DeviceType.VIRTUAL_XMTR) return LinkChannel.TCP;
        return LinkChannel.UNKNOWN;
    }

    private void handleLinkState(LinkMonitor.State state, LinkChannel ch, LinkFault fault) {
        // Ignore events from other channels.
        LinkChannel mine = sessionChannel();
        // An event is dropped only when both channels are known and differ; UNKNOWN on either side
        // lets it through.
        if (mine != LinkChannel.UNKNOWN && ch != LinkChannel.UNKNOWN && ch != mine) {
            return;
        }
        if (state == LinkMonitor.State.LOST) {
            // Kill polling and never let any further poll tasks run on this session.
            mLinkLost = true;
            stopPollTimer();

            binding.pollingXmtrProgress.setVisibility(View.GONE);
            binding.btnPollAgagin.setVisibility(View.VISIBLE);
            binding.textPollingXmtr.setText(R.string.link_state_lost);
            // Repeated LOST events for the same drop refresh the screen only; the alert shows once
            // until a later non-LOST state resets this flag.
            if (!mLinkLostNotified) {
                mLinkLostNotified = true;
                UiUtils.Alert(LinkFaultNotice.title(this, ch),
                        LinkFaultNotice.message(this, ch, fault));
            }
        } else if (state == LinkMonitor.State.DEGRADED) {
            // Allow polling again — previous drop (if any) has recovered.
            mLinkLost = false;
            mLinkLostNotified = false;
            UiUtils.quickToast(LinkFaultNotice.degraded(this, ch));
        } else {
            mLinkLost = false;
            mLinkLostNotified = false;
        }
    }

    Random random = new Random();

    /**
     * Starts as an unscheduled timer; mTimerStarted stays false, so stopPollTimer does not cancel
     * it until startPollTimer replaces it.
     */
    Timer mPollTimer = new Timer();

    /**
     * Adds a found device to the list unless a device with the same UID is already listed.
     */
    public void onFoundDevice(Xmtr xmtr) {
        Log.i(TAG, String.format("Found device: %s", HexUtils.bytesToHex(xmtr.uid)));
        // 1. avoid duplicate Xmtr
        for (Xmtr xmtr2 : mXmtrList) {
            // Compares UID contents, not references, so a device reported again by a later tick or
            // a sticky event is not added twice.
            if (Arrays.equals(xmtr2.uid, xmtr.uid))
                return;
        }

        // 2. paint item on screen (names from cache if already resolved)
        DdRemoteApi.Resolved resolved = XddStore.cachedResolved(xmtr.mfgId, xmtr.devType, xmtr.devRev);
        // A cache hit overwrites brand and model with any non-empty names and marks the device
        // resolved.
        if (resolved != null) {
            xmtr.applyNames(resolved.mfrName, resolved.model);
        }
        mXmtrList.add(xmtr);
        mXmtrAdapter.notifyItemInserted(mXmtrList.size() - 1);

        // Finding a device at the range's last address ends the poll early; in single-address
        // modes (0..0 or a specific address) the first find always ends it.
        if(mEndPollAddr == xmtr.pollAddr) {
            binding.pollingXmtrProgress.setVisibility(View.GONE); // stop polling progress
            binding.btnPollAgagin.setVisibility(View.VISIBLE); // show re-poll button
            binding.textPollingXmtr.setText(getString(R.string.xmtr_poll_ok, mXmtrList.size()));
            stopPollTimer();
        }

        // 3. report visit log
        String logDeviceId = LogSubject.meterIdOrEmpty(
                xmtr.mac, xmtr.mfgId, xmtr.devType, xmtr.universalRev, xmtr.uid);
        // Runs off the main thread; each device is reported once per list, because duplicates
        // returned earlier.
        new Thread(() -> HttpUtils.ReportVisitLog("", xmtr.ddName, logDeviceId)).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_xmtr_option_menu, menu);
        return true;
    }

    private void specifyPollAddr() {
        View dialogLayout = View.inflate(HhcApp.getCurrentActivity(), R.layout.input_dd_var, null);
        EditText inputPollAddr = dialogLayout.findViewById(R.id.edit_input_var);
        TextView inputTips = dialogLayout.findViewById(R.id.edit_input_message);
        inputPollAddr.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefilled with the current start address and selected, so typing replaces it.
        inputPollAddr.setText(String.valueOf(mStartPollAddr));
        inputPollAddr.selectAll();
        inputTips.setVisibility(View.VISIBLE);
        inputTips.setText(R.string.tips_input_poll_addr);
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
        alertDialog.setTitle(R.string.xmtr_poll_specific);
        alertDialog.setView(dialogLayout);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            int addr;
            try {
                addr = Integer.parseInt(inputPollAddr.getText().toString());
            } catch (NumberFormatException e) {
                // Empty or non-numeric input becomes -1 and is then rejected by the range check.
                addr = -1;
            }
            // Accepts 0 to 63 and sets both ends to that address; entering 0 selects the repeated
            // address-0 mode.
            if(addr>=0 && addr<=63) {
                mStartPollAddr = addr;
                mEndPollAddr = addr;
                startNewPolling();
            } else {
                UiUtils.quickToast(R.string.xmtr_invalid_addr);
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.cancel();
        });
        AlertDialog alertdialog = alertDialog.create();
        Objects.requireNonNull(alertdialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertdialog.show();
    }

    private void selectPollRange() {
        String[] singleOption = new String[]{getString(R.string.xmtr_poll_0), getString(R.string.xmtr_poll_all), getString(R.string.xmtr_poll_specific)};

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.action_address_select)
                .setSingleChoiceItems(singleOption, selectedOption, (dialog, which) -> selectedOption = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Polling restarts only when the address range changed. Option 2 just opens
                    // another dialog and returns, and that dialog restarts polling itself.
                    int startAddrID = mStartPollAddr;
                    int endAddrID = mEndPollAddr;
                    if (selectedOption == 0) {
                        mStartPollAddr = 0;
                        mEndPollAddr = 0;
                        UiUtils.makeToast(this, singleOption[0], Toast.LENGTH_SHORT).show();
                    } else if (selectedOption == 1) {
                        mStartPollAddr = 0;
                        // Option 1 scans addresses 0 through 15.
                        mEndPollAddr = 15;
                        UiUtils.makeToast(this, singleOption[1], Toast.LENGTH_SHORT).show();
                    } else if (selectedOption == 2) {
                        specifyPollAddr();
                    }
                    // Example: choosing option 0 while the range is already 0..0 leaves both
                    // values unchanged, so polling is not restarted.
                    if (endAddrID != mEndPollAddr || startAddrID != mStartPollAddr)
                        startNewPolling();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                })
                .create()
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // disconnect current adapter
            BleHartAdapter xmtr = BleHartAdapter.getDefault();
            if(xmtr != null)
                xmtr.disconnect();
            UsbHartAdapter usbHartAdapter = UsbHartAdapter.getDefault();
            if(usbHartAdapter != null)
                usbHartAdapter.disconnect();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            BleHartAdapter bleHartAdapter = BleHartAdapter.getDefault();
            if (bleHartAdapter != null)
                bleHartAdapter.disconnect();
            UsbHartAdapter usbHartAdapter = UsbHartAdapter.getDefault();
            if (usbHartAdapter != null)
                usbHartAdapter.disconnect();
            finish();
            return true;
        } else if (id == R.id.action_address_select) {
            selectPollRange();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int pollDevice(int pollAddr) {
        // Start and end are the same address, so each call scans exactly one address; the return
        // value is the count the native scan reports.
        final int found = HhcNative.scan(pollAddr, pollAddr);
        Log.i(TAG, String.format("found %d device", found));
        return found;
    }

    public void stopScan() {
        // Stays paused until onResume clears the flag, so later ticks of any timer do nothing.
        mPaused = true;
        stopPollTimer();
    }

    private int mockPollDevice(int pollAddr) {
        // for test only
        try {
            Thread.sleep(1000L);
            if (pollAddr % 10 != 0) return 0;
            String dd = String.format(Locale.ROOT, "%06X.%04X.%02X", 0x11, 0xc8, 0x02);
            String tag = String.format("TAG-%d", pollAddr);
            // use Uid as foundDevice callback arg
            byte[] uid = new byte[5];
            uid[0] = (byte) random.nextInt();
            HhcNativeEvent.FoundDeviceEvent e = new HhcNativeEvent.FoundDeviceEvent(pollAddr, uid, tag, dd, dd,
                    0x11,
                    200,
                    2,
                    7);
            EventBus.getDefault().post(e);
            return 1;
        } catch (Exception e) {
           Log.e(TAG, "mockPollDevice failed: " + e);
        }
        return 0;
    }

    /**
     * Posted by startNewPolling after a delay; onPause and a device restart remove it, so a
     * pending start cannot create a timer.
     */
    private final Runnable pollingTask = this::startPollTimer;

    private boolean mTimerStarted = false;
    /**
     * Synchronized with the stop methods because timer threads call them; a previous timer is
     * cancelled before a new one replaces it, and each task captures its own timer.
     */
    private synchronized void startPollTimer() {
        Log.i(TAG, "start poll timer");

        if (mTimerStarted)
            mPollTimer.cancel();

        mTimerStarted = true;
        final Timer timer = new Timer();
        mPollTimer = timer;
        TimerTask pollingTask = new TimerTask() {
            @Override
            public void run() {
                // Paused or lost ticks return without stopping the timer, so polling continues
                // once the flags clear.
                if (mPaused || mLinkLost) return;

                // Address-0 mode rescans address 0 every tick until something answers.
                if (mEndPollAddr == 0) { // poll only for address 0
                    mPollingAddr = 0;
                    runOnUiThread(() -> binding.textPollingXmtr.setText(getString(R.string.polling_all_addr, mPollingAddr)));
                    int found = pollDevice(mPollingAddr);
                    if(found > 0){
                        stopPollTimerIfCurrent(timer);
                    }
                } else {
                    // Range mode scans one address per tick; e.g. 0..15 takes 16 ticks, about 8 s,
                    // and the 17th tick finishes.
                    if (mPollingAddr <= mEndPollAddr) {
                        runOnUiThread(() -> binding.textPollingXmtr.setText(getString(R.string.polling_all_addr, mPollingAddr)));
                        pollDevice(mPollingAddr);
                        mPollingAddr++;
                    } else { // polling finished
                        // Only stops the timer if it is still the current one, so a late tick from
                        // a replaced timer cannot cancel a newer poll.
                        stopPollTimerIfCurrent(timer);
                        runOnUiThread(() -> {
                            binding.pollingXmtrProgress.setVisibility(View.GONE); // stop polling progress
                            binding.btnPollAgagin.setVisibility(View.VISIBLE); // show re-poll button
                            binding.textPollingXmtr.setText(getString(R.string.xmtr_poll_ok, mXmtrList.size()));
                        });
                    }
                }
            }
        };
        // Timer.schedule with a period uses fixed delay, so a slow scan pushes the following ticks
        // later instead of bunching them.
        mPollTimer.schedule(pollingTask, /*delay=*/0L, /*period=*/500L);
    }


    private void startPollTimer2() {
        Log.i(TAG, "start poll timer");
        Runnable pollingTask = new Runnable() {
            @Override
            public void run() {
                if (mPaused || mLinkLost) return;

                if (mEndPollAddr == 0) { // poll only for address 0
                    runOnUiThread(() -> binding.textPollingXmtr.setText(getString(R.string.polling_all_addr, mPollingAddr)));
                    int found = pollDevice(mPollingAddr);
                    if(found > 0){
                        mTimerStarted = false;
                    }
                } else {
                    if (mPollingAddr <= mEndPollAddr) {
                        runOnUiThread(() -> binding.textPollingXmtr.setText(getString(R.string.polling_all_addr, mPollingAddr)));
                        pollDevice(mPollingAddr);
                        mPollingAddr++;
                    } else { // polling finished
                        mTimerStarted = false;
                        runOnUiThread(() -> {
                            binding.pollingXmtrProgress.setVisibility(View.GONE); // stop polling progress
                            binding.btnPollAgagin.setVisibility(View.VISIBLE); // show re-poll button
                            binding.textPollingXmtr.setText(getString(R.string.xmtr_poll_ok, mXmtrList.size()));
                        });
                    }
                }
                if(mTimerStarted) {
                    mMainHhandler.post(this);
                }
            }
        };
        if (mTimerStarted)
            mMainHhandler.removeCallbacks(pollingTask);
        mTimerStarted = true;
        mMainHhandler.post(pollingTask);
    }

    /** Stops polling only if the given timer is still the current one. */
    private synchronized void stopPollTimerIfCurrent(Timer timer) {
        if (mPollTimer == timer) {
            stopPollTimer();
        }
    }

    private synchronized void stopPollTimer() {
        Log.i(TAG, "stop poll timer");
        // The flag stops a second cancel and tells callers, such as handleDeviceRestarting,
        // whether a poll is running.
        if (mTimerStarted) {
            mPollTimer.cancel();
            mTimerStarted = false;
        }
    }

    private void startNewPolling() {
        // Check the current transport before clearing the list; a LOST state that
        // belongs to another channel does not stop polling here.
        LinkChannel mine = sessionChannel();
        LinkChannel lostCh = LinkMonitor.channel();
        // A LOST state on this session's channel, or where either channel is UNKNOWN, shows the
        // lost screen and keeps the current list instead of polling.
        if (LinkMonitor.state() == LinkMonitor.State.LOST
                && (mine == LinkChannel.UNKNOWN || lostCh == LinkChannel.UNKNOWN || lostCh == mine)) {
            handleLinkState(LinkMonitor.state(), lostCh, LinkMonitor.fault());
            return;
        }
        // Only reached when the link is not lost, so ticks of the new timer are allowed to run.
        mLinkLost = false;
        Log.i(TAG, "start polling");
        mXmtrList.clear();
        mXmtrAdapter.notifyDataSetChanged();
        mPollingAddr = mStartPollAddr;
        binding.pollingXmtrProgress.setVisibility(View.VISIBLE); // start polling progress
        binding.btnPollAgagin.setVisibility(View.GONE); // hide re-poll button
        binding.textPollingXmtr.setText(R.string.xmtr_scanning);
        // Modem connections wait 1000 ms before the first scan; other types start at once.
        int delay = connectType == Device.DeviceType.USB_MODEM || connectType == Device.DeviceType.BLE_MODEM ? 1000 : 0;
        mMainHhandler.postDelayed(pollingTask, delay);
    }

    public void onClickPollAgain(View view) {
        startNewPolling();
    }

    private boolean isLocalBleXmtr() {
        return connectType == Device.DeviceType.BLE_XMTR || connectType == Device.DeviceType.BLE_XMTR_WIRELESS;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.DdNameResolved event) {
        if (mXmtrList == null || mXmtrAdapter == null) return;
        for (int i = 0; i < mXmtrList.size(); i++) {
            Xmtr xmtr = mXmtrList.get(i);
            // Every row matching manufacturer, type and revision is updated, so several devices of
            // one model all receive the names.
            if (xmtr.mfgId == event.mfg && xmtr.devType == event.devType && xmtr.devRev == event.devRev) {
                xmtr.applyNames(event.mfrName, event.model);
                mXmtrAdapter.notifyItemChanged(i);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.FoundDeviceEvent event) {
        onFoundDevice(new Xmtr(event.tag, event.hartDd, event.shortDd, event.address,
                event.uid, isLocalBleXmtr() ? mac : null,
                event.mfg, event.devType, event.devRev, event.universalRev));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.BurstModeEvent event) {
        // device burst mode event, received during polling
        if(event.onOff == 1 && event.uid != null && event.uid.length != 0){
            BurstPrompt.show(this, event.uid, event.command);
        }
    }

}
