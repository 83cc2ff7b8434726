/*
 * Application class that holds off setup until the user's storage is unlocked, then runs one-time
 * setup off the main thread. onCreate either calls startInit right away or waits for the unlock
 * broadcast, backed by a one-second poll. startInit lets only the first caller through and starts
 * initRes on a new thread. initRes loads app.cfg and the runtime directories into static fields,
 * migrates and prunes logs, and resets cached profile data. It posts the sticky InitEvent states
 * INITIALIZING and RES_READY, and INITIALIZED later from the main thread. The static directory and
 * config getters return usable values only after initRtDir has run.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.quamevan.dd.DdLog;
import com.quamevan.hhc.admin.AdbController;
import com.quamevan.hhc.login.CompanyProfile;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginSession;
import com.quamevan.hhc.login.OfflineLicense;
import com.quamevan.hhc.utils.AssetUtils;
import com.quamevan.hhc.utils.CrashHandler;
import com.quamevan.hhc.utils.HttpUtils;
import com.quamevan.hhc.utils.NetLogUtils;
import com.quamevan.hhc.utils.UiUtils;
import com.quamevan.hhc.utils.V6Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HhcApp extends Application {
	/**
	 * Name of the marker file created in the runtime directory after the legacy cleanup;
	 * createNewFile leaves an existing one untouched.
	 */
	private static final String DD_LAYOUT_MARKER = "dd_layout_v61_memory";

	/** 记录安装风味的 SharedPreferences 名称 */
	private static final String PREFS_APP = "hhc_app";

	/**
	 * Key for the build flavor of the last run, compared on each start by
	 * migrateFlavorCompanyProfile.
	 */
	private static final String KEY_INSTALL_FLAVOR = "installFlavor";

	/** 服务器根地址 */
	public static final String HTTP_ROOT = "http://app.example/";
	
	//信号强度阈值：RSSI_ALLOW_OP 为允许操作的最低信号强度，RSSI_1_METER 为距离 1 米处的信号强度
	public static final int RSSI_ALLOW_OP = -100;
	public static final int RSSI_1_METER = -65;

	private static final String TAG = HhcApp.class.getSimpleName();

	static {
		// DD 引擎日志转发到 V6Log
		DdLog.setSink((level, msg) -> {
			// Routes engine log lines by level: "E" goes to error, "W" to warning, and any other
			// level, including null, to info.
			if ("E".equals(level)) {
				V6Log.e("ddengine", msg);
			} else if ("W".equals(level)) {
				V6Log.w("ddengine", msg);
			} else {
				V6Log.i("ddengine", msg);
			}
		});
	}

	/**
	 * Set in onCreate and null before it, which is why isChineseUi checks it before use.
	 */
	private static HhcApp mSingleInstance = null;
	/**
	 * Read and set inside the synchronized startInit, so setup runs at most once per process even
	 * if onCreate, the unlock receiver and the poll all call it.
	 */
	private volatile boolean mInitStarted;

	public static HhcApp getInstance() {
		return mSingleInstance;
	}

	public static String getAppId() {
		return DeviceId.get();
	}

	/**
	 * Set true on the main thread only after MyWidget and HhcNative init succeed; it stays false
	 * if that step throws.
	 */
	private static boolean mInitialized = false;
	public static boolean initialized() {
		return mInitialized;
	}

	/** 当前前台 Activity */
	public static Activity getCurrentActivity() {
		return CurrentActivityManager.getInstance().getCurrentActivity();
	}

	private static String mAppSerialNo;
	private static String mRuntimeDir = null;
	private static String mUserDir = null;
	private static JSONObject mAppCfg;
	
	public static String getRuntimeDir() { return mRuntimeDir; }
	public static String getUserDir() { return mUserDir; }
	/**
	 * All log paths derive from mRuntimeDir and are meaningful only after initRtDir has set it;
	 * for example, debug logs go to <runtime>/log/debug.
	 */
	public static String getLogDir() { return mRuntimeDir + "/log"; }
	public static String getDebugLogDir() { return getLogDir() + "/debug"; }
	public static String getOpLogDir() { return getLogDir() + "/op"; }
	public static String getCrashLogDir() { return getLogDir() + "/crash"; }
	public static JSONObject getAppCfg() { return mAppCfg; }

	/** 清理遗留的 DD 目录与索引文件，并写入迁移标记。 */
	private void cleanupLegacyDdStorage() {
		// The runtime directory is added as a second root only when it is known; otherwise only
		// the internal files directory is cleaned. Listed directories are removed recursively,
		// index names are deleted only when they are regular files, and the marker is written only
		// in the runtime directory.
		File appFilesDir = getFilesDir();
		File runtimeDir = (mRuntimeDir == null) ? null : new File(mRuntimeDir);
		File[] roots = (runtimeDir == null) ? new File[]{appFilesDir} : new File[]{appFilesDir, runtimeDir};
		String[] dirs = new String[]{"dd", "ddtext"};
		String[] indexFiles = new String[]{"dd_index.json", "dd_index.txt", "product_id.txt", "manufacture_id.txt"};

		for (File root : roots) {
			if (root == null) {
				continue;
			}
			for (String name : dirs) {
				File dir = new File(root, name);
				if (dir.exists()) {
					AssetUtils.deleteDirectory(dir, true);
					Log.i(TAG, "已清理遗留 DD 目录: " + dir);
				}
			}
			for (String fileName : indexFiles) {
				File f = new File(root, fileName);
				if (f.isFile() && f.delete()) {
					Log.i(TAG, "已清理遗留 DD 索引: " + f);
				}
			}
		}

		if (runtimeDir != null) {
			try {
				new File(runtimeDir, DD_LAYOUT_MARKER).createNewFile();
			} catch (Exception e) {
				Log.e(TAG, "写 DD 迁移标记失败: " + e);
			}
		}
	}

	/**
	 * 将旧路径 user/log/debug、user/log/op 与 crash 下的日志移动到 log 目录下。
	 */
	private void migrateLegacyLogDirs() {
		// The old op and debug logs sit under the user directory and move first; old crash logs
		// come from the runtime root.
		String legacyOp = mUserDir + "/log" + "/op";
		String legacyDebug = mUserDir + "/log" + "/debug";
		moveLogFiles(legacyDebug, getDebugLogDir());
		moveLogFiles(legacyOp, getOpLogDir());
		// 旧的崩溃日志位于 mRuntimeDir+/crash，现统一到 getLogDir()+/crash
		moveLogFiles(mRuntimeDir + "/crash", getCrashLogDir());
		// Created afterwards so all three log directories exist even with nothing to migrate,
		// because moveLogFiles creates a destination only when its source directory exists.
		new File(getDebugLogDir()).mkdirs();
		new File(getOpLogDir()).mkdirs();
		new File(getCrashLogDir()).mkdirs();
	}

	/**
	 * Moves only plain files one level deep and ignores subdirectories. A name that already exists
	 * in the destination is left in the source rather than overwritten. Each file is renamed
	 * first, and is copied then deleted only when the rename fails. If the copy throws, the source
	 * is kept and the loop goes on to the next file.
	 */
	private static void moveLogFiles(String srcDirPath, String dstDirPath) {
		try {
			File srcDir = new File(srcDirPath);
			if (!srcDir.isDirectory()) {
				return;
			}
			File dstDir = new File(dstDirPath);
			if (!dstDir.exists() && !dstDir.mkdirs()) {
				return;
			}
			File[] children = srcDir.listFiles();
			if (children == null) {
				return;
			}
			for (File f : children) {
				if (!f.isFile()) {
					continue;
				}
				File dst = new File(dstDir, f.getName());
				if (dst.exists()) {
					continue;
				}
				if (f.renameTo(dst)) {
					continue;
				}
				// 无法 rename 时拷贝再删除源文件
				try (InputStream in = new FileInputStream(f);
					 OutputStream out = new FileOutputStream(dst)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} catch (Exception e) {
					Log.w(TAG, "迁移日志失败: " + f + " -> " + dst, e);
					continue;
				}
				// The source is deleted only after a full copy; if that delete fails, the file
				// remains in both places.
				if (!f.delete()) {
					Log.w(TAG, "删除旧日志失败: " + f);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "迁移日志目录失败: " + srcDirPath, e);
		}
	}

	/**
	 * Deletes regular files last modified more than seven days ago, that is, before now minus
	 * 604,800,000 ms. A missing directory is skipped and each result is logged.
	 */
	private static void removeOldLog(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		long threshold = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
		File[] fileArr = dir.listFiles();
		if (fileArr == null) {
			return;
		}
		for (File file : fileArr) {
			if (file.isFile() && file.lastModified() < threshold) {
				boolean ret = file.delete();
				Log.i(TAG, (ret ? "已删除: " : "删除失败: ") + file.getAbsolutePath());
			}
		}
	}
	
	public static String getAppManufacture() {
		// optString returns an empty string when app.cfg has no manufacture key.
		return mAppCfg.optString("manufacture");
	}

	/** App 界面语言是否为中文 */
	public static boolean isChineseUi() {
		// The default locale is used only when there is no app instance or no configured locale;
		// otherwise the first configured locale decides. Any zh locale counts, whatever its region
		// or script.
		Locale locale = Locale.getDefault();
		HhcApp app = getInstance();
		if (app != null) {
			LocaleList list = app.getResources().getConfiguration().getLocales();
			if (!list.isEmpty()) {
				locale = list.get(0);
			}
		}
		return locale != null && "zh".equals(locale.getLanguage());
	}

	public static String getCompanyName() {
		return CompanyProfile.getCompanyName();
	}

	public static String getCompanyAddress() {
		return CompanyProfile.getCompanyAddress();
	}
	
	public static String getManualHome() {
		return CompanyProfile.getManualHome();
	}
		
	public static String getSerialNo() {
		return mAppSerialNo;
	}

	public static String getVerInfoUrl() {
		// An empty manufacture selects the shared file; otherwise a per-manufacture path is used,
		// so manufacture "x1" gives HTTP_ROOT + "v6-oem/x1/v6-ver.json".
		String manufacture = mAppCfg.optString("manufacture", "");
		if (manufacture.isEmpty()) {
			return HTTP_ROOT + "v6-ver.json";
		}
		return HTTP_ROOT + "v6-oem/" + manufacture + "/v6-ver.json";
	}

	/**
	 * The map getters return the static maps themselves, not copies, so all callers share them.
	 */
	public static Map<String, String> getManufactureIds() { return mManufactureIds; }

	private static final Map<String, String> mManufactureIds = new HashMap<>();

	public static Map<String, String> getProductIds() { return mProductIds; }

	public static Map<String, String> getDdMap() { return mDdMap; }

	private static final Map<String, String> mProductIds = new HashMap<>();

	private static final Map<String, String> mDdMap = new HashMap<>();

	private void initRtDir() {
		try {
			// The config is parsed before the directories are resolved, so it is kept even when
			// the external files directory is unavailable; any failure is only logged and leaves
			// the later fields null.
			mAppCfg = new JSONObject(AssetUtils.readAssetFile("app.cfg"));
			// The app-specific external files directory is the runtime root; requireNonNull turns
			// a missing one into an exception that the catch below handles.
			mRuntimeDir = Objects.requireNonNull(mSingleInstance.getExternalFilesDir(null)).getAbsolutePath();
			mUserDir = mRuntimeDir + "/user";
			new File(mUserDir).mkdirs();
		}
		catch (Exception ex) {
			Log.e(TAG, "initRtDir failed: " + ex);
		}
	}

	/**
	 * 在 SP 中记录安装风味。<br>
	 * 首次运行且为 common 风味时清除公司资料缓存；风味变化时同样清除并更新记录。
	 */
	private void migrateFlavorCompanyProfile() {
		// With no stored flavor, the common flavor clears the profile and is recorded, while any
		// other flavor is only recorded. A different stored flavor clears the profile and records
		// the current one, and an equal one changes nothing.
		SharedPreferences sp = getSharedPreferences(PREFS_APP, MODE_PRIVATE);
		String stored = sp.getString(KEY_INSTALL_FLAVOR, "");
		String current = BuildConfig.FLAVOR;
		if (stored.isEmpty()) {
			if ("common".equals(current)) {
				CompanyProfile.clearCache();
				LoginSession.clearCompanyProfile();
				V6Log.i(TAG, "first common run, company profile cleared");
			}
			sp.edit().putString(KEY_INSTALL_FLAVOR, current).apply();
			return;
		}
		if (!stored.equals(current)) {
			CompanyProfile.clearCache();
			LoginSession.clearCompanyProfile();
			sp.edit().putString(KEY_INSTALL_FLAVOR, current).apply();
			V6Log.i(TAG, "flavor changed " + stored + " -> " + current + ", company profile cleared");
		}
	}

	private String getCurTimeStr() {
		long time=System.currentTimeMillis();
		Date d1 = new Date(time);
		// Yields ten digits for month, day, hour, minute and second.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		return format.format(d1);
	}
	
	private void initAppSerialNo() {
		String serialNoPath = mRuntimeDir + "/serialNo";
		// The fresh timestamp stays as the serial if the file cannot be read or written, since any
		// exception is only logged.
		mAppSerialNo = getCurTimeStr();
		try {
			File serialFile = new File(serialNoPath);
			// The first run stores the timestamp, and every later run reads it back from the
			// file's first line, so the serial stays the same across starts.
			if (!serialFile.exists()) {
				//if serialNO is not exist, create it and record mAppSerialNo
				serialFile.createNewFile(); //创建文件
				OutputStream out = new FileOutputStream(serialFile);
				out.write(mAppSerialNo.getBytes());
				out.close();
			}
			else {
				//if serialNo is exist, read it and set all equal to AppSerialNo
				InputStream in = new FileInputStream(serialFile);
				InputStreamReader inputReader = new InputStreamReader(in);
				BufferedReader bufReader = new BufferedReader(inputReader);
				mAppSerialNo = bufReader.readLine();
				// An empty file makes readLine return null, which is replaced by a fixed fallback
				// serial.
				if (mAppSerialNo == null) mAppSerialNo = "0101006060";
				in.close();
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "initAppSerialNo failed: " + ex);
		}
	}

	public void initRes() {
		// Runs on the worker thread that startInit starts. initRtDir must come before every step
		// that uses mRuntimeDir, and log migration comes before the seven-day pruning so that
		// moved files are pruned too.
		EventBus.getDefault().postSticky(InitEvent.State.INITIALIZING);

		CrashHandler.uploadPending();
		initRtDir();
		migrateFlavorCompanyProfile();
		OfflineLicense.restoreIfNeeded(this);
		CompanyProfile.ensureCache();
		LoginSession.migrateLegacy();
		initAppSerialNo();
		migrateLegacyLogDirs();
		removeOldLog(getDebugLogDir());
		removeOldLog(getOpLogDir());
		removeOldLog(getCrashLogDir());
		cleanupLegacyDdStorage();
		Log.i(TAG, "dd resource ready（内存模式）");
		
		// The visit log and version check below run on this worker thread right after native init
		// is posted, without waiting for INITIALIZED.
		EventBus.getDefault().postSticky(InitEvent.State.RES_READY);
		
		afterResReady();

		HttpUtils.ReportVisitLog("", "");
		VersionManager.checkVersion(true);
	}

	public boolean isAuthed() {
		return LoginSession.isLoggedIn();
	}
		
	/**
	 * 在主线程初始化控件与原生库，完成后发布 INITIALIZED。
	 */
	private void afterResReady() {	
		Log.i(TAG, "begin init native");

		// Widget and native init run on the main looper; if either throws, the error is logged and
		// recorded, and neither mInitialized nor INITIALIZED is set.
		new Handler(getMainLooper()).post(() -> {
			try {
				MyWidget.init();
				HhcNative.init();
				mInitialized = true;
				EventBus.getDefault().postSticky(InitEvent.State.INITIALIZED);
			} catch (Throwable t) {
				Log.e(TAG, "native init failed", t);
				CrashHandler.record(Thread.currentThread(), t);
			}
		});
	}

	private boolean twoMasterToastShown = false;
	/**
	 * The sticky subscription delivers a DualMasterFound posted before registration, and the flag
	 * limits the toast to once per process.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEventMainThread(HhcNativeEvent.DualMasterFound duplicateMaster) {
		if (twoMasterToastShown) return;
		twoMasterToastShown = true;
		UiUtils.quickToast(R.string.found_primary_master);
	}

	//用户解锁前通过广播与轮询等待，解锁后再开始初始化
	private final Handler mInitHandler = new Handler(Looper.getMainLooper());
	private BroadcastReceiver mUnlockReceiver;

	private boolean isUserUnlocked() {
		// A missing UserManager counts as unlocked, so it does not block setup.
		UserManager um = (UserManager) getSystemService(USER_SERVICE);
		return um == null || um.isUserUnlocked();
	}

	private synchronized void startInit() {
		// Only the first caller proceeds; later calls from the receiver, the poll or onCreate
		// return at once.
		if (mInitStarted) {
			return;
		}
		mInitStarted = true;
		// Cancels the pending poll and drops the unlock receiver, neither of which is needed once
		// setup has begun; errors from unregistering are ignored.
		mInitHandler.removeCallbacksAndMessages(null);
		if (mUnlockReceiver != null) {
			try {
				unregisterReceiver(mUnlockReceiver);
			} catch (Throwable ignored) {
			}
			mUnlockReceiver = null;
		}
		// Crash handling, launcher and ADB setup run on the calling thread before the worker
		// thread starts initRes.
		CrashHandler.install(this);
		ensureDedicatedLauncherEnabled();
		syncAdbWithDeveloperMode();
		new Thread(() -> {
			HhcApp.this.initRes();
		}).start();
	}

	/**
	 * Checks once a second and reschedules itself until the user is unlocked.
	 */
	private final Runnable mInitPoll = new Runnable() {
		@Override
		public void run() {
			if (isUserUnlocked()) {
				startInit();
			} else {
				mInitHandler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(FontConfig.wrap(base));
	}

	@Override
	public void onCreate() {
		// Night mode is set before super.onCreate, so it applies before any activity is created.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		super.onCreate();
		mSingleInstance = this;
		// Registering here is what delivers DualMasterFound events to this object's subscriber.
		EventBus.getDefault().register(this);
		registerActivityLifecycleCallbacks(CurrentActivityManager.getInstance());
		// 所有 Activity 停止后 flush 操作日志
		registerActivityLifecycleCallbacks(new FlushOplogOnBackground());
		// While storage is locked, setup waits for ACTION_USER_UNLOCKED and also polls every
		// second as a backup.
		if (isUserUnlocked()) {
			startInit();
		} else {
			mUnlockReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent i) {
					if (Intent.ACTION_USER_UNLOCKED.equals(i.getAction())) {
						startInit();
					}
				}
			};
			try {
				ContextCompat.registerReceiver(this, mUnlockReceiver,
						new IntentFilter(Intent.ACTION_USER_UNLOCKED),
						ContextCompat.RECEIVER_NOT_EXPORTED);
			} catch (Throwable t) {
				Log.e(TAG, "register USER_UNLOCKED failed: " + t);
			}
			// Checked again after registering, to catch an unlock that happened between the first
			// check and the registration.
			if (isUserUnlocked()) {
				startInit();
			} else {
				mInitHandler.postDelayed(mInitPoll, 1000L);
			}
		}
	}

	/** 使 ADB 开关与开发者模式保持一致 */
	private void syncAdbWithDeveloperMode() {
		// Writes the ADB setting only when it differs from developer mode.
		boolean dev = MySettings.isDeveloperMode();
		if (AdbController.isEnabled(this) != dev) {
			AdbController.setEnabled(this, dev);
		}
	}

	/**
	 * 本应用为设备所有者时，确保 BootLauncherActivity 处于 ENABLED 状态。
	 */
	private void ensureDedicatedLauncherEnabled() {
		try {
			// Acts only when this app is device owner; DONT_KILL_APP keeps the running process
			// alive while the component is enabled, and any error is only logged.
			DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			if (dpm == null || !dpm.isDeviceOwnerApp(getPackageName())) {
				return;
			}
			ComponentName cn = new ComponentName(this, BootLauncherActivity.class);
			PackageManager pm = getPackageManager();
			if (pm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				pm.setComponentEnabledSetting(
						cn,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				Log.i(TAG, "device owner: enabled BootLauncherActivity");
			}
		} catch (Throwable t) {
			Log.e(TAG, "ensure dedicated launcher failed: " + t);
		}
	}

	/**
	 * 应用切到后台时 flush 日志：用计数器判断最后一个 Activity 是否已停止。
	 */
	private static final class FlushOplogOnBackground implements Application.ActivityLifecycleCallbacks {
		/**
		 * Counts started activities. A switch starts the new activity before the old one stops, so
		 * the count reaches zero only when the last one stops: start A 1, start B 2, stop A 1,
		 * stop B 0 triggers a flush.
		 */
		private int mStarted;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

		@Override
		public void onActivityDestroyed(Activity activity) { }

		@Override
		public void onActivityResumed(Activity activity) { }

		@Override
		public void onActivityPaused(Activity activity) { }

		@Override
		public void onActivityStarted(Activity activity) {
			++mStarted;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			--mStarted;
			if (mStarted <= 0) {
				NetLogUtils.flush();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	}
}
