/*
 * Runs the app's main screen: bottom-tab navigation, an embedded tools web page, login and licence
 * re-checks, a scan for Bluetooth links held by other apps, update badges, a feedback-reply bubble
 * and remote-assist sessions. onCreate builds the view and defers navigation wiring, update state
 * and the Bluetooth scan to a posted task; onResume re-registers with EventBus and re-runs the
 * feedback refresh and login check each time the screen returns. Tab changes flow through
 * onTabDestinationChanged, which keeps currentDestId and isHomeTab in sync for the menu, bubble
 * and web-page helpers. Remote-assist state lives in remoteAppId, set by server replies that
 * arrive as EventBus messages and cleared on disconnect.
 */
package com.quamevan.hhc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quamevan.hhc.admin.AdbController;
import com.quamevan.hhc.admin.LockTaskController;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.ActivityHomeBinding;
import com.quamevan.hhc.feedback.FeedbackApi;
import com.quamevan.hhc.feedback.FeedbackDetailActivity;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.Entitlement;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.OfflineLicense;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.utils.CrashHandler;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;
import com.quamevan.hhc.utils.WebViewUtils;
import com.quamevan.hhc.utils.WsUtils;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";
    /**
     * Minimum gap between two server-side licence re-checks; the timestamp is persisted, so the
     * gap holds across activity instances.
     */
    private static final long LICENSE_CHECK_INTERVAL_MS = 60_000;
    /**
     * Verdicts from classifyDevice; only DEVICE_NOT_MINE can ever raise the occupied-Bluetooth
     * alert, so UNKNOWN devices are effectively ignored.
     */
    private static final int DEVICE_MINE = 0, DEVICE_NOT_MINE = 1, DEVICE_UNKNOWN = 2;
    private static final String PREFS_FEEDBACK_BUBBLE = "feedback_bubble";
    private static final String KEY_FEEDBACK_BUBBLE_DISMISSED = "dismissed_reply";
    /**
     * Latch so the startup licence notice appears at most once per activity instance.
     */
    private boolean licenseNoticeShown;
    private boolean assetDialogShowing;
    private boolean installReadyDialogShowing;
    /**
     * The *Checking flags below each guard one kind of login request so a second onResume cannot
     * start a duplicate call before the first callback clears it.
     */
    private boolean licenseChecking;
    private boolean deviceChecking;
    private boolean guestChecking;
    private boolean profileChecking;
    /**
     * Latch shared by the synchronous GATT scan and the asynchronous proxy callbacks, so however
     * many profiles hit, the alert appears once per instance.
     */
    private boolean bleOccupiedAlertShown;
    private ActivityHomeBinding binding;
    private AlertDialog progressDialog;
    /**
     * Feedback id shown in the bubble; zero or below means no bubble, and the open, dismiss and
     * visibility methods all test this first.
     */
    private long feedbackBubbleId;
    /**
     * Key of the reply being shown, in the form feedbackId:replyId; it is what gets stored when
     * the user dismisses the bubble.
     */
    private String feedbackBubbleReplyKey = "";
    private String feedbackBubbleText = "";
    /**
     * Guards refreshFeedbackBubble against overlapping list requests from quick resume cycles.
     */
    private boolean feedbackBubbleLoading;

    // 底栏 Tab 的目的地 id（对应 nav_graph / menu 中的 navigation_*）
    private int currentDestId = R.id.navigation_home;
    /**
     * Derived from the destination id on every tab change; the bubble and the remote-connect menu
     * items are shown only while this is true.
     */
    private boolean isHomeTab = true;
    /**
     * Application id of the current remote-assist peer; empty means no session, and the
     * connect/disconnect menu items switch on this.
     */
    private String remoteAppId = "";
    /**
     * Main-looper handler, used for the remote-connect timeout so its callback can touch dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ===== 「工具」Tab 内嵌网页 =====
    private WebView toolsWebView;
    private ProgressBar toolsProgress;
    /**
     * Set when a load is first issued, not when it succeeds; together with the language and
     * timestamp it decides between skipping, refreshing and a full reload.
     */
    private boolean toolsLoaded;
    private String toolsLoadedLang;
    private long toolsLoadedAtMs;
    /** 超过 24 小时刷新网页 */
    private static final long TOOLS_REFRESH_INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final String TOOLS_URL = "https://app-portal.example/tools/";
    /**
     * Read from MySettings each time the options menu is built, and appended to the page address
     * as a layout parameter when true.
     */
    private boolean toolsGridLayout;

    /**
     * Menu item fields stay null until onCreateOptionsMenu runs, which is why every helper that
     * touches them checks for null first.
     */
    MenuItem action_disconnect;
    MenuItem action_remote_menu;
    private MenuItem action_web_back, action_web_forward;
    private MenuItem action_tools_layout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before setupFeedbackBubble and setupToolsWebTab, which both read
        // views from it.
        binding = ActivityHomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupFeedbackBubble();

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.title_home);
        }

        setupToolsWebTab();

        // 导航绑定放到 UI 线程消息队列末尾执行
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Runs inside the posted task, after onCreate has returned; any failure in this
                // block is logged and recorded rather than crashing the screen.
                NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
                NavigationUI.setupWithNavController(binding.navView, navController);

                // 监听目的地变化：更新标题、工具网页、反馈气泡与菜单项
                navController.addOnDestinationChangedListener((controller, destination, args) ->
                        onTabDestinationChanged(destination.getId()));

                // Checked in order ready, new version, downloading, so a finished download shows
                // the install prompt instead of starting another download; each state also sets
                // the settings-tab badge.
                if (VersionManager.isReady()) {
                    // 已下载好 → 角标 + 弹"立即安装"提醒
                    setBadge(R.id.navigation_setting);
                    showInstallReadyDialog();
                } else if (VersionManager.hasNewVersion()) {
                    setBadge(R.id.navigation_setting);
                    VersionManager.startDownload();             //有新版本，就要自动在后台下载更新
                } else if (VersionManager.isDownloading()) {
                    setBadge(R.id.navigation_setting);
                }

                // 隐藏 OTA 菜单
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Written on every creation of this screen, so the OTA menu preference is always
                // reset to hidden here.
                editor.putBoolean("pref_show_ota_menu", false);
                editor.apply();

                // Initialised before any remote-assist action, since requestAssistant and
                // startAssist read the invite code and send messages through WsUtils.
                WsUtils.init();

                // 检测是否有其它App 占用了BT
                checkOtherConnectedDevices(HhcApp.getInstance());
            } catch (Throwable ex) {
                Log.e(TAG, "onCreate post failed", ex);
                CrashHandler.record(Thread.currentThread(), ex);
            }
        });
    }

    // === 授权校验 ===
    private void verifyLoginState() {
        // Checks the local offline licence first; only without one does it fall back to a profile
        // call with the session token. Profile results branch as: 0 refreshes the profile and
        // shows notices, 2001 tries a fresh guest or device login depending on the session type,
        // and -1 keeps the user in and still shows the notice.
        boolean hasLicense = OfflineLicense.isValid(this);
        String token = LoginSession.getToken();
        V6Log.i(TAG, "verifyLoginState: license=" + hasLicense + " token=" + (TextUtils.isEmpty(token) ? "none" : "present"));
        if (hasLicense) {
            maybeCheckLicenseRevoked();     // 授权有效：仅在线时每分钟向服务端复核一次（被吊销即踢回）
            return;
        }
        // No token means there is nothing to verify, and an in-flight profile call makes this a
        // no-op until its callback clears the flag.
        if (TextUtils.isEmpty(token) || profileChecking) return;
        profileChecking = true;
        LoginApi.profile(token, (code, msg, data) -> {
            profileChecking = false;
            if (code == 0) {
                LoginSession.updateProfile(data);       // 服务端为权威：刷新活跃授权
                Entitlement.BlockReason r = Entitlement.blockReason(this);
                // Shown only when access is unrestricted or lite-scoped; other block reasons are
                // covered by maybeShowLicenseNotice right after.
                if (r == Entitlement.BlockReason.NONE || r == Entitlement.BlockReason.LITE_SCOPE) {
                    TrialGate.showGrantEndedNotice(this);
                }
                maybeShowLicenseNotice();
            } else if (code == 2001) {
                if (LoginSession.isGuest()) reGuestLogin();
                else tryDeviceLogin();
            } else if (code == -1) {
                // 网络失败：不踢出
                maybeShowLicenseNotice();
            }
        });
    }

    /**
     * Throttled re-check of a valid licence. Enterprise licences are re-checked via device login
     * and are dropped on codes 2009 or 2010; personal licences are re-checked via the profile call
     * and dropped on 2001. Dropping deletes the offline licence and clears the session before
     * showing the matching dialog.
     */
    private void maybeCheckLicenseRevoked() {
        if (licenseChecking || !HttpUtils.isInternetAvailable()) return;
        boolean enterprise = OfflineLicense.isEnterpriseLicense(this);
        String token = LoginSession.getToken();
        if (!enterprise && TextUtils.isEmpty(token)) return;    // 个人版无会话则无法校验
        long now = System.currentTimeMillis();
        SharedPreferences sp = getSharedPreferences("license_check", Context.MODE_PRIVATE);
        // Example: last check stored at 100000 ms, now 130000 ms, gap 30000 < 60000, so it
        // returns; at 161000 ms the gap is 61000 and the check runs.
        if (now - sp.getLong("last_check_ms", 0) < LICENSE_CHECK_INTERVAL_MS) return;
        // The timestamp is saved before the request, so a failed or unanswered call still counts
        // and the next attempt waits a full interval.
        sp.edit().putLong("last_check_ms", now).apply();
        licenseChecking = true;
        if (enterprise) {
            LoginApi.deviceLogin((code, msg, data) -> {
                licenseChecking = false;
                // The callback may arrive after the screen closed; showing a dialog on a finishing
                // activity is avoided here.
                if (isFinishing() || isDestroyed()) return;
                V6Log.i(TAG, "enterprise license check: code=" + code);
                if (code == 2009 || code == 2010) {
                    OfflineLicense.delete(this);
                    LoginSession.clear();
                    showLicenseRevoked();
                }
            });
        } else {
            LoginApi.profile(token, (code, msg, data) -> {
                licenseChecking = false;
                if (isFinishing() || isDestroyed()) return;
                V6Log.i(TAG, "personal license check: code=" + code);
                if (code == 0) {
                    LoginSession.updateProfile(data);
                } else if (code == 2001) {
                    // 会话失效：清授权与会话，回登录页
                    OfflineLicense.delete(this);
                    LoginSession.clear();
                    showLoginExpired();
                }
            });
        }
    }

    /** 个人版登录被回收：会话已不可用，须重新登录 */
    private void showLoginExpired() {
        // Not cancellable, so the only way out is OK, which replaces the whole task with the login
        // screen.
        if (isFinishing() || isDestroyed()) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.login_session_expired_title)
                .setMessage(R.string.login_session_expired_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> startLoginScreen())
                .show();
    }

    /** 企业版授权回收：跳企业注册页，重新走完授权流程。 */
    private void showLicenseRevoked() {
        if (isFinishing() || isDestroyed()) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.license_revoked_title)
                .setMessage(R.string.license_revoked_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Clearing the task stops the user from pressing back into this screen once
                    // the licence is gone.
                    Intent it = new Intent(this, EnterpriseRegisterActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                    finish();
                })
                .show();
    }

    /** 会话失效（非来宾）→ 尝试 device-login 重新获取登录信息。 */
    private void tryDeviceLogin() {
        // Called when a non-guest session fails the profile check. Code 0 saves the new login;
        // 2009, 2011 and any other failure clear the session and go to login; 2010 saves the login
        // if it carries a token and otherwise shows the asset-expired notice.
        if (deviceChecking) return;
        deviceChecking = true;
        LoginApi.deviceLogin((code, msg, data) -> {
            deviceChecking = false;
            if (code == 0) {
                LoginSession.saveLogin(data);
                maybeShowLicenseNotice();
            } else if (code == 2009) {
                LoginSession.clear();
                startLoginScreen();
            } else if (code == 2010) {
                // 带 token 则保存登录，否则提示资产到期
                if (data != null && !TextUtils.isEmpty(data.optString("token", ""))) {
                    LoginSession.saveLogin(data);
                } else {
                    // A missing payload passes 0 as the expiry time to the notice.
                    showAssetBlocked(data != null ? data.optLong("expiresAt", 0) : 0);
                }
            } else if (code == 2011) {
                // 设备已绑定其他账号
                LoginSession.clear();
                UiUtils.makeToast(this, R.string.device_personal_bound, 1).show();
                startLoginScreen();
            } else {
                // 网络或其他异常：退回登录页重试
                LoginSession.clear();
                if (code == -1) UiUtils.makeToast(this, R.string.login_network_error, 1).show();
                startLoginScreen();
            }
        });
    }

    /** 来宾态：token 已失效 → 重新换一个 guest token。 */
    private void reGuestLogin() {
        // Guest variant of the re-login: success saves the data and re-marks the session as guest,
        // 2011 clears it and returns to login, and any other code leaves the current state
        // untouched.
        if (guestChecking) return;
        guestChecking = true;
        LoginApi.guestLogin((code, msg, data) -> {
            guestChecking = false;
            if (isFinishing() || isDestroyed()) return;
            if (code == 0) {
                LoginSession.saveLogin(data);
                LoginSession.markGuest();
                maybeShowLicenseNotice();
            } else if (code == 2011) {
                // 已绑定其他使用者：本机来宾态失效，回登录页
                LoginSession.clear();
                UiUtils.makeToast(this, R.string.login_guest_bound, 1).show();
                startLoginScreen();
            }
            // 其他异常：不处理
        });
    }

    /**
     * Shared exit to the login screen; NEW_TASK with CLEAR_TASK removes this activity and anything
     * under it from the back stack.
     */
    private void startLoginScreen() {
        Intent it = new Intent(this, LoginActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
        finish();
    }

    /**
     * 启动时的授权提醒：功能受限时告知原因与到期时间，每个界面实例仅弹一次。
     */
    private void maybeShowLicenseNotice() {
        // NONE, TRIAL_NOT_STARTED and LITE_SCOPE never show this notice; the latch is set only
        // once a notice is actually shown, so a later call with a blocking reason can still show
        // it.
        if (licenseNoticeShown || isFinishing() || isDestroyed()) return;
        Entitlement.BlockReason r = Entitlement.blockReason(this);
        if (r == Entitlement.BlockReason.NONE || r == Entitlement.BlockReason.TRIAL_NOT_STARTED
                || r == Entitlement.BlockReason.LITE_SCOPE) return;
        licenseNoticeShown = true;
        long expiresAt = Entitlement.blockExpiresAt(this);
        V6Log.i(TAG, "show license notice: reason=" + r + " expiresAt=" + expiresAt);
        TrialGate.showStartupLicenseNotice(this, r, expiresAt);
    }

    /**
     * The flag is never reset in the shown code, so the asset-expired notice appears at most once
     * per instance.
     */
    private void showAssetBlocked(long expiresAt) {
        if (assetDialogShowing || isFinishing()) return;
        assetDialogShowing = true;
        TrialGate.showAssetExpired(this, expiresAt, false);
    }

    /** 判定当前已连接的蓝牙设备是不是自己 */
    private int classifyDevice(BluetoothDevice d) {
        // Address match against the app's own BLE adapter wins first; failing that, the device
        // name decides. A null or empty name gives UNKNOWN, which never triggers the alert.
        if (d == null) return DEVICE_UNKNOWN;
        try {
            BleHartAdapter mine = BleHartAdapter.getDefault();
            String addr = d.getAddress();
            if (mine != null && mine.mAddress != null && addr != null
                    && mine.mAddress.equalsIgnoreCase(addr)) return DEVICE_MINE;
        } catch (Throwable ignored) {}
        String name;
        try { name = d.getName(); } catch (Exception e) { name = null; }
        if (name == null || name.isEmpty()) return DEVICE_UNKNOWN;
        // Root locale keeps lower-casing stable regardless of device language. Example: a name of
        // "Hart-01" becomes "hart-01", matches the first prefix and returns MINE.
        String lower = name.toLowerCase(Locale.ROOT);
        // HART-* 与 VNFR-* 前缀及 OEM 前缀的设备视为本 APP 自有设备
        if (lower.startsWith("hart-") || lower.startsWith("vnfr-")) return DEVICE_MINE;
        String oem = oemPrefix();
        // An empty OEM prefix is skipped, since every name starts with the empty string and would
        // otherwise count as MINE.
        if (!oem.isEmpty() && lower.startsWith(oem.toLowerCase(Locale.ROOT))) return DEVICE_MINE;
        return DEVICE_NOT_MINE;
    }

    /** OEM 设备名前缀（应用配置 prefix）；无配置为空串 */
    private String oemPrefix() {
        // Any failure reading the app config is treated like a missing prefix.
        try {
            JSONObject cfg = HhcApp.getAppCfg();
            return cfg != null ? cfg.optString("prefix", "") : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** 判定日志用：尽可能多的设备描述信息 */
    private String deviceDetail(BluetoothDevice d) {
        // Each getter is wrapped on its own so one failure leaves the others' values in the log;
        // unread ints stay -1, which prints as majorClass=0xffffffff.
        String name = null, addr = null;
        int devType = -1, bond = -1, major = -1;
        try { name = d.getName(); } catch (Exception e) {}
        try { addr = d.getAddress(); } catch (Exception e) {}
        try { devType = d.getType(); } catch (Exception e) {}
        try { bond = d.getBondState(); } catch (Exception e) {}
        try { BluetoothClass bc = d.getBluetoothClass(); if (bc != null) major = bc.getMajorDeviceClass(); } catch (Exception e) {}
        return "name=" + (name == null ? "<null>" : name)
                + " addr=" + addr + " devType=" + devType + " bond=" + bond
                + " majorClass=0x" + Integer.toHexString(major);
    }

    /**
     * Readable names for the log only; unknown profile ids print as their number.
     */
    private static String profileName(int p) {
        switch (p) {
            case BluetoothProfile.GATT: return "GATT";
            case BluetoothProfile.GATT_SERVER: return "GATT_SERVER";
            case BluetoothProfile.A2DP: return "A2DP";
            case BluetoothProfile.HEADSET: return "HEADSET";
            case 22: return "LE_AUDIO"; // BluetoothProfile.LE_AUDIO (API 33)
            default: return String.valueOf(p);
        }
    }

    private static String verdictName(int v) {
        return v == DEVICE_MINE ? "MINE" : v == DEVICE_NOT_MINE ? "OTHER" : "UNKNOWN(ignored)";
    }

    /**
     * Called once from onCreate's posted task with the application context. Classic audio profiles
     * and LE audio only start proxy lookups here, since checkProfile returns false for them, so in
     * practice all of them are queried and then the GATT profiles are scanned synchronously with
     * the narrow class filter. Hits from either path end in showBluetoothOccupiedAlert.
     */
    public void checkOtherConnectedDevices(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return;

        // One-element array so the flag reads like a mutable local; true here means another app's
        // device was found, despite the name.
        final boolean[] mine = {false}; // 是否检测到其他设备占用
        int perm = -1, bonded = -1; boolean enabled = false;
        // Permission, bonded count and enabled state are gathered only for the BEGIN log line;
        // each is guarded so a missing permission does not stop the scan.
        try { perm = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT); } catch (Throwable ignored) {}
        try { bonded = bluetoothAdapter.getBondedDevices().size(); } catch (Throwable ignored) {}
        try { enabled = bluetoothAdapter.isEnabled(); } catch (Throwable ignored) {}
        try {
        V6Log.i(TAG, "ble-check: BEGIN android=" + Build.VERSION.RELEASE
                + " sdk=" + Build.VERSION.SDK_INT + " brand=" + Build.BRAND
                + " model=" + Build.MODEL + " enabled=" + enabled
                + " permConnect=" + (perm == PackageManager.PERMISSION_GRANTED ? "granted" : String.valueOf(perm))
                + " bonded=" + bonded);

        // 依次检查：经典 A2DP/HEADSET → LE_AUDIO（API 33+）→ GATT/GATT_SERVER；命中即停止
        int[] classic = {BluetoothProfile.A2DP, BluetoothProfile.HEADSET};
        // The order is A2DP, HEADSET, then LE_AUDIO, then the GATT profiles. The audio profiles
        // report later through profile proxies; among the rest the first hit stops the scan.
        for (int p : classic) if (!mine[0]) mine[0] = checkProfile(bluetoothManager, p, false);
        // The LE audio profile id is only queried from API 33 onward.
        if (!mine[0] && Build.VERSION.SDK_INT >= 33)
            mine[0] = checkProfile(bluetoothManager, 22, false);
        if (!mine[0]) {
            int[] gattProfiles = {BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER};
            // GATT 类只计入高影响大类的设备
            for (int p : gattProfiles) if (!mine[0]) mine[0] = checkProfile(bluetoothManager, p, true);
        }

        // Reflects only the GATT results; audio-profile hits raise the alert later from their
        // proxy callbacks.
        if (mine[0]) {
            showBluetoothOccupiedAlert();
        } else {
            V6Log.i(TAG, "ble-check: all clear");
        }
        } catch (Exception e) {
            V6Log.w(TAG, "ble-check failed", e);
        }
    }

    /**
     * 检测指定 profile 上是否有非本 App 设备占用，并输出该 profile 下每个设备的判定过程。
     * @param narrow true = 只计入高影响大类设备；false = 任意他方已连接设备一律计入。
     * @return 在该 profile 上发现非本 App 且计入的设备→true；非 GATT 类 profile 经代理异步检测，恒返回 false
     */
    private boolean checkProfile(BluetoothManager bm, int profile, boolean narrow) {
        // Only the two GATT profiles can be listed synchronously through BluetoothManager; every
        // other profile is delegated to a proxy lookup.
        if (profile != BluetoothProfile.GATT && profile != BluetoothProfile.GATT_SERVER) {
            checkProxyProfile(bm, profile, narrow);
            return false;
        }
        List<BluetoothDevice> devs;
        try {
            devs = bm.getConnectedDevices(profile);
        } catch (Exception e) {
            V6Log.w(TAG, "ble-check: getConnectedDevices(" + profileName(profile) + ") failed: " + e);
            return false;
        }
        V6Log.i(TAG, "ble-check: " + profileName(profile) + " size=" + devs.size());
        for (BluetoothDevice d : devs) {
            int state;
            // If the state cannot be read the device is assumed connected, so it is still judged
            // by name and class.
            try { state = bm.getConnectionState(d, profile); } catch (Exception e) { state = BluetoothProfile.STATE_CONNECTED; }
            // The first hit returns at once, and the remaining devices are not logged.
            if (occupies(d, profile, narrow, state)) {
                return true;
            }
        }
        return false;
    }

    /** Logs one device's verdict on a profile, and tells whether it counts as occupying it. */
    private boolean occupies(BluetoothDevice d, int profile, boolean narrow, int state) {
        // Combines the name/address verdict with the class filter. Example: narrow scan, a phone
        // (major class PHONE) named "Other-Phone" that is connected gives NOT_MINE, eligible and
        // state CONNECTED, so it counts.
        int v = classifyDevice(d);
        int major = majorClassOf(d);
        boolean eligible = !narrow || isHighImpactClass(major); // 仅 narrow 档按高影响大类过滤；其它档一律计入
        V6Log.i(TAG, "ble-check: profile=" + profileName(profile) + " " + deviceDetail(d)
                + " state=" + state + " verdict=" + verdictName(v) + " relevant=" + eligible);
        // Three conditions must all hold to raise the alert: fully connected, not ours, and
        // eligible for this profile.
        return state == BluetoothProfile.STATE_CONNECTED && v == DEVICE_NOT_MINE && eligible;
    }

    /**
     * Returns -1 when the class is missing or unreadable; -1 never matches a high-impact class, so
     * such devices are dropped from narrow scans.
     */
    private static int majorClassOf(BluetoothDevice d) {
        int major = -1;
        try { BluetoothClass bc = d.getBluetoothClass(); if (bc != null) major = bc.getMajorDeviceClass(); } catch (Exception ignored) {}
        return major;
    }

    /**
     * Asynchronous counterpart of checkProfile for profiles that need a proxy. The result arrives
     * in onServiceConnected, which lists devices, closes the proxy and raises the alert if any
     * device counts.
     */
    private void checkProxyProfile(BluetoothManager bm, int profile, boolean narrow) {
        BluetoothAdapter ba = bm.getAdapter();
        if (ba == null) return;
        try {
            ba.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int p, BluetoothProfile proxy) {
                    boolean hit = false;
                    try {
                        List<BluetoothDevice> devs = proxy.getConnectedDevices();
                        V6Log.i(TAG, "ble-check: " + profileName(p) + " size=" + devs.size());
                        // A proxy lists connected devices only.
                        for (BluetoothDevice d : devs) {
                            if (occupies(d, p, narrow, BluetoothProfile.STATE_CONNECTED)) { hit = true; break; }
                        }
                    } catch (Exception e) {
                        V6Log.w(TAG, "ble-check: proxy " + profileName(p) + " failed: " + e);
                    }
                    // The proxy is closed whether or not listing succeeded, so each lookup
                    // releases its connection.
                    try { ba.closeProfileProxy(p, proxy); } catch (Exception ignored) {}
                    // The callback can outlive the screen; the alert is skipped once the activity
                    // is finishing or destroyed.
                    if (hit && !isFinishing() && !isDestroyed()) showBluetoothOccupiedAlert();
                }

                @Override
                public void onServiceDisconnected(int p) {}
            }, profile);
        } catch (Exception e) {
            V6Log.w(TAG, "ble-check: getProfileProxy(" + profileName(profile) + ") failed: " + e);
        }
    }

    /**
     * The latch is set before showing, so concurrent hits from several profiles produce a single
     * alert.
     */
    private void showBluetoothOccupiedAlert() {
        if (bleOccupiedAlertShown) return;
        bleOccupiedAlertShown = true;
        V6Log.i(TAG, "ble-check: ALERT SHOWN (thread=" + Thread.currentThread().getName() + ")");
        UiUtils.Alert(R.string.dialog_title_important, R.string.alert_ble_occupied);
    }

    /** 高影响大类：AUDIO_VIDEO 1024、PHONE 512、WEARABLE 1792。 */
    private static boolean isHighImpactClass(int major) {
        return major == BluetoothClass.Device.Major.AUDIO_VIDEO
                || major == BluetoothClass.Device.Major.PHONE
                || major == BluetoothClass.Device.Major.WEARABLE;
    }

    /**
     * Because the EventBus subscriptions are sticky, registering on every resume redelivers the
     * last posted update state and remote-assist message.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFeedbackBubble();
        LockTaskController.apply(this);
        // adb 开关与开发者模式保持一致
        boolean wanted = MySettings.isDeveloperMode();
        // Only writes when the current ADB state differs from developer mode, avoiding a needless
        // settings change on each resume.
        if (AdbController.isEnabled(this) != wanted) AdbController.setEnabled(this, wanted);
        EventBus.getDefault().register(this);
        updateRemoteMenuItems();
        // Runs on every resume; the per-kind flags and the persisted interval keep repeated
        // resumes from piling up requests.
        verifyLoginState();     // 校验登录状态，失效则重登
        // 处于「工具」Tab 时加载网页，或按 24h 门槛刷新
        if (currentDestId == R.id.navigation_tools) loadToolsIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume, so events are only handled while the screen is in
        // the foreground.
        EventBus.getDefault().unregister(this);
    }

    private void setupFeedbackBubble() {
        binding.feedbackReplyBubble.setOnClickListener(v -> openFeedbackBubble());
        binding.feedbackReplyBubbleClose.setOnClickListener(v -> dismissFeedbackBubble());
    }

    /**
     * Fetches the first page of feedback (20 items) and picks the unread item with the newest
     * event, using the last reply's id when positive and the item's updatedAt otherwise. Example:
     * item 12 with unread 1 and last reply id 50, item 15 with unread 2 and no reply but updatedAt
     * 40; 50 > 40, so item 12 wins with key "12:50".
     */
    private void refreshFeedbackBubble() {
        if (feedbackBubbleLoading) return;
        feedbackBubbleLoading = true;
        FeedbackApi.list(1, 20, (code, msg, data) -> {
            feedbackBubbleLoading = false;
            // Any non-zero code leaves the current bubble as it was; only a successful response
            // can show or clear it.
            if (isFinishing() || isDestroyed() || code != 0) return;

            JSONArray items = data.optJSONArray("items");
            JSONObject latest = null;
            long latestEventAt = Long.MIN_VALUE;
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Items without unread replies are skipped, so an all-read list ends with the
                    // bubble cleared.
                    if (item == null || item.optInt("unread", 0) <= 0) continue;
                    JSONObject lastReply = item.optJSONObject("lastReply");
                    long eventAt = lastReply != null && lastReply.optLong("id", 0) > 0
                            ? lastReply.optLong("id", 0)
                            : item.optLong("updatedAt", 0);
                    if (eventAt > latestEventAt) {
                        latest = item;
                        latestEventAt = eventAt;
                    }
                }
            }
            if (latest == null) {
                clearFeedbackBubble();
                return;
            }

            long id = latest.optLong("id", 0);
            if (id <= 0) {
                clearFeedbackBubble();
                return;
            }
            JSONObject lastReply = latest.optJSONObject("lastReply");
            long replyId = lastReply == null ? 0 : lastReply.optLong("id", 0);
            long replyAt = lastReply == null ? 0 : lastReply.optLong("createdAt", 0);
            // When there is no reply id the key falls back to updatedAt, and to the reply's
            // createdAt only if updatedAt is absent; e.g. id 12 with no reply and updatedAt 40
            // gives "12:40".
            String replyKey = id + ":" + (replyId > 0 ? replyId : latest.optLong("updatedAt", replyAt));
            String content = lastReply == null ? "" : lastReply.optString("content", "").trim();
            // A key equal to the last dismissed one hides the bubble; a newer reply produces a
            // different key and shows again.
            if (replyKey.equals(getSharedPreferences(PREFS_FEEDBACK_BUBBLE, Context.MODE_PRIVATE)
                    .getString(KEY_FEEDBACK_BUBBLE_DISMISSED, ""))) {
                clearFeedbackBubble();
                return;
            }

            feedbackBubbleId = id;
            feedbackBubbleReplyKey = replyKey;
            // An empty reply text falls back to a generic message so the visibility check still
            // passes.
            feedbackBubbleText = content.isEmpty()
                    ? getString(R.string.feedback_bubble_generic)
                    : getString(R.string.feedback_bubble_text, content);
            updateFeedbackBubbleVisibility();
        });
    }

    /**
     * Shows the bubble only on the home tab with a positive id and non-empty text; called after
     * each refresh and on every tab change.
     */
    private void updateFeedbackBubbleVisibility() {
        boolean show = isHomeTab && feedbackBubbleId > 0 && !TextUtils.isEmpty(feedbackBubbleText);
        if (show) binding.feedbackReplyBubbleText.setText(feedbackBubbleText);
        binding.feedbackReplyBubble.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the state to the "no bubble" values that the open, dismiss and visibility methods
     * test for.
     */
    private void clearFeedbackBubble() {
        feedbackBubbleId = 0;
        feedbackBubbleReplyKey = "";
        feedbackBubbleText = "";
        binding.feedbackReplyBubble.setVisibility(View.GONE);
    }

    /**
     * Persists only the single latest dismissed key, so dismissing a new reply replaces the
     * previous record.
     */
    private void dismissFeedbackBubble() {
        if (feedbackBubbleId <= 0 || TextUtils.isEmpty(feedbackBubbleReplyKey)) return;
        getSharedPreferences(PREFS_FEEDBACK_BUBBLE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FEEDBACK_BUBBLE_DISMISSED, feedbackBubbleReplyKey)
                .apply();
        clearFeedbackBubble();
    }

    /**
     * Only hides the view; the bubble state stays set until the next refresh decides again.
     */
    private void openFeedbackBubble() {
        if (feedbackBubbleId <= 0) return;
        Intent intent = new Intent(this, FeedbackDetailActivity.class);
        intent.putExtra("feedback_id", feedbackBubbleId);
        startActivity(intent);
        binding.feedbackReplyBubble.setVisibility(View.GONE);
    }

    /**
     * getOrCreateBadge reuses an existing badge, so repeated calls from onCreate and the update
     * events do not stack badges.
     */
    private void setBadge(int destinationId) {
        BadgeDrawable badge = binding.navView.getOrCreateBadge(destinationId);
        badge.setVisible(true);
        // 显式设置红色背景
        badge.setBackgroundColor(getColor(R.color.error));
        badge.setBadgeTextColor(Color.WHITE);
    }

    private void removeBadge(int destinationId) {
        binding.navView.removeBadge(destinationId);
    }

    /**  远程连接菜单项：仅主界面 Tab 显示；未连接远程显示「连接」触发项，已连接则显示「断开」触发项 */
    private void updateRemoteMenuItems() {
        // Both items are needed before anything can be shown; before the menu exists this returns
        // and onCreateOptionsMenu calls it again later.
        if (action_remote_menu == null || action_disconnect == null) return;
        action_remote_menu.setVisible(isHomeTab && remoteAppId.isEmpty());
        action_disconnect.setVisible(isHomeTab && !remoteAppId.isEmpty());
    }

    /**
     * 初始化「工具」Tab 的 WebView。
     * */
    private void setupToolsWebTab() {
        // JavaScript and DOM storage are on while file and content access are off; with no cache
        // and no saved state, each load fetches the page from the network.
        toolsWebView = binding.toolsWebView;
        toolsProgress = binding.toolsProgress;
        WebSettings s = toolsWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // 不使用缓存，始终从网络加载
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 不保存 WebView 状态
        toolsWebView.setSaveEnabled(false);
        // The client drives the progress bar and refreshes the back/forward items on finish and on
        // each history change.
        toolsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                toolsProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                toolsProgress.setVisibility(View.GONE);
                WebViewUtils.disableFocusRing(view);
                updateWebNavButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors only hide the progress bar; toolsLoaded stays true, so leaving and
                // returning to the tab does not retry within 24 hours.
                toolsProgress.setVisibility(View.GONE);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                updateWebNavButtons();
            }
        });
    }

    /** Tab 目的地切换：维护标志、工具网页可见性与远程连接菜单项 */
    private void onTabDestinationChanged(int destId) {
        // Must run before the visibility and menu helpers below, which read currentDestId and
        // isHomeTab.
        currentDestId = destId;
        isHomeTab = destId == R.id.navigation_home;
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(tabTitleRes(destId));
        }

        boolean isTools = destId == R.id.navigation_tools;
        // The web view is hidden rather than released when leaving the tools tab, keeping its page
        // and history for the next visit.
        if (toolsWebView != null) toolsWebView.setVisibility(isTools ? View.VISIBLE : View.GONE);
        if (toolsProgress != null && !isTools) toolsProgress.setVisibility(View.GONE);
        if (isTools) loadToolsIfNeeded();
        updateFeedbackBubbleVisibility();

        updateRemoteMenuItems();
        updateWebNavButtons();
    }

    /**
     * Any destination other than settings or tools falls back to the home title.
     */
    private static int tabTitleRes(int destId) {
        if (destId == R.id.navigation_setting) return R.string.title_setting;
        if (destId == R.id.navigation_tools) return R.string.title_tools;
        return R.string.title_home;
    }

    /** 首次进入「工具」Tab 时加载工具网页；切换语言后重新加载当前语言版本。 */
    private void loadToolsIfNeeded() {
        // Decides between three outcomes: a full load when nothing was loaded or the language
        // changed, a refresh when the same language page is over 24 hours old, or nothing.
        // Example: loaded at time T in ENGLISH; a visit at T+25h with ENGLISH refreshes, while a
        // visit at T+1h after switching language does a full load.
        if (toolsWebView == null) return;
        String lang = MySettings.getMenuLanguage();
        if (toolsLoaded && TextUtils.equals(lang, toolsLoadedLang)) {
            // 已加载过：超过 24 小时则刷新网页
            if (System.currentTimeMillis() - toolsLoadedAtMs > TOOLS_REFRESH_INTERVAL_MS) refreshTools();
            return;
        }
        toolsLoaded = true;
        toolsLoadedLang = lang;
        toolsLoadedAtMs = System.currentTimeMillis();
        String url = toolsUrl();
        V6Log.i(TAG, "load tools: " + url);
        toolsWebView.loadUrl(url);
    }

    /**
     * 刷新工具网页(超过 24 小时后调用): 重置加载时间，清掉 WebView 缓存并重载网页。
     */
    private void refreshTools() {
        if (toolsWebView == null) return;
        // Resetting the timestamp first restarts the 24-hour window from this refresh.
        toolsLoadedAtMs = System.currentTimeMillis();
        toolsWebView.clearCache(true);
        String url = toolsUrl();
        V6Log.i(TAG, "refresh tools (>24h): " + url);
        toolsWebView.loadUrl(url);
    }

    /**
     * Builds the page address from the base, the URL-encoded device id, and lang=en only for
     * ENGLISH plus layout=grid only in grid mode; other languages and list layout add no
     * parameter.
     */
    private String toolsUrl() {
        // 带上 deviceId；lang/layout 只在非默认时带上
        StringBuilder u = new StringBuilder(TOOLS_URL)
                .append("?deviceId=").append(Uri.encode(DeviceId.get()));
        if ("ENGLISH".equals(MySettings.getMenuLanguage())) u.append("&lang=en");
        if (toolsGridLayout) u.append("&layout=grid");
        return u.toString();
    }

    /** 仅「工具」Tab 时主工具栏显示网页前进/后退与布局按钮，网页无对应历史时置灰按钮。 */
    private void updateWebNavButtons() {
        // The back and forward items are hidden off the tools tab; on it they are enabled only
        // when the web view has history in that direction.
        if (action_web_back == null || action_web_forward == null) return;
        boolean isTools = currentDestId == R.id.navigation_tools;
        action_web_back.setVisible(isTools);
        action_web_forward.setVisible(isTools);
        if (action_tools_layout != null) action_tools_layout.setVisible(isTools);
        if (isTools) {
            action_web_back.setEnabled(toolsWebView != null && toolsWebView.canGoBack());
            action_web_forward.setEnabled(toolsWebView != null && toolsWebView.canGoForward());
        }
    }

    /** 一键切换工具网页布局(列表<->网格), 并重载网页以应用。 */
    private void toggleToolsLayout() {
        // The setting is saved before invalidateOptionsMenu, because rebuilding the menu reads the
        // layout back from MySettings and would otherwise restore the old value.
        toolsGridLayout = !toolsGridLayout;
        MySettings.setToolsGridLayout(toolsGridLayout);
        invalidateOptionsMenu();
        if (toolsWebView != null) {
            // 手动重载以应用新布局: 同时重置 24h 计时
            toolsLoadedAtMs = System.currentTimeMillis();
            String url = toolsUrl();
            V6Log.i(TAG, "load tools (layout): " + url);
            toolsWebView.loadUrl(url);
        }
    }

    /** 布局按钮: 图标与标题显示可切换到的布局。 */
    private void updateToolsLayoutIcon() {
        // The icon and title show the layout the button switches to, not the current one.
        if (action_tools_layout == null) return;
        action_tools_layout.setIcon(toolsGridLayout
                ? R.drawable.ic_view_list_24dp : R.drawable.ic_grid_view_24dp);
        action_tools_layout.setTitle(toolsGridLayout
                ? R.string.tools_layout_to_list : R.string.tools_layout_to_grid);
    }

    /**
     * Re-run after invalidateOptionsMenu, so it restores every menu item field and re-syncs
     * visibility with the current tab and remote state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_home_option_menu, menu); //此行一直放在函数最前面执行
        action_remote_menu = menu.findItem(R.id.action_remote_menu);
        // 图标项若不这样显式指定点击监听器，外观上有点击效果，但接不住点击
        action_remote_menu.getActionView().setOnClickListener(v -> onOptionsItemSelected(action_remote_menu));
        action_disconnect = menu.findItem(R.id.action_disconnect);
        action_disconnect.getActionView().setOnClickListener(v -> onOptionsItemSelected(action_disconnect));
        action_web_back = menu.findItem(R.id.action_web_back);
        action_web_forward = menu.findItem(R.id.action_web_forward);
        action_tools_layout = menu.findItem(R.id.action_tools_layout);
        // Reloaded here so the layout flag matches the persisted value each time the menu is
        // rebuilt.
        toolsGridLayout = MySettings.getToolsGridLayout();
        updateToolsLayoutIcon();
        updateRemoteMenuItems();
        updateWebNavButtons();
        return true;
    }

    private void showRemotePopupMenu() {
        // Anchors the popup to the action view of the connect item, which is only visible on the
        // home tab with no session.
        View menuItemView = findViewById(R.id.action_remote_menu);
        PopupMenu remote_popupMenu = new PopupMenu(this, menuItemView);
        remote_popupMenu.getMenuInflater().inflate(R.menu.remote_popmenu, remote_popupMenu.getMenu());
        remote_popupMenu.setOnMenuItemClickListener(item -> {
            int itemID = item.getItemId();
            if(itemID == R.id.action_provide_assist) {
                provideAssistant();
                return true;
            }else if(itemID == R.id.action_receive_assist) {
                requestAssistant();
                return true;
            }
            return false;
        });

        remote_popupMenu.show();
    }

    /** 虚拟设备: 输入 host(或 host:端口) 后连接并打开 XmtrActivity */
    void showVirtualDeviceDialog() {
        // Parses the entry at the last colon: "host:8000" gives port 8000, a bare host keeps the
        // default 7900, and a non-numeric port becomes -1 and is rejected. A colon at index 0 is
        // not taken as a separator, so the whole text stays as the host.
        View view = View.inflate(this, R.layout.input_dd_var, null);
        EditText etEndpoint = view.findViewById(R.id.edit_input_var);
        TextView tvMessage = view.findViewById(R.id.edit_input_message);
        etEndpoint.setInputType(InputType.TYPE_CLASS_TEXT);
        etEndpoint.setHint(R.string.virtual_device_hint);
        etEndpoint.setText(MySettings.getVirtualEndpoint()); // 预填上次连过的虚拟地址
        etEndpoint.selectAll();                             // 选中,直接打字即覆盖
        tvMessage.setVisibility(View.VISIBLE);
        tvMessage.setText(R.string.virtual_device_message);

        new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.virtual_device_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                String input = etEndpoint.getText().toString().trim();
                if (input.isEmpty()) {
                    UiUtils.quickToast(R.string.virtual_device_invalid);
                    return;
                }
                // 支持 host 或 host:port（未写端口默认 7900）
                String host = input;
                int port = 7900;
                int colon = input.lastIndexOf(':');
                if (colon > 0) {
                    host = input.substring(0, colon).trim();
                    try { port = Integer.parseInt(input.substring(colon + 1).trim()); }
                    catch (Exception e) { port = -1; }
                }
                // Valid ports are 1 to 65535; an empty host or an out-of-range port shows the same
                // invalid-input toast.
                if (host.isEmpty() || port <= 0 || port > 65535) {
                    UiUtils.quickToast(R.string.virtual_device_invalid);
                    return;
                }
                connectVirtualDevice(host, port, input);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * Shows a connecting dialog, then on success remembers the typed text and opens XmtrActivity
     * as a virtual transmitter with no MAC and zero RSSI; on failure it shows the error text, or
     * host:port when no error text is given.
     */
    private void connectVirtualDevice(String host, int port, String remember) {
        AlertDialog progress = UiUtils.showConnecting(this, getString(R.string.virtual_device_connecting));
        TcpHartAdapter.connectAsync(host, port, new HartAdapter.OnConnectListener() {
            @Override public void onConnectSuccess() {
                if (progress.isShowing()) progress.dismiss();
                // Only a successful connection updates the remembered endpoint, so a failed
                // attempt leaves the last good address as the next default.
                MySettings.setVirtualEndpoint(remember); // 记住成功连过的虚拟地址,下次预填
                Intent intent = new Intent(HomeActivity.this, XmtrActivity.class);
                intent.putExtra("title",
                        getString(R.string.action_virtual_device));
                intent.putExtra("connectType", Device.DeviceType.VIRTUAL_XMTR);
                intent.putExtra("rssi", 0);
                intent.putExtra("mac", "");
                startActivity(intent);
            }
            @Override public void onConnectFailed(String err) {
                if (progress.isShowing()) progress.dismiss();
                UiUtils.Alert(getString(R.string.virtual_device_title),
                        getString(R.string.virtual_device_failed,
                                err != null ? err : host + ":" + port));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        // Back and forward only move when history exists; the event is consumed either way so it
        // never falls through to the default handling.
        if (itemId == R.id.action_web_back) {
            if (toolsWebView != null && toolsWebView.canGoBack()) toolsWebView.goBack();
            return true;
        } else if (itemId == R.id.action_web_forward) {
            if (toolsWebView != null && toolsWebView.canGoForward()) toolsWebView.goForward();
            return true;
        } else if (itemId == R.id.action_tools_layout) {
            toggleToolsLayout();
            return true;
        } else if (itemId == R.id.action_remote_menu) {
            showRemotePopupMenu();
            return true;
        } else if (itemId == R.id.action_disconnect) {
            // Disconnecting is confirmed first; disconnectAssist itself does nothing when no
            // session is active.
            UiUtils.askDialog(getString(R.string.ask_disconnect), ()->{
                disconnectAssist();
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** 系统返回键：处于「工具」Tab 且 WebView 有可后退历史时，优先后退页面；否则交给默认处理 */
    @Override
    public void onBackPressed() {
        // Only on the tools tab with page history does back navigate the page; otherwise the
        // default back handling runs.
        if (currentDestId == R.id.navigation_tools && toolsWebView != null && toolsWebView.canGoBack()) {
            toolsWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stopping, detaching the client and destroying release the web view; setting the field to
        // null makes the null checks in the tools helpers treat it as gone.
        if (toolsWebView != null) {
            toolsWebView.stopLoading();
            toolsWebView.setWebViewClient(null);
            toolsWebView.destroy();
            toolsWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Requires network and an invite code from WsUtils; a null code means there is no broker
     * connection and shows an error instead of opening the remote screen.
     */
    public void requestAssistant() {
        if(!HttpUtils.isInternetAvailable()) {
            UiUtils.Alert(R.string.dialog_title_error, R.string.remote_no_network);
            return;
        }
        String inviteCode = WsUtils.getInviteCode();
        if(inviteCode == null) {
            UiUtils.Alert(R.string.error_not_connect_broker);
            return;
        }
        //to attach parameters
        Intent intent = new Intent(HhcApp.getCurrentActivity(), RemoteModeActivity.class);
        Bundle bundles = new Bundle();
        bundles.putString("inviteCode", inviteCode);
        intent.putExtras(bundles);
        startActivity(intent);
    }

    /**
     * Handles the server's reply to master_connect: the progress dialog is closed first, then an
     * empty error stores the peer's app id and switches the menu to disconnect, while any error
     * text is shown to the user. A reply with no app_id throws, is logged, and leaves remoteAppId
     * empty.
     */
    private void onMasterConnectResp(JSONObject msg) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String errorMsg = msg.optString("error", "");
            if (errorMsg.isEmpty()) {
                UiUtils.quickToast(R.string.remote_connect_ok);
                //To get remote AppId to send data to client.
                remoteAppId = msg.getString("app_id");
                updateRemoteMenuItems();
            } else {
                UiUtils.Alert(getString(R.string.dialog_title_error), getString(R.string.error_connect_remote, errorMsg));
            }
        } catch (Exception e) {
            Log.e(TAG, "onMasterConnectResp", e);
        }
    }

    /**
     * The peer ended the session: local state is cleared and the UDP channel is closed with the
     * peer as the reason.
     */
    private void onClientDisconnect(JSONObject msg) {
        remoteAppId = "";
        UdpHartChannel.disconnectRemote(UdpHartChannel.DisconnectReason.PEER);
        updateRemoteMenuItems();
    }

    /**
     * Routes remote-assist messages by their cmd field; only master_connect_resp and
     * client_disconnect are handled and other commands are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoteAssistEvent.RemoteAssistMsg message) {
        try {
            JSONObject jMsg = message.jmsg;
            String cmd = jMsg.optString("cmd", "");
            if(cmd.equals("master_connect_resp")) {
                onMasterConnectResp(jMsg);
            } else if(cmd.equals("client_disconnect")) {
                onClientDisconnect(jMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "onMessage", e);
        }
    }

    /**
     * Builds a master_disconnect message with this device's id and the peer's app id, posts it on
     * the local EventBus and sends it over the socket, then clears the local state. The id must be
     * read into the message before remoteAppId is cleared.
     */
    private void disconnectAssist() {
        if(remoteAppId.isEmpty()) return;
        try {
            String masterId = DeviceId.get();
            JSONObject msg = new JSONObject();
            msg.put("cmd", "master_disconnect");
            msg.put("master_id", masterId);
            msg.put("app_id", remoteAppId);
            EventBus.getDefault().post(new RemoteAssistEvent.RemoteAssistMsg(msg));
            WsUtils.sendMsg(msg.toString());
            remoteAppId = "";
            UdpHartChannel.disconnectRemote();
            updateRemoteMenuItems();
        } catch (Exception e) {
            Log.e(TAG, "disconnectAssist", e);
        }
    }

    /**
     * Sends a master_connect request with the typed serial as the invite code and shows a progress
     * dialog. Either the server reply closes the dialog through onMasterConnectResp, or after 3000
     * ms the delayed task closes it and reports failure if no app id arrived by then.
     */
    private void startAssist(String bipAdapterSN) {
        try {
            if(!remoteAppId.isEmpty()) { //断开前面的连接
                // Any existing session is torn down first, so at most one remote peer is tracked
                // at a time.
                disconnectAssist();
            }
            String master_id = DeviceId.get();
            JSONObject connect = new JSONObject();
            connect.put("cmd", "master_connect");
            connect.put("master_id", master_id);
            connect.put("role", "app");
            connect.put("invite_code", bipAdapterSN);
            WsUtils.sendMsg(connect.toString());

            //显示连接进度
            progressDialog = UiUtils.showConnecting(this);

            /**
             * Stop the progress window after 3 seconds
             * or stop it as soon as we get a response from Server.
             */
            handler.postDelayed(() -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Reached only when the dialog is still open after 3 seconds; an empty
                    // remoteAppId at that moment means no successful reply came.
                    if (remoteAppId.isEmpty()) { //server没有响应
                        UiUtils.Alert(R.string.dialog_title_error, R.string.error_connect_remote_failed);
                    }
                }
            }, 3000);
        } catch (Exception e) {
            Log.e(TAG, "startAssist", e);
        }
    }

    /**
     * Asks for the adapter serial as digits only. Network is checked both before opening the
     * dialog and again on confirm, since the connection may drop while the dialog is open; an
     * empty entry just closes the dialog.
     */
    private void provideAssistant() {
        if(!HttpUtils.isInternetAvailable()) {
            UiUtils.Alert(R.string.dialog_title_error, R.string.remote_no_network);
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.input_general, null);
        EditText edit_adapter = view.findViewById(R.id.edit_input);
        edit_adapter.setHint(R.string.pair_dialog_adapter_sn);
        edit_adapter.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog eDialog = new MaterialAlertDialogBuilder(this)
            .setTitle(R.string.pair_dialog_title)
            .setView(view)
            .setPositiveButton(android.R.string.yes, (c, m) -> {
                String adapter_sn = edit_adapter.getText().toString();
                if(!adapter_sn.isEmpty()) {
                    if(!HttpUtils.isInternetAvailable()) {
                        UiUtils.Alert(R.string.dialog_title_error, R.string.remote_no_network);
                        return;
                    }
                    try {
                        startAssist(adapter_sn);
                    } catch (Exception e) {
                        Log.e(TAG, "startAssist", e);
                    }
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();

        eDialog.show();
        /**
         * Open the keyboard automatically once the dialog is shown.
         */
        if(eDialog.getWindow() != null) {
            // Forces the soft keyboard open as soon as the dialog shows; the window is
            // null-checked before use.
            eDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        /**
         * Move the focus to the input box after the dialog pops up.
         */
        edit_adapter.post(edit_adapter::requestFocus); // 稍作延迟焦点到文本框上来
    }

    /**
     * Sticky delivery means the latest update state is replayed on each onResume registration, so
     * the badge and install prompt reappear after returning to the screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VersionManager.CheckState state) {
        switch (state) {
            case HAVE_NEWER: // 发现新版本：角标 + 自动下载
                setBadge(R.id.navigation_setting);
                // Mirrors the start-up logic in onCreate: a newer version starts the background
                // download right away.
                VersionManager.startDownload();
                break;
            case DOWNLOADING: // 后台下载中：仅角标
                setBadge(R.id.navigation_setting);
                break;
            case READY:  // 下载完成：角标 + "立即安装"弹窗
                setBadge(R.id.navigation_setting);
                showInstallReadyDialog();
                break;
            case ALREADY_NEWEST:    // 已是最新版：移除角标
                removeBadge(R.id.navigation_setting);
                break;
            default:  // 其他状态：保留现有角标
                break;
        }
    }

    /** 新版本已下载完毕，弹"立即安装"提醒，带版本描述 */
    private void showInstallReadyDialog() {
        // The showing flag is cleared by the dismiss listener, so the prompt can appear again on a
        // later READY event but never twice at once.
        if (installReadyDialogShowing || isFinishing() || isDestroyed()) return;

        String message = getString(R.string.version_manager_ready_install, VersionManager.getNewVersion());
        String desc = VersionManager.getVersionDesc();
        // The description is appended only when non-empty, so the message may be just the version
        // line.
        if (!desc.isEmpty()) message += getString(R.string.new_version_desc, desc);

        installReadyDialogShowing = true;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_remind)
                .setMessage(message)
                .setPositiveButton(R.string.version_manager_install_now, (dialog, which) -> {
                    dialog.dismiss();
                    VersionManager.installApk(this);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> installReadyDialogShowing = false)
                .create()
                .show();
    }
}
