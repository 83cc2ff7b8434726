/*
 * Finds a device's description file on disk under root/manufacturer-hex/device-hex/, matching
 * folder names without regard to case. existingRoots filters and de-duplicates candidate roots,
 * and the result feeds find or findExact. find collects every .xdd stem in a device folder and
 * lets XddVersionSelector choose one for the requested device revision. findExact instead wants
 * the file named by device and DD revision. Both search roots in order and return the first hit,
 * carrying the file, its parsed version and the hex folder names.
 */
package com.quamevan.hhc;

import com.quamevan.dd.XddVersionSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 将设备标识 {@code (mfgId, devId, devRev)} 映射到本地 {@code mfg/dev/*.xdd} 文件。
 *
 * <p>未命中（无对应目录或文件）返回 {@code null}。</p>
 */
final class LocalXddLookup {

    static final String DIR_NAME = "xdd";

    private LocalXddLookup() {}

    /** 收集可读的本地 XDD 根目录，按传入顺序去重。 */
    static List<File> existingRoots(File... candidates) {
        Set<String> seen = new LinkedHashSet<>();
        List<File> roots = new ArrayList<>();
        for (File c : candidates) {
            // Candidates that are null, not directories or unreadable are dropped; two paths with
            // the same absolute form keep only the first, preserving caller order.
            if (c == null || !c.isDirectory() || !c.canRead()) continue;
            String abs = c.getAbsolutePath();
            if (seen.add(abs)) roots.add(c);
        }
        return roots;
    }

    /**
     * 在 {@code roots} 下查找给定设备标识对应的 .xdd 文件。命中返回 {@link Hit}，否则 {@code null}。
     *
     * @param roots 由 {@link #existingRoots(File...)} 获得的有序根目录列表
     */
    static Hit find(List<File> roots, int mfgId, int devId, int devRev) {
        if (roots == null || roots.isEmpty()) return null;
        // Masking keeps the folder names at six and four hex digits, so mfgId 0x1E6 looks for
        // folder 0001E6 and devId 0x12 for 0012.
        String mfgHex = String.format(Locale.ROOT, "%06X", mfgId & 0x00FF_FFFF);
        String devHex = String.format(Locale.ROOT, "%04X", devId & 0xFFFF);
        int requestedRev = devRev & 0xFF;
        for (File root : roots) {
            Hit hit = findInRoot(root, mfgHex, devHex, requestedRev);
            if (hit != null) return hit;
        }
        return null;
    }

    static Hit findExact(List<File> roots, int mfgId, int devId, int devRev, int ddRev) {
        if (roots == null || roots.isEmpty()) return null;
        String mfgHex = String.format(Locale.ROOT, "%06X", mfgId & 0x00FF_FFFF);
        String devHex = String.format(Locale.ROOT, "%04X", devId & 0xFFFF);
        // The stem is device revision then DD revision as two hex digits each, so devRev 3 and
        // ddRev 1 match a file named 0301.xdd in any letter case.
        String stem = String.format(Locale.ROOT, "%02X%02X", devRev & 0xFF, ddRev & 0xFF);
        for (File root : roots) {
            File mfgDir = childIgnoreCase(root, mfgHex);
            if (mfgDir == null) continue;
            File devDir = childIgnoreCase(mfgDir, devHex);
            if (devDir == null) continue;
            File[] files = devDir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (!f.isFile()) continue;
                String name = f.getName();
                if (name.length() <= 4 || !name.regionMatches(true, name.length() - 4, ".xdd", 0, 4)) continue;
                String base = name.substring(0, name.length() - 4);
                if (!base.equalsIgnoreCase(stem)) continue;
                XddVersionSelector.Version v = XddVersionSelector.INSTANCE.parse(base);
                // A matching name the selector cannot parse is passed over, and the search
                // continues with other files and roots.
                if (v != null) return new Hit(f, v, mfgHex, devHex);
            }
        }
        return null;
    }

    private static Hit findInRoot(File root, String mfgHex, String devHex, int reqDevRev) {
        File mfgDir = childIgnoreCase(root, mfgHex);
        if (mfgDir == null) return null;
        File devDir = childIgnoreCase(mfgDir, devHex);
        if (devDir == null) return null;
        File[] files = devDir.listFiles();
        if (files == null) return null;

        List<String> stems = new ArrayList<>();
        List<File> fileList = new ArrayList<>();
        for (File f : files) {
            if (!f.isFile()) continue;
            String name = f.getName();
            if (name.length() <= 4 || !name.regionMatches(true, name.length() - 4, ".xdd", 0, 4)) continue;
            // Stems and files are appended in step so an index into one list finds the same entry
            // in the other.
            stems.add(name.substring(0, name.length() - 4));
            fileList.add(f);
        }
        if (stems.isEmpty()) return null;

        XddVersionSelector.Version v = XddVersionSelector.INSTANCE.select(stems, reqDevRev);
        if (v == null) return null;
        // 通过 stem 反查对应文件
        int idx = stems.indexOf(v.getStem());
        if (idx < 0) return null;
        return new Hit(fileList.get(idx), v, mfgHex, devHex);
    }

    private static File childIgnoreCase(File parent, String target) {
        // Tries the exact name first to avoid listing the directory in the usual case, then falls
        // back to a case-insensitive scan that returns the first matching subdirectory.
        File exact = new File(parent, target);
        if (exact.isDirectory()) return exact;
        File[] kids = parent.listFiles();
        if (kids == null) return null;
        for (File k : kids) {
            if (k.isDirectory() && k.getName().equalsIgnoreCase(target)) return k;
        }
        return null;
    }

    static final class Hit {
        /** 命中的 .xdd 文件。 */
        final File file;
        /** 由文件名解析出的 DD 版本信息。 */
        final XddVersionSelector.Version version;
        /** 厂商目录。 */
        final String mfgHex;
        /** 设备类型目录。 */
        final String devHex;

        Hit(File file, XddVersionSelector.Version version, String mfgHex, String devHex) {
            this.file = file;
            this.version = version;
            this.mfgHex = mfgHex;
            this.devHex = devHex;
        }

        /** 用于缓存/日志的 DD 标识。 */
        String ddId() {
            // Joins the folder names with the parsed revisions, for example 0001E6.0012.0301.
            return String.format(Locale.ROOT, "%s.%s.%02X%02X", mfgHex, devHex, version.getDevRev(), version.getDdRev());
        }
    }
}
