/*
 * Sets both home and lock screen wallpaper from an image file named in the "path" string extra, or
 * from a fixed default path when the extra is missing or blank. The caller check runs first, and a
 * refused launch shows a toast and finishes. Decoding and setting run on a separate thread, then a
 * toast on the UI thread reports the result and the activity finishes.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.quamevan.hhc.utils.V6Log;

import java.io.File;

/**
 * 通过 ADB 调用的接口 Activity，用于设置手机桌面壁纸。
 *
 * <p>调用示例：</p>
 * <pre>
 *   # 使用默认路径 /sdcard/Pictures/bg.png
 *   adb shell am start -n com.quamevan.hhc/.SetWallpaperActivity
 *
 *   # 指定图片路径
 *   adb shell am start -n com.quamevan.hhc/.SetWallpaperActivity --es path /sdcard/Pictures/my.png
 * </pre>
 *
 * <p>设置桌面 + 锁屏壁纸，需要授予 {@code android.permission.SET_WALLPAPER} 权限。</p>
 */
public class SetWallpaperActivity extends Activity {

    private static final String TAG = "SetWallpaper";
    private static final String DEFAULT_PATH = "/sdcard/Pictures/bg.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. 白名单鉴权：仅允许 adb shell (com.android.shell)、系统 (android) 或本应用触发。
        if (!isAllowedCaller()) {
            Toast.makeText(this, R.string.wallpaper_set_denied, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 2. 解析路径，加载位图，设置桌面 + 锁屏壁纸。
        String path = getIntent() == null ? null : getIntent().getStringExtra("path");
        if (path == null || path.trim().isEmpty()) {
            path = DEFAULT_PATH;
        }
        // The path is trimmed after the blank check, so " /a.png " becomes "/a.png".
        final String wallpaperPath = path.trim();

        // 放在后台线程做大图解码，避免阻塞主线程
        new Thread(() -> {
            final boolean ok = setWallpaper(wallpaperPath);
            runOnUiThread(() -> {
                Toast.makeText(SetWallpaperActivity.this,
                        ok ? R.string.wallpaper_set_ok : R.string.wallpaper_set_failed,
                        Toast.LENGTH_SHORT).show();
                finish();
            });
        }, "set-wallpaper").start();
    }

    /**
     * API 34+：检查调用者是否属于允许的包名。这里只允许 ADB shell、系统和本包。
     */
    private boolean isAllowedCaller() {
        // Returns true below API 34 and when the launching package is unknown; otherwise only the
        // shell, system or this package pass. getLaunchedFromPackage exists only from API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 以下不支持 getLaunchedFromPackage，直接放行
            return true;
        }

        String launchedFrom = getLaunchedFromPackage();
        if (launchedFrom == null) {
            // 无法确定调用者时放行
            return true;
        }

        return launchedFrom.equals("com.android.shell")
                || launchedFrom.equals("android")
                || launchedFrom.equals(getPackageName());
    }

    /**
     * 把图片解码成 Bitmap，然后通过 WallpaperManager 设置成系统壁纸。
     * 使用 inSampleSize 采样可以避免 OOM，同时保持清晰度。
     */
    private boolean setWallpaper(String path) {
        try {
            File f = new File(path);
            if (!f.isFile()) {
                V6Log.e(TAG, "壁纸文件不存在: " + path);
                return false;
            }

            // 先只读边界，不解码像素
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the size into outWidth and outHeight. For an unreadable file these are
            // -1, the sampling loop does not run, and the full decode below fails and returns
            // false.
            BitmapFactory.decodeFile(path, bounds);

            // 采样率：保持采样后宽高都不低于屏幕长边的 2 倍，避免作为壁纸时严重模糊
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Doubles the sample size while both halved sides stay at or above twice the longer
            // screen side. Example: screen 1080x2400 gives 4800; a 12000x10000 image passes once
            // (6000, 5000) and stops at 3000, so inSampleSize is 2.
            int targetMax = Math.max(dm.widthPixels, dm.heightPixels) * 2;
            int inSampleSize = 1;
            while (bounds.outWidth / (inSampleSize * 2) >= targetMax
                    && bounds.outHeight / (inSampleSize * 2) >= targetMax) {
                inSampleSize *= 2;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) {
                V6Log.e(TAG, "壁纸解码失败: " + path);
                return false;
            }

            WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
            int which = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
            // Passes no crop hint and allows backup. setBitmap returns 0 on failure, so id > 0 is
            // the success test. The bitmap is recycled afterwards to free its pixel memory.
            int id = wm.setBitmap(bitmap, null, true, which);
            bitmap.recycle();

            V6Log.i(TAG, "设置壁纸" + (id > 0 ? "成功" : "失败") + ": " + path);
            return id > 0;
        } catch (Exception e) {
            V6Log.e(TAG, "设置壁纸异常: " + e);
            return false;
        }
    }
}
