/*
 * Shows a live text log streamed from the default BLE adapter. onCreate starts a background thread
 * that reads chunks into a 256-byte buffer and decodes each one as UTF-8. Each chunk is appended
 * with a timestamp to a shared builder, and each append posts a main-thread task that copies the
 * builder into the text view and scrolls to the bottom. The builder is locked on its own monitor
 * because the reader thread and the clear action both change it. Leaving by home or back clears
 * the running flag and disconnects the adapter.
 */
package com.quamevan.hhc;

import android.annotation.SuppressLint;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.ActivityDeviceLogBinding;
import com.quamevan.hhc.utils.UiUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

public class DeviceLogActivity extends BaseActivity {
    private static final String TAG = "DeviceLogActivity";
    private ActivityDeviceLogBinding binding;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    SpannableStringBuilder logBuilder = new SpannableStringBuilder();
    private BleHartAdapter ble;
    /**
     * Cleared on the main thread and read by the reader thread, hence volatile; while set, it also
     * stops waitLogOutput from starting a second reader.
     */
    volatile boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityDeviceLogBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // The launching intent must carry extras, otherwise getExtras returns null and this line
        // throws.
        String title = getIntent().getExtras().getString("title");
        getSupportActionBar().setTitle(title);

        ble = BleHartAdapter.getDefault();

        waitLogOutput();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_log_option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onExit();
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_clear_log) {
            synchronized (logBuilder) {
                logBuilder.clear();
            }
            binding.textDeviceLog.setText("");
        }

        return super.onOptionsItemSelected(item);
    }

    private void onExit() {
        mIsRunning = false;
        if (BleHartAdapter.getDefault().isConnected()) {
            BleHartAdapter.getDefault().disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onExit();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        mIsRunning = false;
        super.onDestroy();
    }

    @SuppressLint("SimpleDateFormat")
    private void appendLog(String log) {
        String timestamp = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
        synchronized (logBuilder) {
            // No line break is added, so line breaks in the view come only from the received text.
            logBuilder.append(String.format("%s %s", timestamp, log));
        }

        mHandler.post(() -> {
            synchronized (logBuilder) {
                binding.textDeviceLog.setText(logBuilder);
            }
            ScrollView scrollView = binding.textDeviceLogScroll;
            // Posting again delays the scroll until the view has laid out the new text.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }

    private void waitLogOutput() {
        if (mIsRunning) {
            return;
        }

        mIsRunning = true;

        new Thread(() -> {
            byte[] buffer = new byte[256];
            while (mIsRunning) {
                if (!ble.isConnected()) {
                    mHandler.post(() -> UiUtils.Alert(R.string.ble_disconnected));
                    break;
                }

                int recvLen = ble.receive(buffer);
                // A read of zero or less goes straight back to the connection check; only a
                // disconnect or a cleared flag ends the loop.
                if (recvLen <= 0) {
                    continue;
                }

                try {
                    String log = new String(buffer, 0, Math.min(recvLen, buffer.length), StandardCharsets.UTF_8);
                    appendLog(log);
                } catch (Exception e) {
                    Log.e(TAG, "decode log", e);
                    appendLog(e.toString());
                }
            }
        }).start();
    }
}
