/*
 * Moves offline DD files from an "xdd" folder on external storage into the "xdd" folder of the
 * app's data directory. The source is deleted only after the copy has been checked. start launches
 * one background thread per process and guards the check-and-set with a lock. The thread records
 * progress and the final Result in static volatile fields that any activity can poll. A single
 * static listener gets live progress and the final result, and setListener replays the latest
 * state to a listener added later. Files already copied are skipped by size and timestamp, so an
 * interrupted import resumes where it stopped.
 */
package com.quamevan.hhc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quamevan.hhc.utils.V6Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports offline DD files from {@code <external storage>/xdd} into the
 * app-private {@code <data dir>/xdd} directory and deletes the source after
 * a verified copy.
 */
public final class XddImporter {

    private static final String TAG = "XddImporter";
    public static final String DIR_NAME = "xdd";
    /**
     * 256 KiB per read in copyFile.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    /**
     * Callbacks run on the worker thread, except the replay from setListener, which runs on the
     * caller's thread. A replayed progress passes -1 for both byte counts.
     */
    public interface Listener {
        void onProgress(int percent, long bytesDone, long bytesTotal);
        void onFinished(@NonNull Result result);
    }

    /**
     * {@code attempted}=false means there were no files to import.
     * {@code success} means all verified files were imported or no import was necessary.
     */
    public static final class Result {
        /**
         * False when there was no source directory or it held no files, and also for the fallback
         * result used when no result was recorded.
         */
        public final boolean attempted;
        public final boolean success;
        /**
         * Counts every source file handled, including files skipped because they were already
         * imported.
         */
        public final int files;
        public final long bytes;
        @Nullable
        public final String error;

        Result(boolean attempted, boolean success, int files, long bytes,
                @Nullable String error) {
            this.attempted = attempted;
            this.success = success;
            this.files = files;
            this.bytes = bytes;
            this.error = error;
        }

        static Result skipped() {
            return new Result(false, true, 0, 0, null);
        }

        static Result failure(@NonNull String error) {
            return new Result(true, false, 0, 0, error);
        }

        /** The import was attempted but did not succeed. */
        public boolean needsAttention() {
            return attempted && !success;
        }
    }

    /**
     * Lock held only while start checks and sets the running flag, so two concurrent calls cannot
     * both launch a thread.
     */
    private static final Object STATE = new Object();
    private static volatile boolean sRunning;
    /**
     * Only ever set to true, so once an import ends, start does nothing for the rest of the
     * process.
     */
    private static volatile boolean sFinished;
    private static volatile int sPercent;
    @Nullable private static volatile Result sResult;
    /**
     * Only one listener is held. A new registration replaces the old one, and null detaches it.
     */
    @Nullable private static volatile Listener sListener;

    private XddImporter() {
    }

    public static boolean isRunning() {
        return sRunning;
    }

    public static boolean isFinished() {
        return sFinished;
    }

    public static int progress() {
        return sPercent;
    }

    @Nullable
    public static Result lastResult() {
        return sResult;
    }

    /**
     * Registers the current UI and immediately replays the latest state, so a
     * recreated activity can restore the progress or final result.
     */
    public static void setListener(@Nullable Listener listener) {
        sListener = listener;
        if (listener == null)
            return;
        // Finished is checked before running because the worker clears sRunning just before it
        // sets sFinished.
        if (sFinished) {
            Result result = sResult;
            // Falls back to a skipped result so that onFinished always gets a non-null argument.
            listener.onFinished(result != null ? result : Result.skipped());
        } else if (sRunning) {
            listener.onProgress(sPercent, -1, -1);
        }
    }

    @NonNull
    public static File sourceDir() {
        // The source path depends only on the external storage directory and needs no context.
        return new File(Environment.getExternalStorageDirectory(), DIR_NAME);
    }

    @NonNull
    public static File destDir(@NonNull Context context) {
        return new File(context.getDataDir(), DIR_NAME);
    }

    public static boolean hasStorageAccess(@NonNull Context context) {
        // From Android 11 on, all-files access is required. Below that, the READ_EXTERNAL_STORAGE
        // permission is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the copy task in the background. If one is already running or has
     * already finished, the call does nothing.
     */
    public static void start(@NonNull Context context) {
        synchronized (STATE) {
            if (sRunning || sFinished)
                return;
            sRunning = true;
            sPercent = 0;
        }
        // The application context is passed so the thread does not hold the calling activity.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            Result result;
            try {
                result = importNow(appContext);
            } catch (Throwable t) {
                V6Log.e(TAG, "导入离线 DD 失败: " + t);
                result = Result.failure(String.valueOf(t));
            }
            // The result is written before sFinished. Because the fields are volatile, a reader
            // that sees sFinished true also sees this result.
            sResult = result;
            // On failure, sPercent stays at the last value reached.
            if (result.success)
                sPercent = 100;
            sRunning = false;
            sFinished = true;
            Listener listener = sListener;
            if (listener != null) {
                try {
                    // Exceptions from the listener are swallowed so that a failing UI callback
                    // cannot kill the worker thread.
                    listener.onFinished(result);
                } catch (Throwable ignored) {
                }
            }
        }, "xdd-import").start();
    }

    @NonNull
    private static Result importNow(@NonNull Context context) {
        File srcRoot = sourceDir();
        // A missing folder, or a path that is a plain file, means nothing to import.
        if (!srcRoot.isDirectory()) {
            V6Log.i(TAG, "没有待导入的离线 DD: " + srcRoot);
            return Result.skipped();
        }

        List<File> files = new ArrayList<>();
        long[] totalBytes = {0};
        collect(srcRoot, files, totalBytes);
        // A folder with only empty subfolders is removed so later launches skip the scan.
        if (files.isEmpty()) {
            V6Log.i(TAG, "源目录为空，删除: " + srcRoot);
            deleteRecursively(srcRoot);
            return Result.skipped();
        }

        File dstRoot = destDir(context);
        // Creating the folder is only tried when it does not exist yet. It fails only if mkdirs
        // also fails.
        if (!dstRoot.isDirectory() && !dstRoot.mkdirs()) {
            return Result.failure("无法创建私有目录 " + dstRoot);
        }

        // Relative paths come from cutting off the root path and its separator. For a root
        // "/s/xdd" the prefix length is 7, so "/s/xdd/a/b.dd" becomes "a/b.dd" and keeps its
        // subfolders under the destination.
        int srcPrefixLen = srcRoot.getAbsolutePath().length() + 1;
        long[] doneBytes = {0};
        int lastPercent = -1;
        int copied = 0;

        for (File file : files) {
            String rel = file.getAbsolutePath().substring(srcPrefixLen);
            File dest = new File(dstRoot, rel);
            // A destination with the same length and timestamp counts as done. The timestamp is
            // copied after each copy, so files left by an interrupted run are skipped.
            boolean alreadyImported = dest.isFile()
                    && dest.length() == file.length()
                    && dest.lastModified() == file.lastModified();
            if (!alreadyImported) {
                File parent = dest.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return Result.failure("无法创建目录 " + parent);
                }
                try {
                    copyFile(file, dest);
                } catch (IOException e) {
                    // Stops at the first failed copy. Nothing is deleted, so the next start
                    // resumes, since copied files match by size and time.
                    return Result.failure("复制 " + rel + " 失败: " + e.getMessage());
                }
                // Keep the source timestamp so later launches skip this file.
                dest.setLastModified(file.lastModified());
            }
            doneBytes[0] += file.length();
            copied++;

            // Progress is in bytes: 300 of 1200 bytes gives 300*100/1200 = 25. A total of 0 bytes
            // gives 100.
            int percent = totalBytes[0] > 0
                    ? (int) (doneBytes[0] * 100 / totalBytes[0]) : 100;
            // Callbacks only fire when the whole percent changes, so there are at most 101 of
            // them.
            if (percent != lastPercent) {
                lastPercent = percent;
                sPercent = percent;
                Listener listener = sListener;
                if (listener != null) {
                    try {
                        listener.onProgress(percent, doneBytes[0], totalBytes[0]);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // Verify the source and copied files before deleting anything.
        List<File> rescan = new ArrayList<>();
        long[] rescanBytes = {0};
        // A new scan of the source finds files added, removed or resized during the copy. Any
        // change in count or total size keeps the source for the next run.
        collect(srcRoot, rescan, rescanBytes);
        if (rescan.size() != files.size() || rescanBytes[0] != totalBytes[0]) {
            return Result.failure("源目录在导入过程中发生变化，已保留待下次继续");
        }
        for (File file : files) {
            String rel = file.getAbsolutePath().substring(srcPrefixLen);
            File dest = new File(dstRoot, rel);
            // Checks only existence and length, not contents, before the source may be removed.
            if (!dest.isFile() || dest.length() != file.length()) {
                return Result.failure("校验失败 " + rel);
            }
        }

        // The copies stay if the delete fails. The next run skips them by size and time and tries
        // the delete again.
        if (!deleteRecursively(srcRoot)) {
            return Result.failure("导入成功但删除源目录失败 " + srcRoot);
        }
        V6Log.i(TAG, "离线 DD 导入完成: " + copied + " 个文件, " + totalBytes[0] + " 字节");
        return new Result(true, true, copied, totalBytes[0], null);
    }

    private static void collect(@NonNull File dir, @NonNull List<File> out, @NonNull long[] totalBytes) {
        File[] children = dir.listFiles();
        // listFiles returns null for an unreadable folder or a non-folder, and such a folder then
        // adds nothing.
        if (children == null)
            return;
        for (File child : children) {
            // Walks subfolders in depth. Entries that are neither folder nor plain file are left
            // out of the list and the total.
            if (child.isDirectory()) {
                collect(child, out, totalBytes);
            } else if (child.isFile()) {
                out.add(child);
                totalBytes[0] += child.length();
            }
        }
    }

    private static void copyFile(@NonNull File src, @NonNull File dest) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 at end of stream, which ends the loop. try-with-resources closes
            // both streams even when a read or write throws.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    private static boolean deleteRecursively(@NonNull File target) {
        if (target.isDirectory()) {
            // Deletes children first because File.delete cannot remove a non-empty folder. Only
            // the top-level delete decides the result, so a child that stays behind makes the
            // whole call return false.
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return target.delete();
    }
}
