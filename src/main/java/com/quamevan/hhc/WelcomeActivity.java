/*
 * Gates app startup on a fixed sequence of steps and ends in HomeActivity or LoginActivity. The
 * steps are runtime permissions, a one-time import of offline DD files, Bluetooth, location
 * services below Android 12, app initialization and then device login. onCreate starts the
 * permission request. The permission result, onResume, the sticky InitEvent handler and the
 * XddImporter listener all lead into tryGotoHomeActivity, which stops at the first unmet step and
 * shows its dialog. SharedPreferences remember whether permissions were asked before, whether they
 * were granted, and whether the storage prompt for the import was declined. The routing flag keeps
 * the login check from starting twice.
 */
package com.quamevan.hhc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.admin.LockTaskController;
import com.quamevan.hhc.databinding.ActivityWelcomeBinding;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.OfflineLicense;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.utils.CrashHandler;
import com.quamevan.hhc.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeActivity extends BaseActivity {
    private final String TAG = WelcomeActivity.class.getSimpleName();
    private ActivityWelcomeBinding binding;
    private static final String PREFS_NAME = "PermissionPrefs";
    private static final String KEY_FIRST_REQUEST = "isFirstRequest";
    private static final String KEY_LAST_GRANT = "lastGrant";
    private static final String KEY_XDD_DENIED = "xddImportDenied";
    private static final int MUST_PERMISSIONS_REQUEST_CODE = 10001;
    /**
     * Built once in onCreate by setMustPermissions and read by every permission check and request,
     * so its contents depend only on the SDK level.
     */
    private final List<String> permissionsNeeded = new ArrayList<>();
    private SharedPreferences prefs;
    /** 防重入标记：只放行一次进入主页流程 */
    private boolean routing;
    /**
     * Becomes true once the offline DD step is settled: the import finished, the user declined
     * storage access, or it was declined earlier. Nothing past the import step in
     * tryGotoHomeActivity runs until then.
     */
    private boolean xddImportDone;
    /**
     * Keeps a second storage dialog from stacking on top of the first when onResume fires again
     * while it is open. The dismiss listener clears it.
     */
    private boolean storageDialogShowing;

    /**
     * XddImporter can call this from its worker thread or at once from setListener on the main
     * thread. runOnUiThread runs the body directly on the main thread and posts it otherwise, so
     * binding and dialogs are only touched on the UI thread.
     */
    private final XddImporter.Listener xddImportListener = new XddImporter.Listener() {
        @Override
        public void onProgress(int percent, long bytesDone, long bytesTotal) {
            runOnUiThread(() -> showXddImportProgress(percent));
        }

        @Override
        public void onFinished(@NonNull XddImporter.Result result) {
            runOnUiThread(() -> onXddImportFinished(result));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityWelcomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.textAppVer.setText(getString(R.string.app_ver, VersionManager.getCurrentVersion()));
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Must run before checkIfAllGranted, which loops over permissionsNeeded. With an empty
        // list it would report every permission as granted.
        setMustPermissions();
        // When everything is already granted, nothing happens here and onResume drives the flow
        // instead.
        if (!checkIfAllGranted()) {
            checkPermission();
        }
    }

    /**
     * Picks how to ask for the permissions, in this order: a first run shows the explanation
     * prompt, a past full grant asks again at once, an available rationale asks again, and
     * anything else (denied with no rationale left) sends the user to system settings.
     */
    private void checkPermission() {
        // 首次运行
        boolean isFirstRequest = prefs.getBoolean(KEY_FIRST_REQUEST, true);
        if (isFirstRequest) {
            showPermissionPrompt();
            return;
        }

        // 之前授权成功过
        boolean lastGrant = prefs.getBoolean(KEY_LAST_GRANT, false);
        if (lastGrant) {
            // 重新申请，否则后续流程无法正常进行
            requestPermissions(permissionsNeeded.toArray(new String[0]), MUST_PERMISSIONS_REQUEST_CODE);
            return;
        }

        // 之前拒绝申请，检查有无挽回机会
        if (checkIfHasChance()) {
            requestPermissions(permissionsNeeded.toArray(new String[0]), MUST_PERMISSIONS_REQUEST_CODE);
            return;
        }

        // 尝试跳转系统设置
        showGotoSettingDialog();
    }

    /**
     * 尝试进入主界面，OK 返回 true
     */
    private boolean tryGotoHomeActivity() {
        // The import step comes first because onXddImportFinished and the storage dialog re-enter
        // this method once the step is settled.
        if (!xddImportDone) {
            // 离线 DD 导入完成前不进主界面
            maybeStartXddImport();
            return false;
        }
        if (!enableBle()) {
            alertBleUnavailable();
            return false;
        }
        // Location services are only checked below Android 12. From Android 12 on, the list asks
        // for BLUETOOTH_SCAN and BLUETOOTH_CONNECT instead of ACCESS_FINE_LOCATION.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!isLocationEnabled()) {
                alertLocationDisable();
                return false;
            }
        }
        // If HhcApp is not initialized yet, this returns false without a dialog. The sticky
        // INITIALIZED event later calls this method again.
        if (HhcApp.initialized()) {
            gotoHomeScreen();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from settings screens or dialogs re-applies it too.
        LockTaskController.apply(this);
        // Registering here delivers a sticky InitEvent.State posted while the activity was in the
        // background. onPause unregisters to keep the two calls paired.
        EventBus.getDefault().register(this);
        if (checkIfAllGranted()) {
            // Setting the listener replays the importer's state at once. A finished import reaches
            // onXddImportFinished and a running one updates the progress text before
            // tryGotoHomeActivity runs.
            XddImporter.setListener(xddImportListener);
            tryGotoHomeActivity();
        } else {
            binding.textInitStage.setText(R.string.checking_permissions);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the static listener so the importer no longer holds this destroyed activity or
        // calls into it.
        XddImporter.setListener(null);
        super.onDestroy();
    }

    /**
     * 在权限到位后允许启动离线 DD 导入；没有存储访问权限时
     * 弹引导对话框去系统设置授权，用户拒绝就不再弹。
     */
    private void maybeStartXddImport() {
        // The checks go from cheapest to most involved: already settled, finished in this process,
        // running, storage access missing, and only then start a new import.
        if (xddImportDone)
            return;
        if (XddImporter.isFinished()) {
            onXddImportFinished(XddImporter.lastResult());
            return;
        }
        if (XddImporter.isRunning()) {
            // 别的地方已经启动，只接一下回调
            XddImporter.setListener(xddImportListener);
            showXddImportProgress(XddImporter.progress());
            return;
        }
        // Without access, the dialog's grant button opens settings. The next onResume then calls
        // this method again and re-checks access.
        if (!XddImporter.hasStorageAccess(this)) {
            boolean alreadyDenied = prefs.getBoolean(KEY_XDD_DENIED, false);
            if (alreadyDenied) {
                // 用户拒绝过，不再打扰，跳过导入
                xddImportDone = true;
                return;
            }
            showXddStorageDialog();
            return;
        }
        XddImporter.setListener(xddImportListener);
        // start does nothing if another caller already started or finished the import in this
        // process, so calling it here again is harmless.
        XddImporter.start(this);
        showXddImportProgress(0);
    }

    private void onXddImportFinished(XddImporter.Result result) {
        // Both the worker callback and the setListener replay can deliver the same result. This
        // guard keeps the warning dialog and tryGotoHomeActivity to one run.
        if (xddImportDone)
            return; // 拒绝 dialog 等路径可能已经收尾过
        xddImportDone = true;
        // The worker can finish after the activity is gone, and building a dialog on a finishing
        // activity would fail, so only the flag is recorded.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (binding != null) {
            binding.progressBar2.setVisibility(View.VISIBLE);
            binding.textInitStage.setText(R.string.loading);
        }
        // A skipped import (no source directory or no files) has attempted false and shows
        // nothing. Only an attempted, failed import shows the warning, and startup then goes on
        // anyway.
        if (result != null && result.needsAttention()) {
            // 导入失败，提示用户
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_title_warn)
                    .setMessage(getString(R.string.xdd_import_failed,
                            result.error == null ? "" : result.error))
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
        }
        tryGotoHomeActivity();
    }

    private void showXddImportProgress(int percent) {
        if (binding == null)
            return;
        binding.progressBar2.setVisibility(View.VISIBLE);
        binding.textInitStage.setText(getString(R.string.xdd_importing, percent));
    }

    private void showXddStorageDialog() {
        // Also refuses when the activity is finishing, because a dialog cannot be shown for it.
        if (storageDialogShowing || isFinishing())
            return;
        storageDialogShowing = true;
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.xdd_permission_title)
                .setMessage(R.string.xdd_permission_message)
                .setPositiveButton(R.string.xdd_permission_grant, (d, w) -> openAllFilesSettings())
                .setNegativeButton(R.string.xdd_permission_later, (d, w) -> {
                    // Saved so that later launches skip the prompt: maybeStartXddImport reads this
                    // key and settles the import step without asking.
                    prefs.edit().putBoolean(KEY_XDD_DENIED, true).apply();
                    xddImportDone = true;
                    tryGotoHomeActivity();
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(d -> storageDialogShowing = false);
        dialog.show();
    }

    private void openAllFilesSettings() {
        // Below Android 11, access is the READ_EXTERNAL_STORAGE runtime permission, which is
        // granted on the app details page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            gotoSysSetting();
            return;
        }
        // Tries the per-app all-files-access screen first, then the general all-files list, then
        // the app details page, moving on each time a launch throws.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception ignored) {
                gotoSysSetting();
            }
        }
    }

    /**
     * 跳转应用系统设置
     */
    public void gotoSysSetting() {
        String packageName = getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        // NEW_TASK opens the settings page as its own task, apart from this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Waits 100 ms on the main looper before routing. The flag stays set on every path that
     * finishes this activity, so repeated calls from onResume, the import callback and the init
     * event start one routing only.
     */
    public void gotoHomeScreen() {
        if (routing)
            return;
        routing = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (LoginSession.isLoggedIn()) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            } else {
                checkDeviceLogin();
            }
        }, 100);
    }

    /**
     * 装置登录 → 进主页 / 跳登录页 / 显示过期页 / 出错可重试。
     */
    private void checkDeviceLogin() {
        // Each outcome of the callback below either finishes this activity or clears routing so
        // the user can try again.
        binding.textInitStage.setText(R.string.login_checking_device);
        LoginApi.deviceLogin((code, msg, data) -> {
            if (code == 0) {
                // Code 0 saves the returned data as the session before opening HomeActivity, which
                // holds for code 2010 with a token as well.
                LoginSession.saveLogin(data);
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            } else if (code == 2009) {
                // 须重新登入
                startActivity(new Intent(this, LoginActivity.class));
                // Code 2009 opens LoginActivity. Codes 2011 and any code not listed do the same,
                // 2011 after a toast.
                finish();
            } else if (code == 2010) {
                // 已下发 token 则放行进主页，否则显示过期页
                if (data != null && !TextUtils.isEmpty(data.optString("token", ""))) {
                    LoginSession.saveLogin(data);
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                } else {
                    // Code 2010 without a non-empty token lands here. A missing data object or
                    // expiresAt field passes 0 to the expired page.
                    long exp = data == null ? 0 : data.optLong("expiresAt", 0);
                    TrialGate.showAssetExpired(this, exp, false);
                    // Only this branch and the retry button reset routing without finishing, so a
                    // later resume or event can run gotoHomeScreen again.
                    routing = false; // 用户返回后还能再试
                }
            } else if (code == 2011) {
                UiUtils.makeToast(this, R.string.device_personal_bound, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else if (code == -1) {
                // 出错：让用户重试或退出
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(OfflineLicense.isOfflineBuild(this) ? R.string.offline_first_login_needed
                                : R.string.login_network_error)
                        .setCancelable(false)
                        .setPositiveButton(R.string.device_retry, (d, w) -> {
                            // Code -1 shows this dialog. Routing is cleared before the retry,
                            // which calls checkDeviceLogin directly and skips the 100 ms delay and
                            // the routing check.
                            routing = false;
                            checkDeviceLogin();
                        })
                        .setNegativeButton(R.string.trial_exit, (d, w) -> finishAffinity())
                        .show();
            } else {
                // 其它：跳登录页
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(InitEvent.State state) {
        Log.i(TAG, "init stage: " + state);
        // Other states are only logged. Permissions are checked again because the event can arrive
        // while the permission dialogs are still open.
        if (state == InitEvent.State.INITIALIZED && checkIfAllGranted()) {
            tryGotoHomeActivity();
        }
        // Removes the sticky copy so the same state is not delivered again when onResume registers
        // next time.
        EventBus.getDefault().removeStickyEvent(state);
    }

    /**
     * Builds the list by SDK level: below Android 11 it holds READ_EXTERNAL_STORAGE,
     * ACCESS_FINE_LOCATION, BLUETOOTH and BLUETOOTH_ADMIN, four entries. Android 11 drops the
     * storage entry, three entries. Android 12 and later have only BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT.
     */
    private void setMustPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH);
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
    }

    private void showGotoSettingDialog() {
        String denied = "";
        // Only the first missing permission is named. If none is missing, the message gets an
        // empty string.
        for (String perm : permissionsNeeded) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                // 获取被拒绝的权限名
                denied = perm.substring("android.permission.".length());
                break;
            }
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_error)
                .setMessage(getString(R.string.dialog_msg_goto_setting, denied))
                .setPositiveButton(getString(R.string.btn_goto_setting),
                        (d, w) -> gotoSysSetting())
                .setNegativeButton(android.R.string.cancel,
                        (d, w) -> d.cancel())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showExitDialog(List<String> denied) {
        // Every entry in permissionsNeeded starts with "android.permission.", so cutting it off
        // turns "android.permission.BLUETOOTH_SCAN" into "BLUETOOTH_SCAN".
        denied = denied.stream()
                .map(perm -> perm.substring("android.permission.".length()))
                .collect(Collectors.toList());
        String msg = getString(R.string.dialog_exit_msg, String.join("\n", denied));
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_error)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> System.exit(0))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showPermissionPrompt() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_permission_prompt)
                .setMessage(R.string.dialog_msg_permission_prompt)
                .setPositiveButton(R.string.dialog_btn_i_know, (d, w) ->
                        requestPermissions(permissionsNeeded.toArray(new String[0]), MUST_PERMISSIONS_REQUEST_CODE))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void alertBleUnavailable() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_msg_ble_disable)
                .setPositiveButton(android.R.string.ok, (d, w) -> System.exit(0))
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns true only when every permission in the list is granted, and stops at the first one
     * that is not.
     */
    private boolean checkIfAllGranted() {
        for (String perm : permissionsNeeded) {
            int permissionCheck = checkSelfPermission(perm);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void alertLocationDisable() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_warn)
                .setMessage(R.string.dialog_msg_location_disable)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    d.cancel();
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * True if any permission still allows a rationale. If none does, checkPermission falls through
     * to the settings dialog.
     */
    private boolean checkIfHasChance() {
        for (String perm : permissionsNeeded) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
                return true;
        }
        return false;
    }

    private boolean isLocationEnabled() {
        try {
            // 判断定位是否打开
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Either provider is enough. A null manager or a failing provider lookup throws inside
            // the try and counts as disabled.
            return gps || network;
        } catch (Exception e) {
            Log.e(TAG, "isLocationEnabled failed: " + e);
            CrashHandler.record(Thread.currentThread(), e);
            return false;
        }
    }

    private boolean enableBle() {
        try {
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            // A device with no Bluetooth adapter counts as unavailable, and tryGotoHomeActivity
            // then shows the exit dialog.
            if (adapter == null)
                return false;
            if (!adapter.isEnabled()) {
                // enable() only requests the switch, which turns on later; a refused request
                // leads the caller to the exit dialog. On Android 12 and later, missing
                // BLUETOOTH_CONNECT throws SecurityException, which is treated as unavailable.
                return adapter.enable();
            }
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "enableBle SecurityException: " + e);
            CrashHandler.record(Thread.currentThread(), e);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode != MUST_PERMISSIONS_REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<>();
        // Pairs each result with its permission by index. An empty grantResults array leaves
        // denied empty, so the granted branch runs and lastGrant is stored as true.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Written on every result so that checkPermission skips the first-run prompt from now on
        // and knows whether this request was fully granted.
        prefs.edit().putBoolean(KEY_FIRST_REQUEST, false).apply();
        prefs.edit().putBoolean(KEY_LAST_GRANT, denied.isEmpty()).apply();

        if (denied.isEmpty()) {
            tryGotoHomeActivity();
        } else {
            showExitDialog(denied);
        }
    }
}
