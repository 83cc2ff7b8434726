/*
 * Tests the app's kiosk entry points: the device-owner setup that HhcApp does at start, the lock
 * task that WelcomeActivity applies on resume, the package-replaced broadcast, and
 * SetWallpaperActivity driven by a path extra. Device ownership has to be recorded before the
 * application is first fetched, so the owner test loads the application lazily. The wallpaper
 * tests read what the Wallpapers shadow recorded. await pumps the main looper until the activity
 * under test has finished.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IWallpaperManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.quamevan.hhc.admin.HhcAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The kiosk and system entry points as the manifest and the app join them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KioskEntryPointsTest.Wallpapers.class)
public class KioskEntryPointsTest {

    /**
     * Records the wallpapers set. Robolectric 4.18.1's own wallpaper shadow names an SDK 36 class and
     * cannot load on SDK 35.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Keyed by a single flag bit, so a call that asks for both flags stores the same bitmap
         * under two keys; it is static, so each wallpaper test clears it first.
         */
        static final Map<Integer, Bitmap> set = new HashMap<>();

        /**
         * Replaces the real constructor with an empty body, so building the manager uses neither
         * the service nor the handler it is given.
         */
        @Implementation
        protected void __constructor__(IWallpaperManager service, Context context, Handler handler) {
        }

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean allowBackup, int which) {
            // Tests each flag on its own: which = FLAG_SYSTEM | FLAG_LOCK fills both entries,
            // while FLAG_LOCK alone fills only the lock entry.
            for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
                if ((which & flag) != 0) set.put(flag, bitmap);
            }
            // Non-zero, because the real method returns 0 when setting fails.
            return 1;
        }
    }

    /**
     * The same component is registered as device owner and then passed to read back the lock task
     * packages and features.
     */
    private static final ComponentName ADMIN =
            new ComponentName("com.quamevan.hhc", HhcAdminReceiver.class.getName());

    /** Device owner is process-wide in the shadow, so it can be set before HhcApp starts. */
    private static void becomeDeviceOwner() {
        // The new manager instance exists only to reach its shadow, so no Context is needed yet.
        ShadowDevicePolicyManager dpm = Shadow.extract(Shadow.newInstanceOf(DevicePolicyManager.class));
        dpm.setDeviceOwner(ADMIN);
    }

    private static DevicePolicyManager policy(Context ctx) {
        return ctx.getSystemService(DevicePolicyManager.class);
    }

    private static int bootLauncherState(Application app) {
        // COMPONENT_ENABLED_STATE_DEFAULT here means that nothing has set BootLauncherActivity's
        // state explicitly.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootLauncherActivity.class));
    }

    /** The launcher screen, whose resume applies the lock task mode. */
    private static ActivityController<WelcomeActivity> welcome() {
        // setup() takes the activity through create, start and resume, so the lock task state can
        // be checked as soon as get() returns.
        return Robolectric.buildActivity(WelcomeActivity.class).setup();
    }

    /**
     * Lazy loading holds back application creation until getApplication(), which lets
     * becomeDeviceOwner run before the app starts.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void deviceOwnerEnablesBootLauncherAndLocksTaskWithWhitelist() {
        becomeDeviceOwner();
        Application app = RuntimeEnvironment.getApplication();   // HhcApp.onCreate runs here
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootLauncherState(app));

        // Installs com.android.settings before Welcome resumes, so the whitelist can be checked
        // with it as the entry after the app's own package.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).installPackage(settings);
        Activity activity = welcome().get();
        assertTrue(shadowOf(activity).isLockTask());
        assertArrayEquals(new String[]{"com.quamevan.hhc", "com.android.settings"},
                policy(app).getLockTaskPackages(ADMIN));
        // assertEquals compares the whole bit mask, so SYSTEM_INFO must be the only feature set.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO, policy(app).getLockTaskFeatures(ADMIN));
    }

    @Test
    public void notDeviceOwnerNeitherEnablesNorLocks() {
        Application app = RuntimeEnvironment.getApplication();
        // Without becomeDeviceOwner, the boot launcher stays at its manifest default and Welcome's
        // resume does not enter lock task.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, bootLauncherState(app));
        assertFalse(shadowOf(welcome().get()).isLockTask());
    }

    @Test
    public void developerModeStopsLockTask() {
        becomeDeviceOwner();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<WelcomeActivity> welcome = welcome();
        assertTrue(shadowOf(welcome.get()).isLockTask());
        // The system's lock task state, as the app context reads it.
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);

        MySettings.setDeveloperMode(true);
        // Pausing and resuming gives the same Welcome instance a fresh resume with developer mode
        // on; the assertion expects that resume to leave lock task.
        welcome.pause().resume();
        assertFalse(shadowOf(welcome.get()).isLockTask());
    }

    @Test
    public void packageReplacedRestartsWelcome() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app, and the receiver runs only when the main looper
        // idles on the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent it returns, so a second call would see a
        // later start instead.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void setWallpaperFromPngPathSetsHomeAndLock() throws Exception {
        File png = File.createTempFile("wallpaper", ".png");
        // Writes a real 16×16 PNG to disk, so the activity has a file it can decode.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        Wallpapers.set.clear();
        assertEquals("Wallpaper set", runWallpaper(png.getPath()));
        assertNotNull(Wallpapers.set.get(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(Wallpapers.set.get(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void setWallpaperWithMissingFileReportsIt() {
        Wallpapers.set.clear();
        // No file exists at this path, so nothing reaches setBitmap and the activity reports the
        // failure in its toast.
        assertEquals("Wallpaper could not be set", runWallpaper("/nonexistent/bg.png"));
        assertTrue(Wallpapers.set.isEmpty());
    }

    /** Starts SetWallpaperActivity as `am start … --es path` does and returns the toast it ends with. */
    private static String runWallpaper(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetWallpaperActivity.class).putExtra("path", path);
        Activity activity = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        // The toast is read only after the activity is finishing, so it is the one the activity
        // ends with.
        await(activity::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts back. */
    static void await(BooleanSupplier done) {
        // At most 1500 rounds of a 10 ms sleep, about 15 seconds; each sleep is followed by an
        // idle, so work posted meanwhile runs before the next check.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met by the last idle still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
