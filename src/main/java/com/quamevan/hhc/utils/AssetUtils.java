/*
 * Helpers for bundled assets and app-specific external files: reading text into strings, copying
 * single assets or whole asset trees, wiping folders, and pruning stale DD folders. Every asset
 * access goes through the HhcApp singleton's AssetManager, so the application object must exist
 * before any method runs. Errors are logged and swallowed: the readers return null, and the copy
 * methods stop partway. timeStampChanged compares the bundled "timestamp" asset with the copy
 * under external files. The parse methods fill caller-supplied maps from tab-separated ID tables.
 */
package com.quamevan.hhc.utils;

import android.content.res.AssetManager;
import android.util.Log;

import com.quamevan.hhc.HhcApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Objects;

public final class AssetUtils {
    private static final String TAG = "AssetUtils";
    /** 通用 DD 目录（厂商码恒为 "000026"、型号码恒为 "0080"） */
    public static final String GENERIC_MFG = "000026";
    /**
     * removeStaleInVendorDir keeps only the subfolder with this name inside the GENERIC_MFG
     * folder.
     */
    public static final String GENERIC_DEV_TYPE = "0080";

    /**
     * Deletes depth-first, so each subfolder is emptied before its own delete call. With
     * deleteSelf false, the top folder itself survives. Delete results are ignored, so leftovers
     * can remain without any sign.
     */
    public static void deleteDirectory(File directory, boolean deleteSelf) {
        if (!directory.exists()) {
            return;
        }

        // listFiles gives null for a plain file or on an I/O error. In that case only the optional
        // self-delete runs, which removes a plain file when deleteSelf is true.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file, true);
                } else {
                    file.delete();
                }
            }
        }

        if (deleteSelf) {
            directory.delete();
        }
    }

    /**
     * Reads the asset line by line with the platform default charset. It rewrites every line
     * ending as \n and adds one after the last line too. Any failure, including a missing asset,
     * ends in null.
     */
    public static String readAssetFile(String assetPath) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(HhcApp.getInstance().getAssets().open(assetPath)));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (Exception error) {
            Log.e(TAG, String.format("readAssetFile(%s) failed: %s", assetPath, error));
        } finally {
            // The reader is closed in finally on both the success and the failure paths. A failure
            // to close is only logged.
            if (Objects.nonNull(reader)) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "readAssetFile: " + e);
                }
            }
        }
        return null;
    }

    public static String readExtAppFile(String filepath) {
        BufferedReader reader = null;
        try {
            // If the external files directory is unavailable, requireNonNull throws inside the
            // try, and the method logs it and returns null.
            String file = Objects.requireNonNull(HhcApp.getInstance().getExternalFilesDir(null)).getAbsolutePath();
            File filename = new File(file + "", filepath);
            reader = new BufferedReader(new FileReader(filename));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (Exception error) {
            Log.e(TAG, String.format("readExtAppFile(%s) failed: %s", filepath, error));
        } finally {
            if (Objects.nonNull(reader)) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "readExtAppFile: " + e);
                }
            }
        }
        return null;
    }


    /**
     * Each non-comment line needs at least two tab-separated columns. The trimmed first column
     * becomes the key and the trimmed second column the value. For example, "A1\t Foo \tx" stores
     * A1→Foo. Shorter lines are skipped, and a repeated key keeps its last value.
     */
    public static void parseManufactureIds(String ids, Map<String, String> manufactureIdMap) {
        // Splits on \r\n if the text contains it anywhere, otherwise on \n.
        String[] lines = ids.contains("\r\n") ? ids.split("\r\n") : ids.split("\n");

        for (String idEntry : lines) {
            // 如果idEntry以"#"开头跳过不处理
            if (idEntry.startsWith("#")) {
                continue;
            }
            String[] line = idEntry.split("\t");
            if (line.length >= 2) {
                manufactureIdMap.put(line[0].trim(), line[1].trim());
            }
        }
    }

    /**
     * Same table format as parseManufactureIds, plus an optional third column that goes into
     * productIcUserType under the same key. For example, "P1\tName\tT" stores P1→Name and P1→T.
     */
    public static void parseProductIds(String ids, Map<String, String> productIdMap, Map<String, String> productIcUserType) {
        String[] lines = ids.contains("\r\n") ? ids.split("\r\n") : ids.split("\n");

        for (String idEntry : lines) {
            // 如果idEntry以"#"开头跳过不处理
            if (idEntry.startsWith("#")) {
                continue;
            }
            String[] productId = idEntry.split("\t");
            if (productId.length >= 2) {
                productIdMap.put(productId[0].trim(), productId[1].trim());
            }
            if (productId.length >= 3) {
                productIcUserType.put(productId[0].trim(), productId[2].trim());
            }
        }
    }

    /**
     * 把 assets 中的单个文件 from 复制到目标路径 to。
     */
    public static void copyAssetFile(String from, String to) {
        AssetManager assetManager = HhcApp.getInstance().getAssets();

        // Copies in 1 KB chunks. The parent folder of the target must already exist, and an
        // existing target is truncated and overwritten. Both streams are closed even when the copy
        // fails. Failures are only logged, so a partly written file can remain.
        try (InputStream in = assetManager.open(from);
             FileOutputStream out = new FileOutputStream(new File(to))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("copyAssetFile(%s, %s) failed: %s", from, to, e));
        }
    }


    public static void copyAssetFile(String fromFile, String dir, String file) {
        // Joins dir and file with "/" to build the destination path.
        copyAssetFile(fromFile, dir + "/" + file);
    }

    /**
     * 先清空目标目录，再把 assets 中 assetDir 下的文件和文件夹递归复制到 path，
     * 文件名与 assets 目录下的保持一致。
     */
    public static void copyAssetsDir(String assetDir, String path) {

        AssetManager assetManager = HhcApp.getInstance().getAssets();
        File destDir = new File(path);
        try {
            // 删除目标目录中原有的文件
            deleteDirectory(new File(path), false);
            destDir.mkdirs();
            // Lists the names directly under assetDir. An empty assetDir lists the asset root.
            String[] files = assetManager.list(assetDir);
            if (files == null) {
                return;
            }
            for (String file : files) {
                // Asset paths are relative. At the root the bare name is used, and deeper levels
                // are joined with "/".
                String from = assetDir.isEmpty() ? file : assetDir + "/" + file;

                String[] subFiles;
                subFiles = Objects.requireNonNull(assetManager.list(from));

                // An entry that lists children is treated as a folder and recursed into. An entry
                // with no children is copied as a file.
                if (subFiles.length > 0) {
                    File tmp = new File(path, file);
                    tmp.mkdirs();
                    String to = tmp.getAbsolutePath();
                    copyAssetsDir(from, to);
                } else {
                    copyAssetFile(from, path, file);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("copyAssets(%s, %s) failed: %s", assetDir, path, e));
        }
    }

    /**
     * 与 copyAssetsDir 区别：<b>不清空目标目录</b>，仅把 assets 中 assetDir 下的文件
     * 作为新增/覆盖递归写入 path，目标目录中已存在的其他文件保留。
     */
    public static void copyAssetsDirInto(String assetDir, String path) {
        AssetManager assetManager = HhcApp.getInstance().getAssets();
        try {
            File destDir = new File(path);
            // Creates the destination only when it is missing and returns if that fails. An
            // existing folder and its other files are left untouched.
            if (!destDir.exists() && !destDir.mkdirs()) {
                Log.e(TAG, "建目录失败: " + path);
                return;
            }
            String[] files = assetManager.list(assetDir);
            if (files == null) return;
            for (String file : files) {
                String from = assetDir.isEmpty() ? file : assetDir + "/" + file;
                String[] subFiles = Objects.requireNonNull(assetManager.list(from));
                if (subFiles.length > 0) {
                    // The recursive call creates the child folder through its own exists/mkdirs
                    // check.
                    copyAssetsDirInto(from, new File(destDir, file).getAbsolutePath());
                } else {
                    // A file with the same name is overwritten, because copyAssetFile opens the
                    // target with a truncating FileOutputStream.
                    copyAssetFile(from, path, file);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("copyAssetsDirInto(%s, %s) failed: %s", assetDir, path, e));
        }
    }

    /**
     * 清理 ddDir 下旧的内置 DD。
     * <p>
     * 保留：NSIDCT、dd_index.json，以及通用厂商码目录 000026 中的通用型号码 0080。
     */
    public static void removeStaleBundledDd(String ddDir) {
        File base = new File(ddDir);
        File[] files = base.listFiles();
        if (files == null) return;
        // Only direct children of ddDir are examined, and names must match exactly. For example,
        // with entries NSIDCT, dd_index.json, GENERIC_MFG and X, only X is deleted here, while
        // GENERIC_MFG is pruned inside.
        for (File f : files) {
            String name = f.getName();
            if (name.equals("NSIDCT")) continue;
            if (name.equals("dd_index.json")) continue;
            if (name.equals(GENERIC_MFG)) {
                // 通用厂商码目录：仅删除非通用型号码的旧 DD
                removeStaleInVendorDir(f);
                continue;
            }
            // Folders are removed through deleteDirectory with deleteSelf true. Delete results are
            // not checked, and the removal is logged either way.
            if (f.isDirectory()) deleteDirectory(f, true);
            else f.delete();
            Log.i(TAG, "迁移：清掉旧内置 DD " + name);
        }
    }

    /** 通用厂商码目录下，删除非通用型号码的旧 DD，保留通用型号 0080。 */
    private static void removeStaleInVendorDir(File vendorDir) {
        // Inside the vendor folder only the entry named GENERIC_DEV_TYPE is kept, and every other
        // file or folder is deleted. A null listing means nothing happens.
        File[] subs = vendorDir.listFiles();
        if (subs == null) return;
        for (File s : subs) {
            String t = s.getName();
            if (t.equals(GENERIC_DEV_TYPE)) continue;          // 通用型号 0080 保留
            if (s.isDirectory()) deleteDirectory(s, true);
            else s.delete();
            Log.i(TAG, "迁移：清掉旧内置 DD " + vendorDir.getName() + "/" + t);
        }
    }

    public static boolean timeStampChanged() {
        String asset = readAssetFile("timestamp");
        String ext = readExtAppFile("timestamp");
        // Returns true when either copy is missing or unreadable, so a first run without the
        // external file counts as changed. Both sides go through the line-based readers, so only
        // the text, not the line-ending style, has to match.
        return (asset == null || ext == null) || !asset.equals(ext);
    }

    /**
     * Works like copyAssetFile but takes the destination as a File. It has the same 1 KB
     * streaming, overwrite and log-only failure behaviour.
     */
    public static void copyAssetToFile(String assetPath, File destinationFile) {
        try (InputStream in = HhcApp.getInstance().getAssets().open(assetPath);
             FileOutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "copyAssetToFile failed: " + e);
        }
    }
}
