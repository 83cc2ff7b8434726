/*
 * Hosts the device-description menu screen. It loads a text DD session for the connected device,
 * or opens an offline demo or catalog browse, and shows the current level with a breadcrumb bar,
 * wizard buttons and a browse filter; row taps go to HhcNative for navigation, variable editing,
 * bit enums or methods. While resumed, main-thread Runnable chains poll busy state and data
 * version every 300 ms and read and alternate PV/AO every 2 s, sending bus reads to one daemon
 * executor. EventBus events, registered in onResume and unregistered in onPause, drive link icons,
 * modem state and refreshes. mMethodRunning blocks user actions during a method, and the static
 * sAlive lets late callbacks ignore a replaced page.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quamevan.dd.DdDeviceIdentity;
import com.quamevan.dd.DdItem;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.DdTransportResult;
import com.quamevan.dd.DdUniversalValues;
import com.quamevan.ddnlu.NluCard;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.databinding.ActivityDdMenuBinding;
import com.quamevan.hhc.dd.DdDialog;
import com.quamevan.hhc.login.Entitlement;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.TrialGate;
import com.quamevan.hhc.nlu.NluController;
import com.quamevan.hhc.nlu.NluFab;
import com.quamevan.hhc.nlu.NluHintRotator;
import com.quamevan.hhc.nlu.NluHints;
import com.quamevan.hhc.nlu.NluPanel;
import com.quamevan.hhc.usb.UsbHartAdapter;
import com.quamevan.hhc.utils.LogSubject;
import com.quamevan.hhc.utils.MainThreadWatchdog;
import com.quamevan.hhc.utils.NetLogUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * DD 菜单页：浏览/编辑设备 DD 菜单，状态栏显示连接、PV/AO 等状态，并提供自然语言查询入口。
 */
public class DdMenuActivity extends BaseActivity implements MethodMenuUi.Host {

    private static final String TAG = DdMenuActivity.class.getSimpleName();

    /** 离线示例菜单使用的 DD */
    private static final String DEMO_DD_ID = "000026.0080.0702";
    private static final boolean USE_NLU_FAB = false;

    /**
     * Polling address and identity numbers copied from the launch extras in onCreate; they feed
     * XddStore.ensurePackage, DdTextSessionAdapter and the command-3 status transport. In the
     * offline demo branch they are never assigned and keep their defaults.
     */
    private int mPollAddr;
    private int mMfgId, mDevType, mDevRev, mUniversalRev;
    /**
     * Unique id bytes from the extras, passed unchanged to the session adapter, the status
     * transport and LogSubject.
     */
    private byte[] mDevUid;
    /**
     * Static so the static getters below can read it without an instance; every onCreate
     * overwrites it, so the last page created decides what getMacOrAppId and getDdName return.
     */
    private static String mMac;
    /** 设备日志主体 ID；离线示例时为 null */
    private static String mLogId;
    /**
     * Empty until something loads: onCreate sets it to null in the demo branch or to the extra
     * "ddId", and it becomes the package name once the text session adapter is built.
     */
    private static String mDdId = "";
    /** 当前存活的菜单页实例，用于丢弃已失效页面的异步回调 */
    private static DdMenuActivity sAlive;

    /** 设备日志主体 ID：有 mLogId 时返回它，否则按 mMac 生成 */
    public static String getMacOrAppId() {
        // Uses the subject built in onCreate from MAC, manufacturer, device type, universal
        // revision and UID; the demo branch clears it, so the fallback derives a subject from mMac
        // with zero ids instead.
        if (mLogId != null) {
            return mLogId;
        }
        return LogSubject.forDevice(mMac, 0, 0, null);
    }

    /**
     * Returns whatever the most recent page stored in mDdId, which can be null after the demo
     * branch.
     */
    public static String getDdName() {
        return mDdId;
    }

    /**
     * Builds exactly the extras onCreate checks for the demo: DEMO_XMTR as connect type hides the
     * status bar and skips all device binding, and demoMenu together with a non-empty demoDdId
     * opens that fixed DD rather than the catalog browser.
     */
    public static void startDemo(Context context) {
        Intent intent = new Intent(context, DdMenuActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.demo_menu));
        bundle.putSerializable("connectType", Device.DeviceType.DEMO_XMTR);
        bundle.putBoolean("demoMenu", true);
        bundle.putString("demoDdId", DEMO_DD_ID);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Read from the "connectType" extra; null when absent, which canPollPvAo treats as not
     * pollable. DEMO_XMTR and BLE_MODEM each switch behavior in several handlers below.
     */
    private Device.DeviceType mConnectType;
    /**
     * True when the DD name extra is "COMMON"; selects the generic package id and is passed to
     * both package lookup and the session adapter.
     */
    private boolean mGenericMenu;
    /**
     * Also makes moveUp finish the page at the top level instead of walking the engine up.
     */
    private boolean mDemoMenu;

    /**
     * Rows handed to DdMenuAdapter in onCreate and refreshed through its update(); click handlers
     * index this list by row position, and inCurrentMenu scans it to decide whether a variable
     * change needs a redraw.
     */
    private final ArrayList<DdMenuItem> mDdMenuList = new ArrayList<>();
    private DdMenuAdapter mDdMenuAdapter;

    /** 上次观察到的引擎数据版本；-1 表示尚未记录 */
    private int mLastDataVersion = -1;

    /**
     * Boxed so null can mean "no reading yet"; renderPvAo hides all four PV/AO views when both are
     * null and shows the other value when only one is missing.
     */
    private Double mAoValue;
    private Double mPvValue;
    /**
     * Set by ScanStateChange events; while true the AO text view carries the scan address,
     * renderPvAo does nothing and canPollPvAo refuses to poll.
     */
    private boolean mScanStatusActive;
    /** 连续轮询失败次数（成功清零；达 3 次时状态栏置灰） */
    private int mPvAoFailures;

    /**
     * Becomes true when the text session's initialize() finishes or a DdActionFinish for the root
     * id arrives; PV/AO polling and all online editing wait for it.
     */
    private boolean mDdRootMenuInited = false;

    /**
     * View binding inflated in onCreate; every UI method below assumes it is set.
     */
    private ActivityDdMenuBinding binding;
    /**
     * Only needed inside onCreate to pick the starting package id; cleared right after so it
     * carries no state afterwards.
     */
    private String mDdFileName = "";
    /** 选项菜单中的进度环项 */
    private MenuItem mProgressIcon;
    /** 选项菜单中的排序项（仅浏览目录时可见） */
    private MenuItem mSortIcon;
    /** 程序清空筛选框时暂不转发筛选 */
    private boolean mSuppressFilterWatcher;
    /**
     * Floating NLU entry; the layout views are always hidden by updateNluFabVisibility, but the
     * object still receives hints and stop calls and is nulled in onDestroy so later callbacks
     * skip it.
     */
    private NluFab mNluFab;
    /** 已准备语义包的 DD 与语言 */
    private DdPackage mNluPreparedPkg;
    /**
     * Paired with mNluPreparedPkg so prepareNluForSession runs the costly preparation once per
     * package and language.
     */
    private String mNluPreparedLang;
    /** 加载 DD 时的连接中对话框 */
    private AlertDialog mLoadProgress;
    /** 引擎忙状态 */
    private boolean mEngineBusy;
    /** 引擎初始化百分比；-1=已完成/未开始 */
    private int mInitPercent = -1;

    /** 旧引擎方法被主动中止时的返回码 */
    private static final int RC_METHOD_ABORTED = 17;

    /**
     * Wall-clock time of the last bus-busy toast, used to throttle those toasts.
     */
    private long mLastBusBusyToastAt;
    /**
     * Tints for the battery and power icons, resolved once in onCreate; the warning tint marks low
     * battery or power output off.
     */
    private ColorStateList iconTintNormal;
    private ColorStateList iconTintWarning;

    /** 方法进行中标记，防止重复执行 */
    private final AtomicBoolean mMethodRunning = new AtomicBoolean(false);

    /** PV/AO 轮询与页面动态变量刷新共用的后台单线程 */
    private final ExecutorService mPvAoExecutor =
            Executors.newSingleThreadExecutor(r -> {
                // Named so the poll thread can be told apart in thread dumps and logs.
                Thread t = new Thread(r, "pv-ao-poll");
                // Daemon so a read blocked on the bus cannot keep the process alive; onDestroy
                // also calls shutdownNow on the executor.
                t.setDaemon(true);
                return t;
            });

    /** 显示交替：true 当前展示 PV，false 当前展示 AO */
    private boolean mPvAoShowPv = true;
    /** 轮询交替：true 刷新页面动态变量，false 读 PV/AO（命令 3） */
    private boolean mDynamicTurn = true;

    /**
     * Last link kind shown; REMOTE and LOCAL freeze the icons against USB/BLE recomputation in
     * onResume and LinkMonitor events, any other value lets them be rebuilt from the live
     * adapters.
     */
    private AdapterEvent.ConnectionTo mLastLink = AdapterEvent.ConnectionTo.NULL;
    /**
     * Default tint for link icons, captured in initStatusBarIcon so tintLinkIcon can return to it
     * after a LOST or DEGRADED color.
     */
    private ColorStateList mLinkNormalTint;

    /**
     * 菜单项点击：按项类型进入子菜单、编辑变量、查看位枚举或执行方法。
     */
    AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                // Dispatches on the row's object type; a method needs the engine idle, no
                // old-engine init or busy flag and no running method, while the other types run
                // their own checks.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 有方法正在执行时拦截点击
                    if (blockedByRunningMethod()) {
                        return;
                    }
                    // Online sessions report each click with the row label to the remote log
                    // subject.
                    if (HhcNative.isOnlineMode()) {
                        NetLogUtils.submitLog(getMacOrAppId(),
                                "CLICK %s", HhcNative.getLabel(mDdMenuList.get(position).id));
                    }
                    // Grid rows are entered like submenus, through HhcNative.moveTo with the same
                    // position.
                    if (mDdMenuList.get(position).type == MitObjectType.MENU
                            || mDdMenuList.get(position).type == MitObjectType.GRID_ROW) {
                        processMenu(position);
                    } else if (mDdMenuList.get(position).type == MitObjectType.VAR) {
                        processVar(position);
                    } else if (mDdMenuList.get(position).type == MitObjectType.BITVALUE) {
                        processBit(position);
                    } else if (mDdMenuList.get(position).type == MitObjectType.METHOD) {
                        // 引擎忙或方法执行中时不再启动方法
                        if (HhcNative.getBusyState() || oldEngineBusy()
                                || mMethodRunning.get()) {
                            UiUtils.quickToast(R.string.msg_busy);
                            return;
                        }
                        processMethod(position);
                    }
                }
            };

    /** 引擎初始化进度回调：更新进度环上的百分比 */
    private final HhcNative.DdProgressListener mProgressListener = (stage, done, total) -> {
        // A zero or negative total would divide by zero below, so such reports are dropped.
        if (total <= 0) {
            return;
        }
        // Long arithmetic keeps done*100 from overflowing int for large counts; for example done 3
        // of total 8 gives 300/8 = 37.
        int pct = (int) (done * 100L / total);
        // Only the "init" stage moves the ring; other stages are ignored here.
        if ("init".equals(stage)) {
            // Reaching the total sets -1, the "not initializing" value that oldEngineBusy and
            // updateProgressRing read, so method starts and reload clicks unblock.
            if (done >= total) {
                mInitPercent = -1;
            } else {
                mInitPercent = pct;
            }
            updateProgressRing();
            onInitProgressChanged();
        }
    };

    /** 预留的初始化进度变化钩子 */
    private void onInitProgressChanged() {
    }

    /**
     * Main-looper handler shared by both poll chains, the swap timer and every result posted from
     * worker threads, so all field writes from those callbacks happen on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** 周期轮询：第三主站指示、引擎忙状态与数据版本变化 */
    private final Runnable busyPoll = new Runnable() {
        // Runs every 300 ms while resumed; all UI work is on the main thread because the chain is
        // posted to mHandler.
        @Override
        public void run() {
            try {
                // An other-master seen within the last 5 s shows the DCS icon; older activity
                // hides it again on the next tick.
                boolean thirdMaster = DdHartAdapterTransport.otherMasterActive(DCS_ACTIVE_WINDOW_MS);
                binding.imgDcs.setVisibility(thirdMaster ? View.VISIBLE : View.GONE);
                // A running method counts as busy too, so the indeterminate ring stays up for the
                // whole method even between engine operations.
                setProgressBusyState(HhcNative.getBusyState()
                        || mMethodRunning.get());
                // 数据版本变化时刷新菜单；首次仅记录基线
                int d = HhcNative.dataVersion();
                // While the method menu shows, HhcNative holds the method's session: its version
                // neither redraws this page nor becomes the baseline.
                if (d != mLastDataVersion && !MethodMenuUi.isShowing()) {
                    // The first observed version (old is -1) only sets the baseline without a
                    // redraw; for example versions -1, then 4, then 5 refresh only on the step to
                    // 5.
                    int old = mLastDataVersion;
                    mLastDataVersion = d;
                    if (old >= 0) {
                        onMenuChanged();
                    }
                }
            } catch (Throwable e) {
                // 周期链必须自恢复
                V6Log.e(TAG, "busyPoll 一轮失败（链继续）", e);
            } finally {
                // Rescheduled in finally so a throwing tick never ends the chain; onPause removes
                // the pending post to stop it.
                mHandler.postDelayed(this, 300);
            }
        }
    };

    // -------------------------------------------------------------- //
    // -------------------------------------------------------------- // PV/AO 轮询（命令 3）
    // -------------------------------------------------------------- //

    /** 轮询间隔 */
    private static final long PV_AO_POLL_MS = 2000L;
    /** PV/AO 显示交替间隔 */
    private static final long PV_AO_SWAP_MS = 2000L;
    /** 后台读前要求的总线空闲时间 */
    private static final long PV_AO_IDLE_MS = 800L;
    /** 命令 3 缓存视为新鲜的时长 */
    private static final long PV_AO_CACHE_FRESH_MS = 600L;
    /** 总线忙提示的最短间隔 */
    private static final long BUS_BUSY_TOAST_MIN_INTERVAL_MS = 3000L;
    /** 判定有其他主站活动的时间窗 */
    private static final long DCS_ACTIVE_WINDOW_MS = 5000L;

    /**
     * Removing both callbacks first keeps repeated onResume calls from starting a second chain.
     * The poll runs at once, the display swap after one swap interval, and the pause flag starts
     * from current focus because no focus event may arrive before the first tick.
     */
    private void startPvAoPolling() {
        mHandler.removeCallbacks(pvAoPoll);
        mHandler.removeCallbacks(pvAoSwap);
        mPvAoPaused = !hasWindowFocus();
        mHandler.post(pvAoPoll);
        mHandler.postDelayed(pvAoSwap, PV_AO_SWAP_MS);
    }

    /** 窗口失焦时暂停轮询 */
    private boolean mPvAoPaused;
    /**
     * Volatile because the executor thread creates it lazily while onDestroy clears it on the main
     * thread.
     */
    private volatile DdHartAdapterTransport mPvAoTransport;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus (a dialog or another window on top) pauses reads without stopping the
        // chains; regaining focus resumes them on the next tick.
        mPvAoPaused = !hasFocus;
    }

    /**
     * Stops both chains; the executor stays alive so onResume can restart them.
     */
    private void stopPvAoPolling() {
        mHandler.removeCallbacks(pvAoPoll);
        mHandler.removeCallbacks(pvAoSwap);
    }

    /**
     * Checked on the main thread before scheduling and again on the executor before the bus read,
     * because state can change between the two; any running method, scan, busy engine, demo or
     * missing adapter blocks the read.
     */
    private boolean canPollPvAo() {
        if (mPvAoPaused || !mDdRootMenuInited || mConnectType == null
                || mConnectType == Device.DeviceType.DEMO_XMTR) {
            return false;
        }
        if (mScanStatusActive || mMethodRunning.get()
                || isFinishing() || isDestroyed()) {
            return false;
        }
        if (HhcNative.getBusyState()) {
            return false;
        }
        return DdMethodRuntime.activeAdapter() != null;
    }

    /** 单次刷新页面动态变量 */
    private void refreshDynamicOnce() {
        // Runs on the executor; the repeated check guards the gap since pvAoPoll scheduled it, and
        // any throwable is logged so the single worker thread keeps serving later tasks.
        try {
            if (!canPollPvAo()) {
                return;
            }
            HhcNative.refreshDynamicGroup();
        } catch (Throwable e) {
            V6Log.w(TAG, "页面动态变量刷新失败", e);
        }
    }

    /** 单次读命令 3，更新缓存并在主线程刷新状态栏 PV/AO */
    private void pollPvAoOnce() {
        try {
            if (!canPollPvAo()) {
                return;
            }
            // The status transport is created on first use and reused for every later read until
            // onDestroy drops it.
            DdHartAdapterTransport runTr = mPvAoTransport;
            if (runTr == null) {
                runTr = DdMethodRuntime.createStatusTransport(mPollAddr, mMfgId, mDevType, mDevUid);
                mPvAoTransport = runTr;
            }
            // Command 3 takes no request bytes.
            DdTransportResult r = runTr.transact(3, new byte[0]);
            // Anything short of a zero response code with at least 8 data bytes counts as one
            // failure, adding to the consecutive-failure count that dims the bar.
            if (r == null || r.getResponseCode() != 0
                    || r.getData() == null || r.getData().length < 8) {
                onPvAoFailed();
                return;
            }
            // Updates the shared cache that pvAoPoll checks with fresh(), so a read made by any
            // caller within the freshness window spares this page a bus transaction.
            DdUniversalValues.updateFromCommand3(r.getData());
            final double pv = DdUniversalValues.pv();
            final double ao = DdUniversalValues.loopCurrent();
            // Values are captured as finals and applied on the main thread, where all status-bar
            // fields are written.
            mHandler.post(() -> applyPvAo(pv, ao));
        } catch (Throwable e) {
            V6Log.w(TAG, "PV/AO 命令 3 失败", e);
            onPvAoFailed();
        }
    }

    /**
     * Main-thread only; a successful reading clears the failure streak so the text returns to full
     * opacity.
     */
    private void applyPvAo(double pv, double ao) {
        mPvValue = pv;
        mAoValue = ao;
        mPvAoFailures = 0;
        renderPvAo();
    }

    /**
     * The counter is bumped inside the posted block so it is only touched on the main thread, even
     * though failures are detected on the executor.
     */
    private void onPvAoFailed() {
        mHandler.post(() -> {
            mPvAoFailures++;
            renderPvAo();
        });
    }

    /** 按 mPvAoShowPv 显示 PV 或 AO，缺值时显示另一项。 */
    private void renderPvAo() {
        // While scanning, the AO view shows the scan text and must not be overwritten.
        if (mScanStatusActive) {
            return;
        }
        if (mPvValue == null && mAoValue == null) {
            binding.textIconPv.setVisibility(View.GONE);
            binding.textBarPv.setVisibility(View.GONE);
            binding.textIconAo.setVisibility(View.GONE);
            binding.textBarAo.setVisibility(View.GONE);
            return;
        }
        boolean showPv = mPvAoShowPv;
        // Falls back to whichever value exists: with PV null it shows AO even on a PV turn; if AO
        // is then also null it flips back to PV, but both-null already returned above.
        if (showPv && mPvValue == null) showPv = false;
        if (!showPv && mAoValue == null) showPv = true;
        // Three or more failures in a row dim the last good value to 45% opacity instead of hiding
        // it; one success resets via applyPvAo.
        float alpha = mPvAoFailures >= 3 ? 0.45f : 1f;
        if (showPv) {
            binding.textIconAo.setVisibility(View.GONE);
            binding.textBarAo.setVisibility(View.GONE);
            binding.textIconPv.setVisibility(View.VISIBLE);
            binding.textBarPv.setVisibility(View.VISIBLE);
            // Locale.ROOT keeps a dot decimal separator regardless of device locale; 4.0 prints as
            // "4.000".
            binding.textBarPv.setText(String.format(Locale.ROOT, "%.3f", mPvValue));
            binding.textBarPv.setAlpha(alpha);
        } else {
            binding.textIconPv.setVisibility(View.GONE);
            binding.textBarPv.setVisibility(View.GONE);
            binding.textIconAo.setVisibility(View.VISIBLE);
            binding.textBarAo.setVisibility(View.VISIBLE);
            binding.textBarAo.setText(String.format(Locale.ROOT, "%.3f", mAoValue));
            binding.textBarAo.setAlpha(alpha);
        }
    }

    /** 每 {@link #PV_AO_POLL_MS} 轮询一次：有页面动态变量时与 PV/AO 交替刷新。 */
    private final Runnable pvAoPoll = new Runnable() {
        // Each tick runs on the main thread and hands bus work to the executor; the read is
        // skipped when the bus has not been idle for 800 ms, and the chain continues regardless.
        @Override
        public void run() {
            try {
                if (canPollPvAo()) {
                    // With dynamic page variables the ticks alternate: dynamic refresh, PV/AO,
                    // dynamic refresh, and so on; without them every tick goes to PV/AO.
                    boolean hasDyn = HhcNative.hasDynamicPageVars();
                    if (hasDyn && mDynamicTurn) {
                        // If the bus is not idle enough the dynamic refresh is skipped for this
                        // tick, but the turn flag still flips below, so the next tick serves
                        // PV/AO.
                        if (DdHartAdapterTransport.backgroundAllowed(PV_AO_IDLE_MS)) {
                            mPvAoExecutor.execute(DdMenuActivity.this::refreshDynamicOnce);
                        }
                    } else if (DdUniversalValues.fresh(PV_AO_CACHE_FRESH_MS)) {
                        applyPvAo(DdUniversalValues.pv(), DdUniversalValues.loopCurrent());
                    } else if (DdHartAdapterTransport.backgroundAllowed(PV_AO_IDLE_MS)) {
                        mPvAoExecutor.execute(DdMenuActivity.this::pollPvAoOnce);
                    }
                    if (hasDyn) {
                        mDynamicTurn = !mDynamicTurn;
                    }
                }
            } catch (Throwable e) {
                // 周期链必须自恢复
                V6Log.w(TAG, "PV/AO 轮询异常（链继续）", e);
            } finally {
                // Reposted every 2 s from finally so an exception cannot break the chain.
                mHandler.postDelayed(this, PV_AO_POLL_MS);
            }
        }
    };

    /**
     * Flips which value the bar shows every 2 s; reposted in finally like the other chains and
     * cancelled with them in stopPvAoPolling.
     */
    private final Runnable pvAoSwap = new Runnable() {
        @Override
        public void run() {
            try {
                mPvAoShowPv = !mPvAoShowPv;
                renderPvAo();
            } finally {
                mHandler.postDelayed(this, PV_AO_SWAP_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before any asynchronous work starts so the first callbacks already compare
        // against this instance.
        sAlive = this;

        binding = ActivityDdMenuBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        iconTintNormal = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.icon_secondary));
        iconTintWarning = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.error));

        binding.textBarVersion.setText(getString(R.string.dd_status_version,
                VersionManager.getCurrentVersion()));
        // The page needs an action bar; a theme without one fails here immediately.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // Extras are read without a null check, so launchers always pass at least a title and a
        // connect type; missing integer extras read as zero.
        Bundle bundle = intent.getExtras();
        String title = bundle.getString("title");
        getSupportActionBar().setTitle(title);
        String subTitle = bundle.getString("subTitle");
        if (subTitle != null) {
            getSupportActionBar().setSubtitle(subTitle);
        }

        // A missing or mismatched extra leaves this null, which takes the device branch below and
        // blocks PV/AO polling.
        mConnectType = (Device.DeviceType) bundle.getSerializable("connectType");
        mDemoMenu = bundle.getBoolean("demoMenu", false);
        String demoDdId = bundle.getString("demoDdId");

        mDdMenuAdapter = new DdMenuAdapter(mDdMenuList, this);
        binding.listView.setAdapter(mDdMenuAdapter);
        binding.listView.setOnItemClickListener(mOnItemClickListener);

        // 筛选框：输入即转发为目录浏览筛选
        binding.editDdFilter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // syncBrowseChrome sets the suppress flag while it clears the box, so that
                // programmatic clear is not echoed back to the engine.
                if (mSuppressFilterWatcher) return;
                // Every keystroke is forwarded as the browse filter.
                HhcNative.setBrowseFilter(s.toString());
            }
        });
        // Clearing through the button is a user change, so the watcher forwards the empty filter.
        binding.btnDdFilterClear.setOnClickListener(v -> binding.editDdFilter.setText(""));

        initStatusBarIcon();

        mNluFab = new NluFab(this, binding.fabNlu, binding.textNluFab,
                binding.fabNluGlow, binding.fabNluShine);
        mNluHintRotator = new NluHintRotator(binding.editNluInline, getString(R.string.nlu_inline_hint));
        // The hint is taken before the fab is dismissed and stopped; the panel opens 100 ms later
        // on the clicked view's queue.
        binding.fabNlu.setOnClickListener(v -> {
            String hint = mNluFab == null ? "" : mNluFab.hintForPanel();
            NluFab.dismissForSession();
            if (mNluFab != null) {
                mNluFab.stopShine();
                mNluFab.stop();
            }
            v.postDelayed(() -> openNlu(hint), 100);
        });
        // The ask button passes true so an empty history turns the current rotating hint into a
        // question; tapping the input itself only opens the panel.
        binding.buttonNluAsk.setOnClickListener(v -> openNluFromBar(true));
        binding.editNluInline.setOnClickListener(v -> openNluFromBar(false));
        binding.layoutNluInline.setOnClickListener(v -> openNluFromBar(false));

        // Started here for every page creation; its behavior is in MainThreadWatchdog.
        MainThreadWatchdog.start();

        boolean demoOffline;
        // The demo binds no device: the static identity fields are cleared so getters do not
        // report a previous device, and the engine opens either the fixed demo DD or the catalog
        // browser.
        if (mConnectType == Device.DeviceType.DEMO_XMTR) {
            // 离线 DD 示例：不绑定设备
            binding.statusBar.setVisibility(View.GONE);
            mMac = null;
            mLogId = null;
            mDdId = null;
            mDdFileName = "";
            // A demo id must be present and non-empty to open it; otherwise offline catalog
            // browsing starts.
            if (mDemoMenu && demoDdId != null && !demoDdId.isEmpty()) {
                HhcNative.openOfflineDd(demoDdId);
            } else {
                HhcNative.enterOfflineBrowse();
            }
            demoOffline = true;
        } else {
            binding.statusBar.setVisibility(View.VISIBLE);
            // Device branch: identity comes from the extras and the log subject is rebuilt from
            // them before loading starts.
            mPollAddr = bundle.getInt("pollAddr");
            mMac = bundle.getString("mac");
            mDdFileName = bundle.getString("ddName");
            mDdId = bundle.getString("ddId");
            mMfgId = bundle.getInt("mfg");
            mDevType = bundle.getInt("devType");
            mDevRev = bundle.getInt("devRev");
            mDevUid = bundle.getByteArray("uid");
            mUniversalRev = bundle.getInt("universalRev");
            mLogId = LogSubject.forDevice(mMac, mMfgId, mDevType, mUniversalRev, mDevUid);

            // A "COMMON" DD name selects the generic session. Its package id comes from the
            // universal revision, e.g. universalRev 7 gives "000026.0080.07". Otherwise the
            // chosen DD is used (the device's own, its reference or a similar one).
            mGenericMenu = "COMMON".equals(mDdFileName);
            // The revision is printed as two uppercase hex digits, so universalRev 10 gives the
            // suffix "0A" and 3 gives "03".
            String startPid = mGenericMenu
                    ? String.format(Locale.ROOT, "000026.0080.%02X", mUniversalRev)
                    : mDdFileName;
            // Loading and session creation run off the main thread; the menu fills when the posted
            // completion arrives.
            startTextSessionAsync(startPid, mGenericMenu);
            demoOffline = false;
            // Cleared after its only use so the field carries no DD name later.
            mDdFileName = "";
        }

        // The navigation bar color follows the status bar, which is visible only for real devices.
        getWindow().setNavigationBarColor(getColor(
                binding.statusBar.getVisibility() == View.VISIBLE
                        ? R.color.surface_bar : R.color.surface_page));

        // 离线示例：立即刷新一次菜单
        if (demoOffline) {
            // The demo has no asynchronous session to wait for, so the list, path and wizard bar
            // are filled at once.
            onMenuChanged();
        }
    }

    private void initStatusBarIcon() {
        // Captured before any tintLinkIcon call so it is the layout's own tint; a layout without a
        // tint falls back to the secondary icon color.
        mLinkNormalTint = binding.imgUsb.getImageTintList();
        if (mLinkNormalTint == null) {
            mLinkNormalTint = ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.icon_secondary));
        }
        // Uses the last sticky modem state; before any DeviceStateUpdate the tap does nothing.
        // Below 20 an alert warns of low battery, otherwise a toast shows the level.
        binding.imgBattery.setOnClickListener(v -> {
            AdapterEvent.DeviceStateUpdate state = EventBus.getDefault()
                    .getStickyEvent(AdapterEvent.DeviceStateUpdate.class);
            if (state == null) {
                return;
            }
            if (state.mBatteryLevel < 20) {
                UiUtils.Alert(getString(R.string.dialog_title_warn),
                        getString(R.string.alert_395_low_battery, state.mBatteryLevel));
            } else {
                UiUtils.quickToast(getString(R.string.status_battery, state.mBatteryLevel));
            }
        });
        binding.imgResistor.setOnClickListener(v -> {
            UiUtils.quickToast(R.string.status_resistor_state);
        });
        binding.imgDcs.setOnClickListener(v -> {
            UiUtils.quickToast(R.string.found_primary_master);
        });
        binding.imgElectric.setOnClickListener(v -> {
            AdapterEvent.DeviceStateUpdate state = EventBus.getDefault()
                    .getStickyEvent(AdapterEvent.DeviceStateUpdate.class);
            if (state == null) {
                return;
            }
            // An alert appears only when output state and switch state disagree; when they match a
            // toast shows the power state.
            if (state.mPowerOutputState != state.mPowerSwitchState) {
                MyWidget.getInstance().messageBox(
                        getString(R.string.status_power_output_alert),
                        MyWidget.DialogType.MESSAGE);
            } else {
                UiUtils.quickToast(getString(R.string.status_power_state));
            }
        });
        binding.imgCloud.setOnClickListener(v -> showRemoteLinkInfo());
        binding.imgUsb.setOnClickListener(v -> showUsbLinkInfo());
        binding.imgAmmeter.setOnClickListener(v -> {
            UiUtils.quickToast(R.string.status_ammeter);
        });
        binding.textBarRealAo.setOnClickListener(v -> {
            UiUtils.quickToast(R.string.status_ammeter);
        });
        binding.imgBle.setOnClickListener(v -> showBleLinkInfo());
        binding.imgVarLock.setOnClickListener(v -> {
            UiUtils.quickToast(getString(R.string.status_var_lock));
        });
        binding.textIconPv.setOnClickListener(v -> {
            UiUtils.quickToast(getString(R.string.pv));
        });
        binding.textIconAo.setOnClickListener(v -> {
            UiUtils.quickToast(getString(R.string.ao));
        });
    }

    /**
     * Runs on every resume and only hides the ammeter views; nothing in this class shows them
     * again.
     */
    private void startAmDetect() {
        binding.textBarRealAo.setVisibility(View.GONE);
        binding.imgAmmeter.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Balanced by unregister in onPause; sticky subscribers receive the latest events here,
        // which restores icons and flags after a resume.
        EventBus.getDefault().register(this);
        boolean usbConnected = isUsbConnected();
        boolean bleConnected = isBleConnected();
        // A live USB or BLE adapter starts a LinkMonitor session so link health events follow.
        if (usbConnected || bleConnected) {
            LinkMonitor.startSession();
        }
        // REMOTE or LOCAL stays as set by the last ConnectionTo event; only other states are
        // rebuilt from the adapters.
        if (mLastLink != AdapterEvent.ConnectionTo.REMOTE
                && mLastLink != AdapterEvent.ConnectionTo.LOCAL) {
            renderLinkIcons(usbConnected, bleConnected);
        }
        if (DdHartAdapterTransport.hasOtherMasterSeen()) {
            binding.imgDcs.setVisibility(View.VISIBLE);
        }

        // Set on resume and cleared on pause, so init progress only reaches the ring while the
        // page is in front.
        HhcNative.setDdProgressListener(mProgressListener);

        resetStatusBar();

        startAmDetect();

        // Removing before posting keeps a single busyPoll chain even when onResume repeats.
        mHandler.removeCallbacks(busyPoll);
        mHandler.post(busyPoll);
        startPvAoPolling();
        // The hint rotator runs only with a loaded DD outside catalog browsing, the same rule
        // updateNluFabVisibility applies.
        if (mNluHintRotator != null && HhcNative.hasLoadedDd() && !HhcNative.isBrowsing()) {
            mNluHintRotator.start();
        }
    }

    /** 关闭加载对话框 */
    private void dismissLoadDialog() {
        // Setting the field to null matters: updateProgressRing and onReloadClicked treat a
        // non-null dialog as loading in progress.
        if (mLoadProgress != null) {
            mLoadProgress.dismiss();
        }
        mLoadProgress = null;
    }

    /** 沿异常因果链（最多 8 层）查找 ApiException。 */
    private static DdRemoteApi.ApiException findApiException(Throwable e) {
        // The depth limit of 8 also ends on cause cycles; for example a wrapper whose cause is an
        // IO error caused by an ApiException returns that ApiException at depth 2.
        int depth = 0;
        for (Throwable c = e; c != null && depth < 8; c = c.getCause(), depth++) {
            if (c instanceof DdRemoteApi.ApiException) {
                return (DdRemoteApi.ApiException) c;
            }
        }
        return null;
    }

    /** 后台加载文本 DD 包并建立新引擎会话，完成后初始化菜单。 */
    private void startTextSessionAsync(String ddId, boolean generic) {
        // The connecting dialog is stored first, so updateProgressRing hides the ring and the
        // reload icon while it is open.
        mLoadProgress = UiUtils.showConnecting(this, getString(R.string.initializing));
        updateProgressRing();
        new Thread(() -> {
            try {
                // Any leftover engine session is unloaded before the new one; failures are logged
                // and loading continues.
                HhcNative.unloadDevice();
            } catch (Throwable t) {
                V6Log.w(TAG, "卸载旧会话失败（忽略）: " + t);
            }
            DdPackage pkg = null;
            Throwable dlFailed = null;
            try {
                // Download or lookup errors are kept separately from adapter errors so the
                // completion can pick the license dialogs or the load-failed dialog.
                pkg = XddStore.ensurePackage(this, ddId, mMfgId, mDevType, mDevRev, mUniversalRev, generic);
            } catch (Throwable t) {
                dlFailed = t;
            }
            DdTextSessionAdapter adapter = null;
            Throwable fail = null;
            // The adapter is only attempted when a package came back.
            if (pkg != null) {
                try {
                    adapter = new DdTextSessionAdapter(this, pkg, generic,
                            mPollAddr, mMfgId, mDevType, mDevUid);
                } catch (Throwable t) {
                    fail = t;
                }
            }
            // Effectively final copies so the main-thread lambda can read the worker's results.
            DdTextSessionAdapter ok = adapter;
            Throwable err = fail;
            Throwable dlErr = dlFailed;
            mHandler.post(() -> {
                dismissLoadDialog();
                // A finishing, destroyed or replaced page ignores the result; the dialog is
                // dismissed first so it never outlives the page.
                if (isFinishing() || isDestroyed() || sAlive != this) {
                    return;
                }
                if (ok == null) {
                    if (dlErr != null) {
                        V6Log.w(TAG, "DD 加载失败 ddId=" + ddId + ": " + dlErr);
                        // 许可范围不足：按许可类型引导，关闭后退出本页
                        DdRemoteApi.ApiException apx = findApiException(dlErr);
                        // Only error code 2014 takes the license route, and every dialog on it
                        // finishes the page when closed: a required license from the error data
                        // shows the scope dialog, a lite scope shows the lite dialog, anything
                        // else the advanced-locked dialog.
                        if (apx != null && apx.code == 2014) {
                            String license = TrialGate.requiredLicense(apx.data);
                            // The profile from the error data is stored before getLicenseScope is
                            // consulted, so the lite check sees the updated scope.
                            if (apx.data != null) {
                                LoginSession.updateProfile(apx.data);
                            }
                            if (!license.isEmpty()) {
                                TrialGate.showScopeRequired(this, license, this::finish);
                            } else if ("lite".equals(LoginSession.getLicenseScope())) {
                                TrialGate.showLiteScopeRequired(this, "", this::finish);
                            } else {
                                TrialGate.showAdvancedLocked(this, Entitlement.blockReason(this),
                                        Entitlement.blockExpiresAt(this), this::finish);
                            }
                            return;
                        }
                        // Other load errors get a non-cancelable dialog whose OK button finishes
                        // the page.
                        new MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.dd_load_failed_title)
                                .setMessage(DdLoadError.message(this, dlErr))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                                .show();
                    } else {
                        // Reached when the package loaded but the session adapter could not be
                        // built; the error alert is shown and the page finishes.
                        V6Log.w(TAG, "新引擎菜单初始化失败: " + err);
                        UiUtils.Alert(getString(R.string.dialog_title_error),
                                getString(R.string.dd_session_failed, "text", String.valueOf(err)));
                        finish();
                    }
                    return;
                }
                // Installs the adapter as the engine session before any menu call so later
                // HhcNative calls go to it.
                HhcNative.setDdSession(ok);
                mDdId = ok.ddPackage().getName();
                DdDeviceIdentity ident = ok.deviceIdentity();
                if (ident != null) {
                    // Formats the device identity in hex, e.g. manufacturer 0x1A, device type
                    // 0x1234, device revision 3 and DD revision 1 give "00001A.1234.0301".
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(
                            String.format(Locale.ROOT, "%06X.%04X.%02X%02X",
                                    ident.getManufacturer(), ident.getDeviceType(),
                                    ident.getDeviceRevision(), ident.getDdRevision()));
                }
                // 会话建立后再检查一次是否已见第三主站
                mHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (DdHartAdapterTransport.hasOtherMasterSeen()) {
                        binding.imgDcs.setVisibility(View.VISIBLE);
                    }
                });
                binding.barNluInput.setVisibility(View.VISIBLE);
                V6Log.i(TAG, "新引擎菜单已启用 ddId=" + ddId + (generic ? "（通用）" : ""));
                V6Log.i(TAG, "文本 DD 模式：旧引擎不装载，已卸载残留会话");
                updatePathBar();
                mDdMenuAdapter.update();
                // Zero marks initialization started: the ring shows 0% and oldEngineBusy blocks
                // methods and reloads until initialize() returns.
                mInitPercent = 0;
                updateProgressRing();
                // initialize() runs on its own thread; progress arrives through mProgressListener,
                // and completion posts back to the main thread.
                new Thread(() -> {
                    ok.initialize();
                    mHandler.post(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        if (sAlive != this) return;
                        // Completion clears the init state, unblocks polling and editing, redraws
                        // the menu and prepares NLU for the new package.
                        mInitPercent = -1;
                        mDdRootMenuInited = true;
                        updateProgressRing();
                        onMenuChanged();
                        prepareNluForSession();
                    });
                }, "dd-text-init").start();
            });
        }, "dd-text-load").start();
    }

    @Override
    protected void onDestroy() {
        dismissLoadDialog();
        stopPvAoPolling();
        // shutdownNow interrupts a read in progress and drops queued refreshes; the transport is
        // released right after.
        mPvAoExecutor.shutdownNow();
        mPvAoTransport = null;
        // The field is nulled before stopping so NLU callbacks arriving later see no fab.
        NluFab fab = mNluFab;
        mNluFab = null;
        if (mNluPanel != null) {
            mNluPanel.dismiss();
            mNluPanel = null;
        }
        if (fab != null) {
            fab.stop();
        }
        if (mNluHintRotator != null) {
            mNluHintRotator.stop();
            mNluHintRotator = null;
        }
        // Only the page still registered as alive tears down shared state; a newer page that
        // already replaced sAlive keeps its session.
        if (sAlive == this) {
            sAlive = null;
            // 仅真正退出时卸载会话并停止总线监听
            if (isFinishing()) {
                HhcNative.setDdSession(null);
                HhcNative.unloadDevice();
                DdHartAdapterTransport.stopBusMonitor();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending remote log lines are sent whenever the page leaves the screen.
        NetLogUtils.flush();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNluFab != null) {
            mNluFab.stopShine();
            mNluFab.stop();
        }
        if (mNluHintRotator != null) {
            mNluHintRotator.stop();
        }
        // Unregistering here means events are missed while paused; the sticky ones are redelivered
        // on the next register.
        EventBus.getDefault().unregister(this);
        HhcNative.setDdProgressListener(null);

        // Both chains stop here and restart in onResume.
        try {
            mHandler.removeCallbacks(busyPoll);
            stopPvAoPolling();
        } catch (Exception ignored) { }
    }

    // ================================================================ // 菜单操作
    // ================================================================ //

    /** 引擎初始化中或忙 */
    private boolean oldEngineBusy() {
        // True during text-session initialization (mInitPercent 0..99) or while the busy flag is
        // set.
        return mInitPercent >= 0 || mEngineBusy;
    }

    /** 同步进度环：初始化时显示百分比，忙时显示不定进度，空闲时显示重载图标。 */
    private void updateProgressRing() {
        // Before the options menu is inflated there is nothing to update; onCreateOptionsMenu
        // syncs the ring once it exists.
        if (mProgressIcon == null) {
            return;
        }
        // 离线示例：不显示进度环
        if (mConnectType == Device.DeviceType.DEMO_XMTR) {
            mProgressIcon.setVisible(false);
            return;
        }
        View cv = mProgressIcon.getActionView();
        if (cv == null) {
            return;
        }
        View ring = cv.findViewById(R.id.dd_progress_ring);
        TextView pct = cv.findViewById(R.id.dd_progress_text);
        if (!(ring instanceof CircularProgressIndicator)) {
            return;
        }
        CircularProgressIndicator ind = (CircularProgressIndicator) ring;
        // Three outcomes: init in progress shows a determinate ring with percent, busy without
        // init an indeterminate ring, and idle with no load dialog the reload icon.
        boolean initing = mInitPercent >= 0;
        // 加载对话框显示期间不显示进度环
        boolean show = mLoadProgress == null && (initing || mEngineBusy);
        mProgressIcon.setVisible(true);
        View reload = cv.findViewById(R.id.dd_reload_icon);
        if (reload != null) {
            // The reload icon stays hidden while the load dialog is open, so no reload can start
            // during loading.
            reload.setVisibility(!show && mLoadProgress == null ? View.VISIBLE : View.GONE);
        }
        if (!show) {
            ind.setVisibility(View.INVISIBLE);
            if (pct != null) {
                pct.setVisibility(View.INVISIBLE);
            }
            return;
        }
        ind.setVisibility(View.VISIBLE);
        if (initing) {
            ind.setIndeterminate(false);
            // Animated update to the latest percent, e.g. 37 shows "37%" in the center text.
            ind.setProgressCompat(mInitPercent, true);
            if (pct != null) {
                pct.setText(mInitPercent + "%");
                pct.setVisibility(View.VISIBLE);
            }
        } else {
            ind.setIndeterminate(true);
            if (pct != null) {
                pct.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called every 300 ms by busyPoll and by BusyStateChange events; the last writer wins until
     * the next poll.
     */
    private void setProgressBusyState(boolean busy) {
        mEngineBusy = busy;
        updateProgressRing();
    }

    @Override
    public void showMethodMenu(MethodMenuUi.Request request) {
        if (isFinishing() || isDestroyed()) {
            request.finishAbort();
            return;
        }
        new MethodMenuFragment().show(getSupportFragmentManager(), "method_menu");
    }

    /** @param batteryLevel 0~100(%) */
    private void updateBatteryStatus(int batteryLevel) {
        if (batteryLevel > 80) {
            binding.imgBattery.setImageResource(R.drawable.ic_battery_90);
            binding.imgBattery.setImageTintList(iconTintNormal);
        } else if (batteryLevel > 60) {
            binding.imgBattery.setImageResource(R.drawable.ic_battery_75);
            binding.imgBattery.setImageTintList(iconTintNormal);
        } else if (batteryLevel > 40) {
            binding.imgBattery.setImageResource(R.drawable.ic_battery_50);
            binding.imgBattery.setImageTintList(iconTintNormal);
        } else {
            binding.imgBattery.setImageResource(R.drawable.ic_battery_25);
            binding.imgBattery.setImageTintList(iconTintWarning);
        }
    }

    private void updatePowerStatus(boolean isOn) {
        if (!isOn) {
            binding.imgElectric.setImageTintList(iconTintWarning);
        } else {
            binding.imgElectric.setImageTintList(iconTintNormal);
        }
    }

    // ================================================================ // EventBus
    // ================================================================ //

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.HartL2ChannelStateChange e) {
        if (!e.opened && mConnectType != Device.DeviceType.BLE_MODEM) {
            binding.imgBattery.setVisibility(View.GONE);
            binding.imgResistor.setVisibility(View.GONE);
            binding.imgElectric.setVisibility(View.GONE);
        }
    }

    /** 连接通道变化：更新链路图标，NULL 事件与实际连接状态核对 */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdapterEvent.ConnectionTo change) {
        if (change.equals(AdapterEvent.ConnectionTo.REMOTE)) {
            mLastLink = change;
            binding.imgCloud.setVisibility(View.VISIBLE);
            binding.imgUsb.setVisibility(View.GONE);
            binding.imgBle.setVisibility(View.GONE);
            tintLinkIcon(binding.imgCloud);
            return;
        }
        if (change.equals(AdapterEvent.ConnectionTo.LOCAL)) {
            mLastLink = change;
            binding.imgCloud.setVisibility(View.GONE);
            binding.imgUsb.setVisibility(View.GONE);
            binding.imgBle.setVisibility(View.GONE);
            return;
        }
        boolean usbLive = isUsbConnected();
        boolean bleLive = isBleConnected();
        renderLinkIcons(usbLive, bleLive);
        // A NULL event while an adapter still reports connected is treated as outdated and only
        // logged; a toast appears only when neither link is up.
        if (change.equals(AdapterEvent.ConnectionTo.NULL)) {
            if (!usbLive && !bleLive) {
                UiUtils.quickToast(R.string.connect_state_closed);
            } else {
                V6Log.w(TAG, "忽略过期的 NULL 链路事件：USB=" + usbLive + " BLE=" + bleLive);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LinkMonitor.Event event) {
        // In remote mode only remote UDP events count.
        if (mLastLink == AdapterEvent.ConnectionTo.REMOTE
                && event.channel != LinkChannel.REMOTE_UDP) {
            return;
        }
        // For a local adapter link, an event from a different known channel than the active
        // adapter's is ignored; UNKNOWN on either side lets it through.
        if (mLastLink != AdapterEvent.ConnectionTo.REMOTE
                && mLastLink != AdapterEvent.ConnectionTo.LOCAL) {
            LinkChannel ch = DdHartAdapterTransport.channelOf(DdMethodRuntime.activeAdapter());
            if (ch != LinkChannel.UNKNOWN && event.channel != LinkChannel.UNKNOWN
                    && ch != event.channel) {
                return;
            }
        }
        if (event.channel == LinkChannel.REMOTE_UDP) {
            binding.imgCloud.setVisibility(View.VISIBLE);
            tintLinkIcon(binding.imgCloud);
        } else if (mLastLink != AdapterEvent.ConnectionTo.REMOTE
                && mLastLink != AdapterEvent.ConnectionTo.LOCAL) {
            renderLinkIcons(isUsbConnected(), isBleConnected());
        }
        // A LOST state alerts once; any non-LOST event re-arms the alert for the next loss.
        if (event.state == LinkMonitor.State.LOST) {
            if (!mLinkLostNotified) {
                mLinkLostNotified = true;
                UiUtils.Alert(
                        LinkFaultNotice.title(this, event.channel),
                        LinkFaultNotice.message(this, event.channel, event.fault));
            }
        } else {
            mLinkLostNotified = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.DeviceRestartingEvent event) {
        UiUtils.quickToast(event.restarting
                ? R.string.device_restarting_hint
                : R.string.device_restart_done);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.BurstModeEvent event) {
        // Only switching burst on (onOff 1) with a non-empty UID opens the prompt; other burst
        // events are ignored.
        if (event.onOff != 1 || event.uid == null || event.uid.length == 0) {
            return;
        }
        BurstPrompt.show(this, event.uid, event.command);
    }

    private static boolean isUsbConnected() {
        UsbHartAdapter u = UsbHartAdapter.peekDefault();
        return u != null && u.isConnected();
    }

    private static boolean isBleConnected() {
        BleHartAdapter b = BleHartAdapter.getDefault();
        return b != null && b.isConnected();
    }

    /**
     * Guards the lost-link alert so repeated LOST events show it once; reset by the next non-LOST
     * event.
     */
    private boolean mLinkLostNotified;

    /**
     * BLE wins over USB when both are live; with neither live the stored link becomes NULL, so the
     * next refresh recomputes the icons again.
     */
    private void renderLinkIcons(boolean usbLive, boolean bleLive) {
        binding.imgCloud.setVisibility(View.GONE);
        binding.imgUsb.setVisibility(usbLive ? View.VISIBLE : View.GONE);
        binding.imgBle.setVisibility(bleLive ? View.VISIBLE : View.GONE);
        if (usbLive) {
            tintLinkIcon(binding.imgUsb);
        }
        if (bleLive) {
            tintLinkIcon(binding.imgBle);
        }
        mLastLink = bleLive
                ? AdapterEvent.ConnectionTo.BLE
                : usbLive ? AdapterEvent.ConnectionTo.USB : AdapterEvent.ConnectionTo.NULL;
    }

    /**
     * Colors follow the global LinkMonitor state: hard-coded tints for LOST and DEGRADED, the
     * captured normal tint otherwise.
     */
    private void tintLinkIcon(ImageView icon) {
        LinkMonitor.State st = LinkMonitor.state();
        if (st == LinkMonitor.State.LOST) {
            icon.setImageTintList(ColorStateList.valueOf(0xFFD32F2F));
        } else if (st == LinkMonitor.State.DEGRADED) {
            icon.setImageTintList(ColorStateList.valueOf(0xFFFFA000));
        } else {
            icon.setImageTintList(mLinkNormalTint);
        }
    }

    /**
     * A toast when connected and healthy, an alert otherwise, so problems need dismissal; the
     * serial number is appended only when known.
     */
    private void showUsbLinkInfo() {
        UsbHartAdapter u = UsbHartAdapter.getDefault();
        boolean connected = u != null && u.isConnected();
        StringBuilder msg = new StringBuilder(getString(connected
                ? R.string.status_usb_adapter_connected
                : R.string.status_usb_adapter_disconnected));
        String sn = u == null ? null : u.getSn();
        if (sn != null && !sn.isEmpty()) {
            msg.append(" · SN[").append(sn).append(']');
        }
        appendLinkState(msg);
        if (connected && LinkMonitor.state() == LinkMonitor.State.OK) {
            UiUtils.quickToast(msg.toString());
        } else {
            UiUtils.Alert(getString(R.string.link_status_title), msg.toString());
        }
    }

    private void showBleLinkInfo() {
        BleHartAdapter b = BleHartAdapter.getDefault();
        boolean connected = b != null && b.isConnected();
        // An RSSI of 0, also used when no adapter exists, is shown as unknown.
        int rssi = b == null ? 0 : b.getRssi();
        String rssiText = rssi == 0
                ? getString(R.string.status_ble_rssi_unknown)
                : getString(R.string.status_ble_rssi, rssi);
        StringBuilder msg = new StringBuilder(getString(connected
                ? R.string.status_ble_connected
                : R.string.status_ble_disconnected));
        msg.append(" · ").append(rssiText);
        appendLinkState(msg);
        if (connected && LinkMonitor.state() == LinkMonitor.State.OK) {
            UiUtils.quickToast(msg.toString());
        } else {
            UiUtils.Alert(getString(R.string.link_status_title), msg.toString());
        }
    }

    private void showRemoteLinkInfo() {
        LinkMonitor.State st = LinkMonitor.state();
        String msg = LinkFaultNotice.remoteStatus(
                this, st, LinkMonitor.fault());
        if (st == LinkMonitor.State.OK) {
            UiUtils.quickToast(msg);
        } else {
            UiUtils.Alert(getString(R.string.link_remote_status_title), msg);
        }
    }

    /**
     * OK adds nothing; LOST adds a state line plus a hint line; any other state adds the degraded
     * line.
     */
    private void appendLinkState(StringBuilder msg) {
        LinkMonitor.State st = LinkMonitor.state();
        if (st == LinkMonitor.State.OK) {
            return;
        }
        msg.append('\n').append(getString(
                st == LinkMonitor.State.LOST
                        ? R.string.link_state_lost
                        : R.string.link_state_degraded));
        if (st == LinkMonitor.State.LOST) {
            msg.append('\n').append(getString(R.string.link_lost_hint));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.ScanStateChange event) {
        // Scanning takes over the AO view with the scan address at full opacity; the flag blocks
        // PV/AO rendering and polling until scanning ends.
        if (event.scanState) {
            mScanStatusActive = true;
            String text = getString(R.string.status_bar_scanning) + event.scanAddress;
            binding.textIconPv.setVisibility(View.GONE);
            binding.textBarPv.setVisibility(View.GONE);
            binding.textIconAo.setVisibility(View.GONE);
            binding.textBarAo.setVisibility(View.VISIBLE);
            binding.textBarAo.setAlpha(1f);
            binding.textBarAo.setText(text);
        } else {
            // On scan end the texts are cleared and the cached PV/AO values are rendered again.
            mScanStatusActive = false;
            binding.textBarPv.setText("");
            binding.textBarAo.setText("");
            renderPvAo();
        }
    }

    /** 离线时清空状态栏 PV/AO。 */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.OnlineStateChange event) {
        // Going offline drops the cached values and the failure count, so the bar empties until
        // new readings arrive.
        if (!event.onlineState) {
            mPvValue = null;
            mAoValue = null;
            mPvAoFailures = 0;
            binding.textBarPv.setText("");
            binding.textBarAo.setText("");
            renderPvAo();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.BusyStateChange event) {
        setProgressBusyState(event.busyState);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.DdActionFinish finish) {
        // 根菜单初始化动作完成
        if (finish.mitId == 32768) {
            mDdRootMenuInited = true;
        }
    }

    /** 菜单层或数据变化后刷新列表、向导栏、路径栏与自然语言入口。 */
    private void onMenuChanged() {
        refreshDdMenu();
        refreshWizardBar();
        updatePathBar();
        syncBrowseChrome();
        updateNluFabVisibility();
        // Online sessions already prepare NLU when initialization completes; this covers offline
        // loaded DDs, and repeats for the same package and language return early.
        if (!HhcNative.isOnlineMode() && HhcNative.hasLoadedDd() && !HhcNative.isBrowsing()) {
            prepareNluForSession();
        }
    }

    private void updateNluFabVisibility() {
        boolean show = HhcNative.hasLoadedDd() && !HhcNative.isBrowsing();
        // The floating button and glow are always hidden; only the inline input bar follows the
        // loaded-DD-and-not-browsing rule.
        binding.fabNlu.setVisibility(View.GONE);
        binding.fabNluGlow.setVisibility(View.GONE);
        binding.barNluInput.setVisibility(show ? View.VISIBLE : View.GONE);
        if (mNluHintRotator != null) {
            if (show) {
                mNluHintRotator.start();
            } else {
                mNluHintRotator.stop();
            }
        }
        if (mNluFab != null) {
            mNluFab.stopShine();
            mNluFab.stop();
        }
    }

    /** 为当前 DD 与语言准备语义包（已准备过则跳过），完成后更新提示。 */
    private void prepareNluForSession() {
        if (HhcNative.isBrowsing()) {
            return;
        }
        DdPackage pkg = HhcNative.currentDdPackage();
        String lang = HhcNative.currentDdLanguage();
        if (pkg == null || lang == null) {
            return;
        }
        // The package is compared by reference, so a reloaded package object triggers a new
        // preparation even with the same name.
        if (mNluPreparedPkg != null && mNluPreparedPkg == pkg && lang.equals(mNluPreparedLang)) {
            return;
        }
        // Recorded before the asynchronous prepare so a call arriving during preparation returns
        // early.
        mNluPreparedPkg = pkg;
        mNluPreparedLang = lang;
        NluController.get().prepare(pkg, lang, (ok, error) -> {
            if (!ok) {
                V6Log.w(TAG, "NLU Pack 构建失败: " + error);
                return;
            }
            // Hints come from the prepared pack and feed the fab, the rotator and the panel
            // together.
            List<NluFab.Hint> hints = NluHints.build(this, NluController.get().pack());
            if (mNluFab != null) {
                mNluFab.setHints(hints);
                if (mNluPanel == null || !mNluPanel.isShowing()) {
                    mNluFab.start();
                }
            }
            // The two lists are rebuilt in step so index i of the displayed hints matches index i
            // of the prefills, which currentInlineSuggestion depends on.
            mNluInlineHints.clear();
            mNluInlinePrefills.clear();
            for (NluFab.Hint hint : hints) {
                mNluInlineHints.add(getString(R.string.nlu_input_hint, hint.prefill));
                mNluInlinePrefills.add(hint.prefill);
            }
            if (mNluHintRotator != null) {
                mNluHintRotator.setHints(mNluInlineHints);
            }
            if (mNluPanel != null) {
                mNluPanel.setHints(mNluInlineHints, mNluInlinePrefills);
            }
        });
        // An open panel is told about the DD change synchronously, before the asynchronous
        // preparation finishes.
        if (mNluPanel != null) {
            mNluPanel.onDdChanged();
        }
    }

    /** 重建面包屑路径栏。 */
    private void updatePathBar() {
        // Hidden when neither browsing nor a DD is loaded; otherwise rebuilt from scratch on every
        // call.
        boolean browsing = HhcNative.isBrowsing();
        boolean hasLoadedDd = HhcNative.hasLoadedDd();
        if (!browsing && !hasLoadedDd) {
            binding.barDdPath.setVisibility(View.GONE);
            return;
        }
        binding.barDdPath.setVisibility(View.VISIBLE);
        binding.layoutDdPath.removeAllViews();
        // Online sessions outside browsing label the root "C:/" for the generic session or "A:/"
        // otherwise; browsing and offline use "/". A path of Setup and Basic gives crumbs at
        // depths 0, 1 and 2.
        String root = !browsing && HhcNative.isOnlineMode()
                ? (HhcNative.isGenericSession() ? "C:/" : "A:/")
                : "/";
        addBreadcrumb(root, () -> jumpToBreadcrumb(0, browsing));
        String[] path = HhcNative.getPath();
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                addBreadcrumbSeparator();
            }
            // Copied per iteration so each crumb's lambda keeps its own depth.
            int depth = i + 1;
            addBreadcrumb(path[i], () -> jumpToBreadcrumb(depth, browsing));
        }
        // Scrolling is posted so it runs after the new crumbs are laid out, keeping the deepest
        // crumb visible.
        binding.scrollDdPath.post(() -> binding.scrollDdPath.fullScroll(View.FOCUS_RIGHT));
    }

    /** 浏览目录时显示搜索栏与排序项，筛选被清空时同步清空输入框。 */
    private void syncBrowseChrome() {
        // Called from onCreateOptionsMenu too, so the check tolerates a call before binding
        // exists.
        if (binding == null) {
            return;
        }
        boolean browsing = HhcNative.isBrowsing();
        binding.barDdSearch.setVisibility(browsing ? View.VISIBLE : View.GONE);
        if (mSortIcon != null) {
            mSortIcon.setVisible(browsing);
        }
        if (!browsing) {
            return;
        }
        String filter = HhcNative.getBrowseFilter();
        String text = binding.editDdFilter.getText().toString();
        // Only an engine-side empty filter with leftover text clears the box; the suppress flag
        // keeps the watcher from sending the clear back.
        if (filter.isEmpty() && !text.isEmpty()) {
            mSuppressFilterWatcher = true;
            binding.editDdFilter.setText("");
            mSuppressFilterWatcher = false;
        }
    }

    private void showBrowseSortDialog() {
        if (!HhcNative.isBrowsing()) {
            return;
        }
        String[] items = new String[] {
                getString(R.string.dd_catalog_sort_name_asc),
                getString(R.string.dd_catalog_sort_name_desc),
                getString(R.string.dd_catalog_sort_id_asc),
                getString(R.string.dd_catalog_sort_id_desc)
        };
        int checked;
        // Sort key 2 means by id and anything else by name; for example key 2 descending checks
        // option 3.
        if (HhcNative.getBrowseSortKey() == 2) {
            checked = HhcNative.getBrowseSortDesc() ? 3 : 2;
        } else {
            checked = HhcNative.getBrowseSortDesc() ? 1 : 0;
        }
        // 选项 0/1 按名称，2/3 按 ID；奇数项为降序
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dd_catalog_sort)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Maps back: options 0 and 1 send key 1, options 2 and 3 send key 2, and odd
                    // options sort descending, e.g. option 3 calls setBrowseSort(2, true).
                    HhcNative.setBrowseSort(which < 2 ? 1 : 2, (which & 1) == 1);
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Crumbs with a click action get the theme's borderless ripple; a null action leaves plain
     * text.
     */
    private void addBreadcrumb(String text, Runnable onClick) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(13f);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(4), dp(6), dp(4), dp(6));
        view.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        if (onClick != null) {
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
            view.setBackgroundResource(value.resourceId);
            view.setOnClickListener(v -> onClick.run());
        }
        binding.layoutDdPath.addView(view);
    }

    private void addBreadcrumbSeparator() {
        TextView view = new TextView(this);
        view.setText("/");
        view.setTextSize(13f);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(2), dp(6), dp(2), dp(6));
        view.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        binding.layoutDdPath.addView(view);
    }

    /**
     * Uses the browsing flag captured when the bar was built, so a crumb jumps within the mode it
     * was created in; a non-zero return shows a toast and leaves the page unchanged.
     */
    private void jumpToBreadcrumb(int depth, boolean browsing) {
        if (blockedByRunningMethod()) {
            return;
        }
        int rc = browsing ? HhcNative.jumpBrowseDepth(depth) : HhcNative.jumpToDepth(depth);
        if (rc != 0) {
            UiUtils.quickToast(R.string.path_unavailable);
            return;
        }
        onMenuChanged();
    }

    /** 对象状态变化：菜单变化刷新整页，变量变化仅在属于当前菜单时刷新。 */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.MitStateChange event) {
        // While the method menu is open the engine holds the method's session, so object changes
        // are not applied to this page.
        if (MethodMenuUi.isShowing()) {
            return;
        }
        // The engine decides the type: a menu change redraws everything, a variable change only
        // matters if that variable is on screen.
        int type = HhcNative.getItemType(event.mitId);
        if (type == MitObjectType.MENU) {
            onMenuChanged();
        } else if (type == MitObjectType.VAR) {
            onVarChanged(event.mitId);
        }
    }

    private void onVarChanged(int mitId) {
        // A linear scan of the visible rows; variables elsewhere are ignored.
        if (inCurrentMenu(mitId)) {
            refreshDdMenu();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.DualMasterFound found) {
        binding.imgDcs.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HhcNativeEvent.BusBusyEvent event) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // At most one toast per 3 s: events at 0, 1000 and 3500 ms toast at 0 and 3500, while the
        // DCS icon is shown only on those same accepted events.
        long now = System.currentTimeMillis();
        if (now - mLastBusBusyToastAt < BUS_BUSY_TOAST_MIN_INTERVAL_MS) {
            return;
        }
        mLastBusBusyToastAt = now;
        binding.imgDcs.setVisibility(View.VISIBLE);
        UiUtils.quickToast(R.string.bus_busy_hint);
    }

    /** BLE 调制解调器状态：电池、电阻、供电与回路电流。 */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdapterEvent.DeviceStateUpdate update) {
        // Only BLE modem pages show modem state.
        if (mConnectType != Device.DeviceType.BLE_MODEM) {
            return;
        }
        // 255 means no battery level to show, so the icon is hidden.
        if (update.mBatteryLevel == 255) {
            binding.imgBattery.setVisibility(View.GONE);
        } else {
            binding.imgBattery.setVisibility(View.VISIBLE);
            updateBatteryStatus(update.mBatteryLevel);
        }
        // The resistor icon shows whenever the resistor state or the power switch is on.
        if (!update.mResistorState && !update.mPowerSwitchState) {
            binding.imgResistor.setVisibility(View.GONE);
        } else {
            binding.imgResistor.setVisibility(View.VISIBLE);
        }
        if (update.mPowerSwitchState) {
            binding.imgElectric.setVisibility(View.VISIBLE);
            updatePowerStatus(update.mPowerOutputState);
        } else {
            binding.imgElectric.setVisibility(View.GONE);
        }
        // Loop current goes to the AO view only when the modem supports it and the setting equals
        // 1; the raw value is divided by 1000, so 4000 prints as 4.0.
        if (update.mSupportLoopCurrent && MySettings.getVarInStatusBar() == 1) {
            if (update.mPowerOutputState) {
                binding.textBarAo.setText(getString(R.string.status_loop_current,
                        update.mLoopCurrent / 1000f));
            } else {
                binding.textBarAo.setText(null);
            }
        }
    }

    private void checkBleConnection() {
        BleHartAdapter ba = BleHartAdapter.getDefault();
        if (null != ba) {
            ba.isConnected();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_dd_option_menu, menu);
        // The items are stored before setProgressBusyState and syncBrowseChrome run, since both
        // return early while these fields are null.
        mProgressIcon = menu.findItem(R.id.action_dd_busy);
        mSortIcon = menu.findItem(R.id.action_dd_sort);
        View cv = mProgressIcon.getActionView();
        if (cv != null) {
            cv.setOnClickListener(v -> onReloadClicked());
        }
        setProgressBusyState(false);
        syncBrowseChrome();
        return true;
    }

    /** 点击进度环位置：空闲时强制重读当前层。 */
    private void onReloadClicked() {
        // Reload is refused in the demo and whenever a method, busy engine, load dialog or
        // initialization is active.
        if (mConnectType == Device.DeviceType.DEMO_XMTR) {
            return;
        }
        if (mMethodRunning.get() || mEngineBusy
                || mLoadProgress != null || mInitPercent >= 0) {
            return;
        }
        HhcNative.readCurrentLayerForceAsync();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow uses the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            moveUp();
            return true;
        }
        if (item.getItemId() == R.id.action_dd_sort) {
            showBrowseSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getPath() {
        StringBuilder result = new StringBuilder();
        String[] path = HhcNative.getPath();
        // Online loaded sessions outside browsing give e.g. "A:/Setup/Basic"; otherwise every
        // segment gets a leading slash, e.g. "/Setup/Basic", and an empty path gives "".
        if (HhcNative.hasLoadedDd() && HhcNative.isOnlineMode() && !HhcNative.isBrowsing()) {
            result.append(HhcNative.isGenericSession() ? "C:/" : "A:/");
            for (int i = 0; i < path.length; i++) {
                if (i > 0) {
                    result.append('/');
                }
                result.append(path[i]);
            }
        } else {
            for (String str : path) {
                result.append('/').append(str);
            }
        }
        return result.toString();
    }

    private int dp(int value) {
        // Truncates toward zero; at density 2.75, dp(4) is 11 pixels.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void moveUp() {
        if (blockedByRunningMethod()) {
            return;
        }
        // In the demo, back leaves the page when no DD is open or an offline DD is already at its
        // top level.
        if (mDemoMenu && (!HhcNative.hasLoadedDd() || (!HhcNative.isOnlineMode() && HhcNative.getPath().length == 0))) {
            finish();
            return;
        }
        // At a root level the page closes; the device root confirms first, and any non-root level
        // just moves the engine up one level.
        if (HhcNative.isInRoot()) {
            if (HhcNative.isInDeviceRoot()) {
                String question = getString(R.string.alert_exit_device_menu);
                // An empty confirmation text skips the dialog and leaves at once.
                if (question.isEmpty()) {
                    HhcNative.moveUp();
                    finish();
                    return;
                }

                new MaterialAlertDialogBuilder(this)
                        .setMessage(R.string.alert_exit_device_menu)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            HhcNative.moveUp();
                            finish();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else {
                finish();
            }
        } else {
            HhcNative.moveUp();
        }
    }

    /**
     * Intercepts the back key to move up one menu level.
     *
     * @param keyCode the key code
     * @param msg     the key event
     * @return true, if handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back never falls through to the default handler, so it cannot close the page without
        // passing moveUp's checks.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveUp();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    // -------------------------------------------------------------- //
    // -------------------------------------------------------------- // 菜单
    // -------------------------------------------------------------- //

    private boolean inCurrentMenu(int id) {
        for (DdMenuItem item : mDdMenuList) {
            if (id == item.id) {
                return true;
            }
        }

        return false;
    }

    private void refreshDdMenu() {
        mDdMenuAdapter.update();
    }

    private void refreshWizardBar() {
        // Rebuilt on every menu change; wizard buttons run their method directly, without the
        // confirmation processMenu's method rows ask for.
        List<DdItem> actions = HhcNative.getWizardActions();
        binding.layoutWizard.removeAllViews();
        if (actions == null || actions.isEmpty()) {
            binding.scrollWizard.setVisibility(View.GONE);
            return;
        }
        for (DdItem item : actions) {
            MaterialButton btn = (MaterialButton) getLayoutInflater()
                    .inflate(R.layout.item_wizard_action, binding.layoutWizard, false);
            btn.setText(item.label);
            btn.setOnClickListener(v -> execMethodAsync(item.id, item.label));
            binding.layoutWizard.addView(btn);
        }
        binding.scrollWizard.setVisibility(View.VISIBLE);
    }

    private void resetStatusBar() {
        // Clears the texts and redraws from the cached values; the cache itself is kept.
        binding.textBarPv.setText("");
        binding.textBarAo.setText("");
        renderPvAo();
    }

    /** 方法执行后强制重读当前层。 */
    private void readCurrentLayerAfterChange() {
        HhcNative.readCurrentLayerForceAsync();
    }

    private void processMenu(int position) {
        // Sends the row position to the engine; the list redraw comes later through data-version
        // polling or state events.
        HhcNative.moveTo(position);
    }

    /** 先读取变量值，成功后再打开编辑。 */
    private void readVarThenEdit(int position) {
        // fromRead true on the second pass keeps a read that reports success from looping into
        // another read.
        int id = mDdMenuList.get(position).id;
        AlertDialog dlg = UiUtils.showConnecting(this, getString(R.string.reading_var));
        HhcNative.readVarAsync(id, (ok, rc) -> {
            dlg.dismiss();
            // The reading dialog is dismissed before the page checks so it never outlives the
            // page.
            if (isFinishing() || isDestroyed() || sAlive != this) {
                return;
            }
            if (!ok) {
                V6Log.w(TAG, "按需读变量失败 rc=" + rc + " id=" + id);
                UiUtils.Alert(getString(R.string.dialog_title_error), getString(R.string.var_read_failed));
                return;
            }
            onMenuChanged();
            processVar(position, true);
        });
    }

    private void processVar(int position) {
        processVar(position, false);
    }

    /** 变量因条件被禁用时提示原因并返回 true。 */
    private boolean showBlockedVarHint(DdMenuItem d) {
        // Only writableState 2 counts as blocked; the message depends on the writable flag.
        if (d == null || d.writableState != 2) {
            return false;
        }
        UiUtils.quickToast(d.writable ? R.string.my_widget_var_invalid : R.string.var_blocked_condition);
        return true;
    }


    private void processVar(int position, boolean fromRead) {
        if (position < 0 || position >= mDdMenuList.size()) {
            V6Log.w(TAG, "processVar 越界 position=" + position + " size=" + mDdMenuList.size());
            return;
        }
        DdMenuItem d = mDdMenuList.get(position);
        // The blocked-condition hint only applies online.
        if (HhcNative.isOnlineMode() && showBlockedVarHint(d)) {
            return;
        }
        // 只读位枚举：仅查看
        if (!d.writable && HhcNative.getVarType(d.id) == MitVarType.BIT_ENUMERATED.ordinal()) {
            if (!HhcNative.isOnlineMode()) {
                UiUtils.quickToast(R.string.msg_offline_read_only);
                return;
            }
            if (!mDdRootMenuInited) {
                UiUtils.Alert(R.string.msg_initializing);
                return;
            }
            // Both the row and the engine must report the value as read; otherwise the value is
            // read first and this method is re-entered.
            if (!fromRead && (!d.inited || !HhcNative.isVarInited(d.id))) {
                readVarThenEdit(position);
                return;
            }
            MyWidget.getInstance().showBitEnum(d.id, false);
            return;
        }
        // Writing needs both the row and the engine to allow it.
        if (!d.writable || !HhcNative.isVarWritable(d.id)) {
            UiUtils.quickToast(getString(R.string.read_only_var));
            return;
        }
        if (HhcNative.isOnlineMode()) {
            if (!mDdRootMenuInited) {
                UiUtils.Alert(R.string.msg_initializing);
                return;
            }
            if (!HhcNative.isOnlineMode()) {
                UiUtils.quickToast(R.string.msg_offline_read_only);
                return;
            }
            // 列表与引擎均已读到值才直接编辑，否则先读
            V6Log.i(TAG, "processVar id=" + d.id + " inited(行)=" + d.inited
                    + " inited(引擎)=" + HhcNative.isVarInited(d.id) + " value=" + d.value);
            // Same read-first rule as for bit enums, so the edit dialog always opens with a value
            // the engine has read.
            if (!fromRead && (!d.inited || !HhcNative.isVarInited(d.id))) {
                readVarThenEdit(position);
                return;
            }
        }
        if (!HhcNative.isOnlineMode()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        // Offline sessions were stopped just above, so the edit dialog opens only online.
        MyWidget.getInstance().setVarDialog(HhcNative.getVarRange(d.id), d.id);
    }

    private void processBit(int position) {
        if (position < 0 || position >= mDdMenuList.size()) {
            return;
        }
        DdMenuItem d = mDdMenuList.get(position);
        if (!HhcNative.isOnlineMode()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        if (!mDdRootMenuInited) {
            UiUtils.Alert(R.string.msg_initializing);
            return;
        }
        if (showBlockedVarHint(d)) {
            return;
        }
        // Only writable bit enums are blocked by a busy engine or running method; read-only ones
        // can still be viewed.
        if (d.writable && (HhcNative.getBusyState() || mMethodRunning.get())) {
            UiUtils.quickToast(R.string.msg_busy);
            return;
        }
        V6Log.op(String.format(Locale.ROOT, "查看/编辑位枚举 %s", d.label));
        MyWidget.getInstance().showBitEnum(d.id, d.writable);
    }

    /** 确认后执行菜单中的方法。 */
    private void processMethod(int position) {
        int id = mDdMenuList.get(position).id;
        String label = mDdMenuList.get(position).label;
        // An empty row label falls back to the engine's label so the confirm text and result
        // messages name the method.
        if (label == null || label.isEmpty()) {
            label = HhcNative.getLabel(id);
        }

        final String finalLabel = label;
        UiUtils.askDialog(getString(R.string.ask_exec_method, label), () -> execMethodAsync(id, finalLabel));
    }

    /**
     * 在后台线程执行方法，避免阻塞主线程。
     */
    private void execMethodAsync(int id, String label) {
        // 防重入：方法执行期间不允许并发执行
        if (!mMethodRunning.compareAndSet(false, true)) {
            UiUtils.quickToast(R.string.msg_busy);
            return;
        }
        if (mDdMenuAdapter != null) {
            mDdMenuAdapter.setRunningMethod(id);
        }

        new Thread(() -> {
            DdMethodRuntime.Result result;
            try {
                // Any throwable from the text session becomes an "unavailable" result, which is
                // expected to route to the legacy engine below.
                result = HhcNative.execMethodResult(id);
            } catch (Throwable t) {
                V6Log.w(TAG, "METHOD 的 DD 会话不可用: " + t);
                result = DdMethodRuntime.Result.unavailable();
            }
            if (result.newEngine) {
                final DdMethodRuntime.Result methodResult = result;
                mHandler.post(() -> {
                    try {
                        if (isFinishing() || isDestroyed() || sAlive != this) {
                            return;
                        }
                        // An abort due to lost communication shows an error; a deliberate abort is
                        // treated as normal completion and also advances the wizard. Either way
                        // the menu redraws and the current layer is reread.
                        if (methodResult.aborted()) {
                            if (methodResult.commFailed) {
                                V6Log.w(TAG, "新引擎方法因通信中断中止 id=" + id);
                                UiUtils.Alert(getString(R.string.dialog_title_error),
                                        getString(R.string.method_comm_aborted, label));
                            } else {
                                V6Log.i(TAG, "新引擎方法被主动中止（正常收尾）id=" + id);
                            }
                            // 主动中止时向导前进一步
                            if (!methodResult.commFailed) {
                                HhcNative.advanceWizard();
                            }
                            onMenuChanged();
                            readCurrentLayerAfterChange();
                            return;
                        }
                        // A non-aborted failure only alerts; the wizard does not advance and no
                        // reread is started.
                        if (!methodResult.ok()) {
                            V6Log.w(TAG, "新引擎执行方法失败 status=" + methodResult.statusCode + " builtin=" + methodResult.builtinReturnCode + " id=" + id);
                            UiUtils.Alert(getString(R.string.dialog_title_error),
                                    getString(R.string.method_exec_failed, label));
                            return;
                        }
                        NetLogUtils.submitLog(getMacOrAppId(), "METHOD %s", label);
                        UiUtils.quickToast(getString(R.string.method_exec_ok, label));
                        HhcNative.advanceWizard();
                        onMenuChanged();
                        readCurrentLayerAfterChange();
                    } finally {
                        try {
                            DdDialog.dismissDynamic();
                        } finally {
                            mMethodRunning.set(false);
                            if (mDdMenuAdapter != null) {
                                mDdMenuAdapter.setRunningMethod(-1);
                            }
                        }
                    }
                });
                return;
            }
            // The session already ran (or could not run) the method above; only the legacy engine
            // is left to try, so the method never runs twice.
            int status = DdEngine.execMethod(id);

            mHandler.post(() -> {
                try {
                    if (isFinishing() || isDestroyed() || sAlive != this) {
                        return;
                    }
                    // Code 17 is a deliberate abort and is handled like success, minus the toast
                    // and the log.
                    if (status == RC_METHOD_ABORTED) {
                        V6Log.i(TAG, "方法被主动中止（正常收尾）id=" + id);
                        onMenuChanged();
                        HhcNative.readCurrentLayerAsync();
                        return;
                    }
                    if (status != 0) {
                        V6Log.w(TAG, "执行方法失败 rc=" + status + " id=" + id);
                        UiUtils.Alert(getString(R.string.dialog_title_error),
                                getString(R.string.method_exec_failed, label));
                        return;
                    }
                    NetLogUtils.submitLog(getMacOrAppId(), "METHOD %s", label);
                    UiUtils.quickToast(getString(R.string.method_exec_ok, label));
                    onMenuChanged();
                    HhcNative.readCurrentLayerAsync();
                } finally {
                    // Cleared in finally so an early return for a stale page still unblocks later
                    // methods.
                    mMethodRunning.set(false);
                    if (mDdMenuAdapter != null) {
                        mDdMenuAdapter.setRunningMethod(-1);
                    }
                }
            });
        }, "dd-method").start();
    }

    // ================================================================ // 自然语言查询
    // ================================================================ //

    private final List<String> mNluInlineHints = new ArrayList<>();
    /**
     * Parallel to mNluInlineHints: the same index holds the prefill behind each displayed hint.
     */
    private final List<String> mNluInlinePrefills = new ArrayList<>();
    private NluHintRotator mNluHintRotator;
    private NluPanel mNluPanel;

    private void openNlu() {
        openNlu("");
    }

    private void openNlu(String hint) {
        openNlu(hint, null);
    }

    /** 从底部输入条打开面板；点提问按钮且无历史时直接提问当前提示。 */
    private void openNluFromBar(boolean ask) {
        // Keyboard and focus are cleared so the inline bar does not keep input while the panel
        // opens.
        hideNluKeyboard();
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        // Ask with no panel history sends the current rotating hint as a question; otherwise or
        // with no suggestion, the panel just opens.
        if (ask && (mNluPanel == null || !mNluPanel.hasHistory())) {
            String suggestion = currentInlineSuggestion();
            if (!suggestion.isEmpty()) {
                openNlu("", suggestion);
                return;
            }
        }
        openNlu("");
    }

    /** 输入条当前提示对应的预填问题；无则返回空串。 */
    private String currentInlineSuggestion() {
        // Matches the hint text currently shown against the hint list; any hint not in the list,
        // such as the default one, gives "".
        CharSequence hint = binding.editNluInline.getHint();
        if (hint == null) {
            return "";
        }
        int index = mNluInlineHints.indexOf(hint.toString());
        if (index >= 0 && index < mNluInlinePrefills.size()) {
            return mNluInlinePrefills.get(index);
        }
        return "";
    }

    private void hideNluKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View focus = getCurrentFocus();
        // Falls back to the root view's window token when nothing has focus.
        imm.hideSoftInputFromWindow((focus == null ? binding.getRoot() : focus).getWindowToken(), 0);
    }

    private void openNlu(String hint, String question) {
        // Not available while browsing the catalog; with no loaded package a toast says the DD is
        // still loading.
        if (HhcNative.isBrowsing()) {
            return;
        }
        if (!HhcNative.hasLoadedDd() || HhcNative.currentDdPackage() == null) {
            UiUtils.quickToast(R.string.nlu_loading_dd);
            return;
        }
        prepareNluForSession();
        if (mNluFab != null) {
            mNluFab.stop();
        }
        // The panel is created once and reused, so history survives between openings until
        // onDestroy dismisses it.
        if (mNluPanel == null) {
            mNluPanel = new NluPanel(this);
            mNluPanel.setHints(mNluInlineHints, mNluInlinePrefills);
        }
        Runnable onClosed = () -> {
            if (!isFinishing()) {
                isDestroyed();
            }
        };
        // A non-blank question is asked immediately; otherwise the panel opens with the hint.
        if (question != null && !question.trim().isEmpty()) {
            mNluPanel.showAndAsk(question, onClosed);
        } else {
            mNluPanel.show(hint, onClosed);
        }
    }

    public DdPackage nluDdPackage() {
        return HhcNative.currentDdPackage();
    }

    public String nluDdLang() {
        String lang = HhcNative.currentDdLanguage();
        // An empty or missing language falls back to "en".
        return lang == null || lang.isEmpty() ? "en" : lang;
    }

    /** 写变量：确认后经 MyWidget 写入。 */
    public void nluWrite(NluCard.Write write) {
        if (!HhcNative.isOnlineMode()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        if (blockedByRunningMethod()) {
            return;
        }
        if (!HhcNative.isVarWritable(write.getVariableId())) {
            UiUtils.quickToast(R.string.nlu_var_not_writable);
            return;
        }
        // An enum value takes precedence over the text; for the confirm text, value "4.5" with
        // unit "mA" shows "4.5 mA", and text "Auto" with enum 3 shows "Auto（3）".
        String value = write.getEnumValue() != null
                ? String.valueOf(write.getEnumValue())
                : write.getValueText();
        if (value == null || value.trim().isEmpty()) {
            UiUtils.quickToast(R.string.nlu_no_result);
            return;
        }
        String shown = write.getValueText() == null ? "" : write.getValueText();
        if (write.getUnit() != null && !write.getUnit().isEmpty()) {
            shown = shown + " " + write.getUnit();
        }
        if (write.getEnumValue() != null) {
            shown = shown + "（" + write.getEnumValue() + "）";
        }
        UiUtils.askDialog(getString(R.string.nlu_write_confirm, write.getLabel(), shown),
                () -> MyWidget.getInstance().writeVarFromNlu(write.getLabel(), write.getVariableId(), value));
    }

    /** 读变量并弹窗显示值与单位。 */
    public void nluRead(int varId, String label) {
        // Same read path as editing: a connecting dialog, an asynchronous read, then the value
        // with its unit, or an error alert.
        if (!HhcNative.isOnlineMode()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        if (blockedByRunningMethod()) {
            return;
        }
        AlertDialog dlg = UiUtils.showConnecting(this, getString(R.string.nlu_reading));
        HhcNative.readVarAsync(varId, (ok, rc) -> {
            dlg.dismiss();
            if (isFinishing() || isDestroyed() || sAlive != this) {
                return;
            }
            if (!ok) {
                UiUtils.Alert(getString(R.string.dialog_title_error),
                        getString(R.string.var_read_failed));
                return;
            }
            String value = HhcNative.getVarValue(varId);
            String unit = HhcNative.getVarUnit(varId);
            UiUtils.Alert(label == null ? "" : label,
                    value + (unit == null || unit.isEmpty() ? "" : " " + unit));
        });
    }

    /** 执行方法：确认后走异步执行路径。 */
    public void nluExecMethod(int methodId, String label) {
        if (!HhcNative.isOnlineMode()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        if (blockedByRunningMethod()) {
            return;
        }
        // Goes through the same confirm and execMethodAsync path as list rows, so the
        // running-method gate applies.
        UiUtils.askDialog(getString(R.string.ask_exec_method, label),
                () -> execMethodAsync(methodId, label));
    }

    /** 跳转到菜单；失败时先预取依赖再重试。 */
    public void nluNavigate(int menuId) {
        if (blockedByRunningMethod()) {
            return;
        }
        // A failed jump is retried once after prefetching the target's validity dependencies in
        // the background.
        if (HhcNative.jumpToMenu(menuId) == 0) {
            onMenuChanged();
            return;
        }
        prefetchThen(jumpPrefetchMenu(menuId), () -> {
            if (HhcNative.jumpToMenu(menuId) == 0) {
                onMenuChanged();
            } else {
                UiUtils.quickToast(R.string.nlu_target_unavailable);
            }
        });
    }

    /** 跳转到菜单或对象；失败时先预取依赖再重试。 */
    public void nluEnterMenu(int id, boolean isMenu) {
        if (blockedByRunningMethod()) {
            return;
        }
        // Same retry scheme as nluNavigate, for either a menu or any object.
        if ((isMenu ? HhcNative.jumpToMenu(id) : HhcNative.jumpToObject(id)) == 0) {
            onMenuChanged();
            return;
        }
        prefetchThen(isMenu ? jumpPrefetchMenu(id) : jumpPrefetchObject(id), () -> {
            if ((isMenu ? HhcNative.jumpToMenu(id) : HhcNative.jumpToObject(id)) == 0) {
                onMenuChanged();
            } else {
                UiUtils.quickToast(R.string.nlu_target_unavailable);
            }
        });
    }

    private Runnable jumpPrefetchMenu(int menuId) {
        // Only wrapped here; prefetchThen runs it off the main thread.
        return () -> HhcNative.prefetchMenuValidityDeps(menuId);
    }

    private Runnable jumpPrefetchObject(int id) {
        return () -> HhcNative.prefetchObjectValidityDeps(id);
    }

    /** 后台执行预取，完成后回到主线程执行后续操作。 */
    private void prefetchThen(Runnable warm, Runnable andThen) {
        AlertDialog dlg = UiUtils.showConnecting(this, getString(R.string.nlu_reading));
        new Thread(() -> {
            // A failed prefetch is logged and the follow-up still runs, so the retry jump decides
            // the outcome.
            try {
                warm.run();
            } catch (Throwable t) {
                V6Log.w(TAG, "prefetch menu deps failed: " + t);
            }
            runOnUiThread(() -> {
                dlg.dismiss();
                // Only finishing and destroyed are checked here, not sAlive.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                andThen.run();
            });
        }, "nlu-menu-deps").start();
    }

    public void nluOpenEdit(int mitId) {
        if (blockedByRunningMethod()) {
            return;
        }
        // A non-zero return means the target cannot be opened; the page is left unchanged.
        if (HhcNative.openEditDisplay(mitId) != 0) {
            UiUtils.quickToast(R.string.nlu_target_unavailable);
            return;
        }
        onMenuChanged();
    }

    public void nluOpenVariable(int varId) {
        if (!HhcNative.isOnlineMode()) {
            UiUtils.quickToast(R.string.msg_offline_read_only);
            return;
        }
        if (blockedByRunningMethod()) {
            return;
        }
        // Opens the edit dialog directly, without the read-first step processVar takes.
        MyWidget.getInstance().setVarDialog(HhcNative.getVarRange(varId), varId);
    }

    /** 方法执行中时拦截用户操作并提示。
     *  @return true=已拦截 */
    private boolean blockedByRunningMethod() {
        // Called at the start of user actions; returns true and shows a toast while a method holds
        // mMethodRunning.
        if (mMethodRunning.get()) {
            UiUtils.quickToast(R.string.msg_method_running);
            return true;
        }
        return false;
    }

}
