/*
 * Resolves dealer company fields through get, which checks the login session's company object,
 * then a JSON copy in the app data directory, then the app config unless the build is offline.
 * saveCompany writes that copy through a temp file and a rename and also updates an in-memory
 * copy. cachedCompany reuses the in-memory copy until the file's modification time or length
 * changes, and clearCache drops both copies. The public getters add language fallbacks on top of
 * get, and all three static cache fields are accessed under CACHE_LOCK.
 */
package com.quamevan.hhc.login;

import android.text.TextUtils;

import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.MySettings;
import com.quamevan.hhc.utils.V6Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 当前经销商的公司信息：登录会话优先，其次本地缓存 {@code company_profile.json}，
 * 非离线构建最后回落到 app_config。
 */
public final class CompanyProfile {

    private static final String TAG = "CompanyProfile";

    /** 缓存文件名。 */
    private static final String CACHE_NAME = "company_profile.json";

    /**
     * Guards sCache together with the file stamp it was read from, so a parsed object is never
     * paired with another file's stamp.
     */
    private static final Object CACHE_LOCK = new Object();
    private static JSONObject sCache;
    /**
     * Long.MIN_VALUE means no stamp. File lengths and modification times are never negative, so an
     * unset cache cannot match a real file.
     */
    private static long sCacheModified = Long.MIN_VALUE;
    private static long sCacheLength = Long.MIN_VALUE;

    private CompanyProfile() {
    }

    /** 解析字段：登录会话优先，本地缓存兜底。 */
    public static String get(String key) {
        // Each tier only fills an empty result, so a null or "" value in the session falls
        // through; for example, session tel "" and cached tel "123" give "123".
        String v = opt(LoginSession.getCompany(), key);
        if (v.isEmpty()) {
            v = opt(cachedCompany(), key);
        }
        // 非离线构建才回落到 app_config。
        if (v.isEmpty() && !OfflineLicense.isOfflineBuild(HhcApp.getInstance())) {
            v = opt(HhcApp.getAppCfg(), key);
        }
        return v;
    }

    /** 把完整 companyProfile 写入缓存文件（先写临时文件再改名）。 */
    public static void saveCompany(JSONObject company) {
        // An empty object is never written, so it cannot replace an existing cache.
        if (company == null || company.length() == 0 || HhcApp.getInstance() == null) {
            return;
        }
        try {
            File target = new File(HhcApp.getInstance().getDataDir(), CACHE_NAME);
            File tmp = new File(target.getParentFile(), CACHE_NAME + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(company.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Syncing the temp file before the rename keeps a crash from leaving a
                // half-written target.
                out.getFD().sync();
            }
            // If the rename fails, the old target is deleted and the rename tried once more. A
            // second failure throws, which the catch only logs, and the in-memory copy is left
            // unchanged.
            if (!tmp.renameTo(target)) {
                target.delete();
                if (!tmp.renameTo(target)) {
                    throw new IOException("rename company cache failed");
                }
            }
            // Storing the new file's stamp lets the next cachedCompany call return this object
            // without rereading it.
            synchronized (CACHE_LOCK) {
                sCache = company;
                sCacheModified = target.lastModified();
                sCacheLength = target.length();
            }
            V6Log.i(TAG, "经销商资料已缓存");
        } catch (Exception ex) {
            V6Log.w(TAG, "缓存经销商资料失败: " + ex);
        }
    }

    /** 只在缓存缺失时用当前会话的资料补齐。 */
    public static void ensureCache() {
        // A readable cache is never overwritten here. A missing or unparseable file is refilled
        // from the session.
        if (cachedCompany() != null) {
            return;
        }
        JSONObject company = LoginSession.getCompany();
        if (company != null && company.length() > 0) {
            saveCompany(company);
        }
    }

    /** 从 companyProfile JSON 字符串保存；解析失败时忽略。 */
    public static void saveCompany(String companyJson) {
        if (TextUtils.isEmpty(companyJson)) {
            return;
        }
        try {
            saveCompany(new JSONObject(companyJson));
        } catch (Exception ignored) {
        }
    }

    /** 清空内存缓存并删除缓存文件及临时文件。 */
    public static void clearCache() {
        // Reset even without an application instance, so no stale in-memory profile survives.
        synchronized (CACHE_LOCK) {
            sCache = null;
            sCacheModified = Long.MIN_VALUE;
            sCacheLength = Long.MIN_VALUE;
        }
        if (HhcApp.getInstance() == null) {
            return;
        }
        File cache = new File(HhcApp.getInstance().getDataDir(), CACHE_NAME);
        if (cache.exists() && !cache.delete()) {
            V6Log.w(TAG, "清除经销商资料缓存失败: " + cache);
        }
        File tmp = new File(cache.getParentFile(), CACHE_NAME + ".tmp");
        if (tmp.exists() && !tmp.delete()) {
            V6Log.w(TAG, "清除经销商资料临时文件失败: " + tmp);
        }
    }

    /**
     * 读取当前经销商缓存。文件 mtime + 长度任一变化即重新读取。
     */
    private static JSONObject cachedCompany() {
        if (HhcApp.getInstance() == null) {
            return null;
        }
        File cache = new File(HhcApp.getInstance().getDataDir(), CACHE_NAME);
        if (!cache.isFile()) {
            return null;
        }
        long modified = cache.lastModified();
        long length = cache.length();
        synchronized (CACHE_LOCK) {
            JSONObject current = sCache;
            // Both stamps must match. A rewrite with the same length but a new modification time
            // still forces a reread.
            if (current != null && sCacheModified == modified && sCacheLength == length) {
                return current;
            }
        }
        // The file is read outside the lock, so two threads may both parse it, and the later
        // result replaces the earlier.
        try (FileInputStream input = new FileInputStream(cache);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length2;
            while ((length2 = input.read(buffer)) > 0) {
                output.write(buffer, 0, length2);
            }
            JSONObject parsed = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // Stores the stamps taken before reading, so a write that lands meanwhile changes the
            // stamp and the next call rereads the file.
            synchronized (CACHE_LOCK) {
                sCache = parsed;
                sCacheModified = modified;
                sCacheLength = length;
            }
            return parsed;
        } catch (Exception ex) {
            V6Log.w(TAG, "读取经销商缓存失败: " + ex);
            return null;
        }
    }

    /**
     * 当前界面语言对应的公司名，字段缺失时回落另一语言。
     */
    public static String getCompanyName() {
        // Only the exact value "ENGLISH" selects English; every other value prefers Chinese. Each
        // get walks all tiers, so a same-language value from the config still beats the other
        // language from the session.
        boolean en = "ENGLISH".equals(MySettings.getMenuLanguage());
        String key = en ? "companyEN" : "companyCN";
        String v = get(key);
        if (v.isEmpty()) {
            v = get(en ? "companyCN" : "companyEN");
        }
        return v;
    }

    /** 当前语言对应的公司地址，与公司名同语言策略。 */
    public static String getCompanyAddress() {
        boolean en = "ENGLISH".equals(MySettings.getMenuLanguage());
        String key = en ? "addressEN" : "addressCN";
        String v = get(key);
        if (v.isEmpty()) {
            v = get(en ? "addressCN" : "addressEN");
        }
        return v;
    }

    /** 当前经销商网站。 */
    public static String getWeb() {
        return get("web");
    }

    /** 当前经销商邮箱。 */
    public static String getEmail() {
        return get("email");
    }

    /**
     * 当前经销商电话（去除首尾空白），未配置时返回空串。
     */
    public static String getTel() {
        // Trimmed after lookup, so a tel of only spaces counts as absent in hasTel.
        return get("tel").trim();
    }

    /** 经销商电话是否非空。 */
    public static boolean hasTel() {
        return !TextUtils.isEmpty(getTel());
    }

    /** 当前经销商传真。 */
    public static String getFax() {
        String v = get("fax");
        // The "fax" key is tried across every tier before the capitalised "Fax".
        return v.isEmpty() ? get("Fax") : v;
    }

    /**
     * 版权持有人（app_config.copyrightHolderCN/EN）。
     */
    public static String getCopyrightHolder() {
        // Reads only the app config, with no session or cache and no offline-build check.
        JSONObject cfg = HhcApp.getAppCfg();
        boolean en = "ENGLISH".equals(MySettings.getMenuLanguage());
        String key = en ? "copyrightHolderEN" : "copyrightHolderCN";
        String v = opt(cfg, key);
        if (v.isEmpty()) {
            v = opt(cfg, en ? "copyrightHolderCN" : "copyrightHolderEN");
        }
        return v;
    }

    /** 版权声明正文，最后回落到 app_config.copyrightNoticeCN/EN。 */
    public static String getCopyrightNotice() {
        boolean en = "ENGLISH".equals(MySettings.getMenuLanguage());
        String key = en ? "copyrightNoticeEN" : "copyrightNoticeCN";
        String v = get(key);
        if (v.isEmpty()) {
            v = get(en ? "copyrightNoticeCN" : "copyrightNoticeEN");
        }
        // Unlike the config tier inside get, this step runs in offline builds too.
        if (v.isEmpty()) {
            JSONObject cfg = HhcApp.getAppCfg();
            v = opt(cfg, en ? "copyrightNoticeEN" : "copyrightNoticeCN");
            if (v.isEmpty()) {
                v = opt(cfg, en ? "copyrightNoticeCN" : "copyrightNoticeEN");
            }
        }
        return v;
    }

    /** 用户手册入口地址。 */
    public static String getManualHome() {
        return get("manualHome");
    }

    /** 安全读取字段；缺失或 null 统一为空串，避免得到 "null"。 */
    private static String opt(JSONObject obj, String key) {
        // Checking has and isNull first keeps a JSON null from turning into text; optString turns
        // numbers and booleans into their string form.
        if (obj == null || !obj.has(key) || obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }
}
