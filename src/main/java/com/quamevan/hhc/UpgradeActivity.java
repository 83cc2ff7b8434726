/*
 * Screen that reads a BLE-connected device's type and hardware and firmware versions, asks an HTTP
 * server for the newest version code, and streams a downloaded firmware image to the device in OTA
 * packets. On creation, a background thread polls get-info until a reply parses, meaning it has a
 * repeated three-byte block and a matching checksum. A successful parse starts a second thread
 * that fetches the server version and marks the status row as checked. The upgrade button then
 * runs doUpgrade on its own thread, which sends each packet at the offset reported back through
 * OTA.completeSize. The threads share the mIsExit, mIsConnected, mIsUpgrade and mQuerying flags
 * with the UI thread, and every list change is posted through runOnUiThread.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.ActivityUpgradeBinding;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class UpgradeActivity extends BaseActivity {
	private final static String TAG = UpgradeActivity.class.getSimpleName();
	private final static String mUrlBase = "http://updates.example/Transmitter/";
	private final static String mSwName = "soft.bin";
	private final static String mVerDesc = "verInfo";

	private ActivityUpgradeBinding binding;
	private static final int INFO_QUERY_ATTEMPTS = 10;
	private static final int INFO_REPLY_LEN = 7; // dev_type + hw_ver + sw_ver + 3 dup + checksum
	/**
	 * Indices into mDdMenuList, matching the order in which varListInit adds the four rows.
	 */
	private static final int LOCAL_VAR_DEV_TYPE = 0;
	private static final int LOCAL_VAR_HW_VER = 1;
	private static final int LOCAL_VAR_SW_VER = 2;
	private static final int LOCAL_VAR_STATUS = 3;

	private final ArrayList<DdMenuItem> mDdMenuList = new ArrayList<>();
	private DdMenuAdapter mDdMenuAdapter;

	private MenuItem mBusyItem;

	/**
	 * The next three fields stay 0 until tryParseModemInfo succeeds, and readServerVerCode and
	 * doUpgrade build their URLs from them.
	 */
	private int mDeviceType; // from get-info reply
	private int mDevHwVerCode; // hardware version from reply
	private int mDevSwVerCode; // current firmware version from reply

	private int mSrvVerCode; // latest version from server verInfo
	private String mSoftNum; // software number / pair code, e.g. from user input
	private int mOtaPercent; // OTA progress in percent
	private boolean mIsConnected;
	private boolean mIsExit;
	private boolean mIsUpgrade;
	/**
	 * Volatile because the query thread clears it in its finally block while UI-thread callers
	 * read it as a re-entry guard.
	 */
	private volatile boolean mQuerying;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ActivityUpgradeBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		Bundle recBundle = getIntent().getExtras();
		// The launching intent must carry extras, or this line throws; a missing "title" only
		// leaves the title null.
		String title = recBundle.getString("title");
		getSupportActionBar().setTitle(title);
		mSoftNum = "";
		mIsExit = false;
		mIsConnected = false;
		mIsUpgrade = false;
		varListInit();
		startQueryModemVer();
	}

	private void varListInit() {
		String[] keys = {
				getString(R.string.upgrade_dev_type),
				getString(R.string.upgrade_dev_hw_ver),
				getString(R.string.upgrade_dev_sw_ver),
				getString(R.string.upgrade_status)
		};

		for (int i = 0; i < keys.length; i++) {
			DdMenuItem item = new DdMenuItem();
			item.id = i;
			item.type = MitObjectType.LOCAL_VAR;
			item.label = keys[i];
			item.help = "";
			item.value = "...";
			item.unit = "";
			// Every row starts with handling 0; foundFirmware sets the status row to 1, and
			// onUpgradeStartClick refuses to prompt while it is still 0.
			item.handling = LOCAL_VAR_DEV_TYPE;
			mDdMenuList.add(item);
		}
		mDdMenuList.get(LOCAL_VAR_DEV_TYPE).help = getString(R.string.upgrade_dev_type_help);
		mDdMenuAdapter = new DdMenuAdapter(mDdMenuList, this);
		binding.listView.setAdapter(mDdMenuAdapter);
		// Clicks are consumed with no action, so the rows are display-only.
		binding.listView.setOnItemClickListener((adapterView, view, i, l) -> {});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_dd_option_menu, menu);
		MenuItem busy = menu.findItem(R.id.action_dd_busy);
		if (busy != null) {
			mBusyItem = busy;
			// The busy ring is shown from the start because onCreate has already launched the
			// version query.
			busy.setVisible(true);
			View actionView = busy.getActionView();
			if (actionView != null) {
				View reload = actionView.findViewById(R.id.dd_reload_icon);
				if (reload != null) {
					reload.setVisibility(View.GONE);
				}
				View pct = actionView.findViewById(R.id.dd_progress_text);
				if (pct != null) {
					pct.setVisibility(View.GONE);
				}
				View ring = actionView.findViewById(R.id.dd_progress_ring);
				if (ring instanceof CircularProgressIndicator) {
					CircularProgressIndicator pi = (CircularProgressIndicator) ring;
					pi.setIndeterminate(true);
					pi.setVisibility(View.VISIBLE);
				} else if (ring != null) {
					ring.setVisibility(View.VISIBLE);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void setBusyRingVisible(boolean show) {
		if (mBusyItem == null) {
			return;
		}
		// Hiding only toggles the menu item; showing also forces the ring back to indeterminate in
		// case it was changed elsewhere.
		mBusyItem.setVisible(show);
		if (!show) {
			return;
		}
		View actionView = mBusyItem.getActionView();
		if (actionView == null) {
			return;
		}
		View ring = actionView.findViewById(R.id.dd_progress_ring);
		if (ring instanceof CircularProgressIndicator) {
			CircularProgressIndicator pi = (CircularProgressIndicator) ring;
			pi.setIndeterminate(true);
			pi.setVisibility(View.VISIBLE);
		} else if (ring != null) {
			ring.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onExit();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ===========================================================================
	//   [Method] startQueryModemVer
	// -------------------------------------------------------------------------
	//   Marks BLE link active, shows placeholders, and starts the modem info
	//   query thread (get-info). Call onExit to interrupt the retry loop.
	// ===========================================================================
	public void startQueryModemVer() {
		// A query thread is already running, so a second call does nothing.
		if (mQuerying) {
			return;
		}
		// Must be set before queryModemVer, whose retry loop exits on its first pass while this is
		// false.
		mIsConnected = true;
		setBusyRingVisible(true);
		runOnUiThread(() -> {
			// Resets the first three rows (type, hardware, software); the status row gets the
			// querying text below.
			for (int i = 0; i < 3; i++) {
				DdMenuItem it = mDdMenuList.get(i);
				if (it != null) {
					it.value = "...";
				}
			}
			DdMenuItem st = mDdMenuList.get(LOCAL_VAR_STATUS);
			if (st != null) {
				st.value = getString(R.string.upgrade_status_query);
			}
			mDdMenuAdapter.refresh();
		});
		queryModemVer();
	}

	private void onExit() {
		// Setting this stops the query, server-check and OTA loops at their next flag check;
		// disconnecting also ends the loops that test isConnected.
		mIsExit = true;
		if (BleHartAdapter.getDefault().isConnected()) {
			BleHartAdapter.getDefault().disconnect();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			onExit();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void upgradeSleep(long ms) {
		try {
			// Interrupts are swallowed, so these threads end only through the flags or the
			// connection state.
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}

	// ===========================================================================
	//   [Method] queryModemVer
	// -------------------------------------------------------------------------
	//   Sends get-info and parses the reply:
	//     Bytes 0–2: dev_type, hw_ver, sw_ver (current device firmware)
	//     Info_Len 7 = 3 info bytes + 3 dup + 1 sum
	//   Populates menu fields, then triggers server version check.
	// ===========================================================================
	private void queryModemVer() {
		if (mQuerying) {
			return;
		}
		mQuerying = true;
		// Each attempt waits 2 s before sending, so ten failed attempts take at least 20 s, plus
		// 150 ms and the semaphore wait on each connected try.
		new Thread(() -> {
			try {
				byte[] rx = new byte[128];
				for (int attempt = 0; attempt < INFO_QUERY_ATTEMPTS; attempt++) {
					if (mIsExit || !mIsConnected) {
						break;
					}
					upgradeSleep(2000); // Wait send cmd
					// send cmd
					BleHartAdapter h = BleHartAdapter.getDefault();
					// A skipped disconnected attempt still uses up one of the INFO_QUERY_ATTEMPTS.
					if (h == null || !h.isConnected()) {
						continue;
					}
					// Stale bytes are cleared first so the parse sees only the reply to this
					// request.
					h.clearRecvBuf();
					h.send("get-info".getBytes(), 500);
					h.bleWaitSemaphore(500);
					upgradeSleep(150);
					int n = drainRecvBuf(h, rx);
					if (tryParseModemInfo(rx, n)) {
						// Success hands off to the server check and returns; the finally block
						// still clears mQuerying.
						queryServerVer();
						return;
					}
				}
				showQueryFailed();
			} finally {
				mQuerying = false;
			}
		}, "query-modem-ver").start();
	}

	// Returns the number of bytes read
	private int drainRecvBuf(BleHartAdapter h, byte[] out) {
		int total = 0;
		byte[] chunk = new byte[32];
		// Reads 32-byte chunks into out until it is full or a short or empty read ends the loop;
		// if calls return 32 and then 8, the total is 40.
		while (total < out.length) {
			int got = h.getReceivedData(chunk);
			if (got <= 0) {
				break;
			}
			int copy = Math.min(got, out.length - total);
			System.arraycopy(chunk, 0, out, total, copy);
			total += copy;
			if (got < chunk.length) {
				break;
			}
		}
		return total;
	}

	// ===========================================================================
	//   [Method] tryParseModemInfo
	// -------------------------------------------------------------------------
	//   Searches RX buffer for a duplicated info block; verifies checksum;
	//   reads dev_type, hw_ver, sw_ver (FW version).
	// ===========================================================================
	private boolean tryParseModemInfo(byte[] bytes, int total) {
		// A match at offset i needs seven bytes, so the last start tried is total - 7.
		for (int i = 0; i + INFO_REPLY_LEN <= total; i++) {
			if (bytes[i] != bytes[i + 3] || bytes[i + 1] != bytes[i + 4] || bytes[i + 2] != bytes[i + 5]) {
				continue;
			}
			byte sum = 0;
			for (int j = 0; j < INFO_REPLY_LEN - 1; j++) {
				// The sum is kept in a byte, so it wraps modulo 256; for 5,2,7,5,2,7 it is 28, and
				// 0x80 plus 0x80 wraps to 0.
				sum += bytes[i + j];
			}
			if (sum != bytes[i + INFO_REPLY_LEN - 1]) {
				continue;
			}
			// Masking with 0xFF turns signed bytes into 0..255, so a byte of -1 reads as 255.
			mDeviceType = bytes[i] & 0xFF;
			mDevHwVerCode = bytes[i + 1] & 0xFF;
			mDevSwVerCode = bytes[i + 2] & 0xFF;
			// Posted to the UI thread because this runs on the query thread.
			updateModemInfoUi();
			return true;
		}
		return false;
	}

	private void updateModemInfoUi() {
		runOnUiThread(() -> {
			DdMenuItem it0 = mDdMenuList.get(LOCAL_VAR_DEV_TYPE);
			if (it0 != null) {
				it0.value = mDeviceType + "";
			}
			DdMenuItem it1 = mDdMenuList.get(LOCAL_VAR_HW_VER);
			if (it1 != null) {
				it1.value = mDevHwVerCode + "";
			}
			DdMenuItem it2 = mDdMenuList.get(LOCAL_VAR_SW_VER);
			if (it2 != null) {
				it2.value = mDevSwVerCode + "";
			}
			mDdMenuAdapter.refresh();
		});
	}

	// ===========================================================================
	//   [Method] showQueryFailed
	// -------------------------------------------------------------------------
	//   UI fallback after retries fail; leaves mDeviceType as 0.
	// ===========================================================================
	private void showQueryFailed() {
		runOnUiThread(() -> {
			// After onExit the activity is finishing, so the failure text is not shown.
			if (mIsExit) {
				return;
			}
			setBusyRingVisible(false);
			DdMenuItem st = mDdMenuList.get(LOCAL_VAR_STATUS);
			if (st != null) {
				st.value = getString(R.string.upgrade_status_read_failed);
				mDdMenuAdapter.refresh();
			}
		});
	}

	// ===========================================================================
	//   [Method] readServerVerCode
	// -------------------------------------------------------------------------
	//   GET mUrlBase/{dev_type}/{dev_hw_ver}/verInfo (same dev_hw_ver returned in
	//   get-info). Key versionCode in JSON. Used to compare with dev_sw_ver.
	//   Background thread; Log on failure.
	// ===========================================================================
	private int readServerVerCode() {
		String content;
		try {
			// For device type 3 and hardware version 2, this requests mUrlBase + "3/2/verInfo".
			String supUrl = mUrlBase + mDeviceType + "/" + mDevHwVerCode + "/" + mVerDesc;
			content = HttpUtils.getFileContent(supUrl);
			if (content == null || content.isEmpty()) {
				return 0;
			}
			JSONObject json = new JSONObject(content);
			return json.getInt("versionCode");
		} catch (Exception e) {
			Log.e(TAG, "queryServerVer", e);
			// Any failure, including a missing versionCode key, returns 0, which callers treat as
			// "no server version".
			return 0;
		}
	}

	private int readLocal395VerCode() {
		Context ctx = HhcApp.getCurrentActivity();
		StringBuilder sb = new StringBuilder();
		try (InputStream is = ctx.getAssets().open("firmware/verInfo.json");
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject json = new JSONObject(sb.toString());
			return json.getInt("versionCode");
		} catch (Exception ignored) {
			return 0;
		}
	}

	private void foundFirmware(int serverVerCode) {
		// The char cast keeps only the low 16 bits of the version code.
		OTA.otaInit((char) serverVerCode);
		runOnUiThread(() -> {
			setBusyRingVisible(false);
			DdMenuItem stm = mDdMenuList.get(LOCAL_VAR_STATUS);
			if (stm != null) {
				// For example, server 12 and device 10 gives "found version: 12"; equal or older
				// shows the latest-version text.
				if (serverVerCode > mDevSwVerCode) { // if server version is greater than local version
					stm.value = getString(R.string.upgrade_status_found_ver) + ": " + serverVerCode;
				} else {
					stm.value = getString(R.string.upgrade_status_latest_ver);
				}
				// Marks the check as done, which unlocks the pair-code prompt in
				// onUpgradeStartClick.
				stm.handling = 1;
			}
			mDdMenuAdapter.refresh();
		});
	}

	private void queryServerVer() {
		new Thread(() -> {
			while (!mIsExit && mIsConnected) {
				upgradeSleep(1000);
				mSrvVerCode = readServerVerCode();
				int serverVerCode = mSrvVerCode;
				// A zero result ends the loop with the not-checked status and hides the busy ring.
				if (serverVerCode == 0) {
					runOnUiThread(() -> {
						setBusyRingVisible(false);
						DdMenuItem stm = mDdMenuList.get(LOCAL_VAR_STATUS);
						if (stm != null) {
							stm.value = getString(R.string.upgrade_query_undo);
							mDdMenuAdapter.refresh();
						}
					});
					break;
				}
				try {
					foundFirmware(serverVerCode);
					break;
				} catch (Exception e) {
					Log.e(TAG, "queryServerVer", e);
				}
			}
		}).start();
	}

	private void updateProgress(int percent) {
		runOnUiThread(() -> {
			binding.progressCircular.setProgress(percent);
			binding.textProgress.setText(percent + "%");
			DdMenuItem stm = mDdMenuList.get(LOCAL_VAR_STATUS);
			if (stm != null) {
				stm.value = getString(R.string.upgrade_status_doing);
			}
			mDdMenuAdapter.refresh();
		});
	}

	private int readM395bin(byte[] buf) {
		if (buf == null || buf.length == 0) {
			return -1;
		}
		int v = buf.length, count = 0;
		InputStream isM395 = null;
		try {
			isM395 = getAssets().open("firmware/395.bin");
			while (count < v) {
				int numBytesRead = isM395.read(buf, count, v - count);
				if (numBytesRead == -1) {
					break;
				}
				count += numBytesRead;
			}
		} catch (IOException e) {
			e.printStackTrace();
			count = -1;
		} finally {
			if (isM395 != null) {
				try {
					isM395.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	// ===========================================================================
	//   [Method] doUpgrade
	// -------------------------------------------------------------------------
	//   Downloads mSwName, streams OTA packets; parses rx with OTA parser for progress.
	// ===========================================================================
	private void doUpgrade() {
		// Set before the thread starts so a second click in the meantime is rejected.
		mIsUpgrade = true;
		new Thread(() -> {
			// The download is limited to this 128 KiB buffer; firmwareLen is the number of bytes
			// it reports.
			byte[] firmwareBytes = new byte[128 * 1024];
			byte[] fileChunk = new byte[OTA.OTA_PACKET_DATA_LEN];

			// 1. download firmware
			String supUrl = mUrlBase + mDeviceType + "/" + mDevHwVerCode + "/" + mSoftNum + "/" + mSwName;
			// For type 3, hardware 2 and soft number "395", the path ends in "3/2/395/" followed
			// by mSwName.
			int firmwareLen = HttpUtils.downloadFileContent(supUrl, firmwareBytes);

			if (firmwareLen <= 0) { // invalid firmware
				runOnUiThread(() -> {
					DdMenuItem stm = mDdMenuList.get(LOCAL_VAR_STATUS);
					if (stm != null) {
						stm.value = getString(R.string.read_firmware_failed);
						mDdMenuAdapter.refresh();
					}
					UiUtils.Alert(R.string.dialog_title_error, R.string.read_firmware_failed);
				});
				mIsUpgrade = false;
				return;
			}

			// 2. txPkt Construct
			mOtaPercent = 0;
			updateProgress(mOtaPercent);
			BleHartAdapter ble = BleHartAdapter.getDefault();
			int txSentLen = 0;
			// The loop ends when the user exits, the link drops, or the device reports completion.
			while (!mIsExit && ble != null) { // send OTA packets over BLE
				if (!ble.isConnected()) {
					break;
				}
				if (OTA.rxCode == OTA.OTA_CODE_COMPLETE) {
					ble.disconnect();
					break;
				}
                int fileTranSize;
                // Full packets are sent until fewer than OTA_PACKET_DATA_LEN bytes remain; with 40
                // bytes left, the last packet carries 40.
                if (txSentLen + OTA.OTA_PACKET_DATA_LEN <= firmwareLen) {
                    fileTranSize = OTA.OTA_PACKET_DATA_LEN;
                } else { // last packet
                    fileTranSize = firmwareLen - txSentLen;
                }
                // The packet buffer holds the payload plus 12 more bytes filled by
                // otaBuildTxPacket.
                byte[] otaPkt = new byte[fileTranSize + 12];
                System.arraycopy(firmwareBytes, txSentLen, fileChunk, 0, fileTranSize);
                OTA.otaBuildTxPacket(otaPkt, fileChunk, fileTranSize, txSentLen);
                ble.send(otaPkt, 500);
                ble.bleWaitSemaphore(500);
                // The reply is read back into the packet buffer, which is reused for parsing.
                int n = ble.getReceivedData(otaPkt);
				if (n > 0) {
					OTA.otaParsRxPacket(otaPkt, n);
					// The next offset comes from the device's reply, so without a reply the same
					// chunk is sent again.
					txSentLen = OTA.completeSize;
					// For 300 of 1200 bytes this gives 25; even 128 KiB times 100 fits in an int.
					mOtaPercent = (txSentLen * 100)/firmwareLen;
					updateProgress(mOtaPercent);
				}
			}

			// Captured in a final local so the UI lambda can use it.
			final boolean otaDone = OTA.rxCode == OTA.OTA_CODE_COMPLETE;
			mIsUpgrade = false;
			runOnUiThread(() -> {
				DdMenuItem stm = mDdMenuList.get(LOCAL_VAR_STATUS);
				if (stm != null) {
					stm.value = otaDone ? getString(R.string.upgrade_status_complete)
							: getString(R.string.upgrade_unconnected);
				}
				mDdMenuAdapter.refresh();
			});
		}).start();
	}

	private void upgradeSoftNum(Context c) {
		LayoutInflater inflater = LayoutInflater.from(c);
		View view = inflater.inflate(R.layout.input_general, null);
		EditText edit = view.findViewById(R.id.edit_input);
		edit.setHint(R.string.upgrade_pair_code);
		// Default used if the dialog is left without pressing OK; only OK starts the upgrade, with
		// whatever text was typed, even empty.
		mSoftNum = "000000";

		AlertDialog alertDialog = new MaterialAlertDialogBuilder(c)
			.setTitle(R.string.soft_ver_num).setView(view)
			.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
				mSoftNum = edit.getText().toString();
				mDdMenuList.get(LOCAL_VAR_STATUS).help = getString(R.string.upgrade_status_help);
				doUpgrade();
			})
			.setNegativeButton(android.R.string.no, null).create();
		// Keeps the keyboard up while the dialog shows.
		alertDialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
		);
		alertDialog.show();
        // Focus is requested after show so the field is attached to the dialog window.
        edit.post(edit::requestFocus);
	}

	// ===========================================================================
	//   [Listener] onUpgradeStartClick
	// -------------------------------------------------------------------------
	//   Bound from layout: checks BLE and running upgrade; device type 11 upgrades
	//   directly, otherwise requires the firmware check to be done, then prompts
	//   for pair number and calls doUpgrade.
	// ===========================================================================
	public void onUpgradeStartClick(View v) {
		// Checks run in order: link up, no upgrade running, then the device-type shortcut, then
		// the completed server check.
		if (!BleHartAdapter.getDefault().isConnected()) {
			UiUtils.Alert(R.string.upgrade_unconnected);
			return;
		}
		if (mIsUpgrade) {
			UiUtils.Alert(R.string.upgrade_status_doing);
			return;
		}
		// Device type 11 skips both the server-check requirement and the prompt and uses the fixed
		// soft number "395".
		if (mDeviceType == 11) {
			mSoftNum = "395";
			doUpgrade();
			return;
		}
		DdMenuItem stm = mDdMenuList.get(LOCAL_VAR_STATUS);
		if (stm == null || stm.handling == 0) {
			UiUtils.Alert(R.string.upgrade_query_undo);
			return;
		}
		upgradeSoftNum(this);
	}

}
