/*
 * Persists a signed copy of the LoginSession login state in the app's data directory and reads it
 * back. saveFromSession snapshots session getters into a JSON body, signs the body string with
 * HMAC-SHA256 and atomically writes body and sig into one wrapper file. readValidBody re-verifies
 * signature, format version and device id before any caller uses the record. Verified bodies are
 * cached under LOCK, keyed by file mtime and length, and every save or delete clears that cache.
 * restoreIfNeeded hands a verified record to LoginSession.applyLicense only when no token is held.
 */
package com.quamevan.hhc.login;

import android.content.Context;
import android.text.TextUtils;

import com.quamevan.hhc.utils.V6Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 离线包（dataDir 下有 xdd 目录）的客户授权持久化。
 *
 * <p>把 {@link LoginSession} 的内存态登录档 HMAC 签名后写一份 {@code offline_license.json}
 * 到 dataDir；本地无登录态时读这份文件，经 {@link LoginSession#applyLicense} 恢复登录态。
 *
 * <p>签名密钥内置在应用里，只防随手篡改，不是强安全边界。
 */
public final class OfflineLicense {

    private static final String TAG = "OfflineLicense";
    private static final String FILE_NAME = "offline_license.json";
    /**
     * Written as v; readValidBody rejects any other value, so changing it makes every existing
     * file unusable.
     */
    private static final int VERSION = 1;

    /** HMAC-SHA256 签名密钥。 */
    private static final String SECRET = "OFFLINE_LICENSE_HMAC_SECRET_PLACEHOLDER";

    private OfflineLicense() {
    }

    /** dataDir 下存在 xdd 目录即视为离线包。 */
    public static boolean isOfflineBuild(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            // Checked on every call rather than cached, so creating or removing the xdd directory
            // changes the answer immediately; a getDataDir or file-system error counts as false.
            return new File(ctx.getDataDir(), "xdd").isDirectory();
        } catch (Exception ignore) {
            return false;
        }
    }

    private static File licenseFile(Context ctx) {
        return new File(ctx.getDataDir(), FILE_NAME);
    }

    /**
     * 把当前内存态完整客户授权签名写入 dataDir（原子写）；游客/非离线包/写入失败直接跳过。
     */
    public static void saveFromSession(Context ctx) {
        // Guest sessions are never written, so a guest login leaves any existing file untouched.
        if (ctx == null || !isOfflineBuild(ctx) || LoginSession.isGuest()) {
            return;
        }
        try {
            JSONObject rec = new JSONObject();
            rec.put("v", VERSION);
            rec.put("appId", DeviceId.get());
            // Seconds, not milliseconds: 12,345 ms is stored as 12.
            rec.put("issuedAt", System.currentTimeMillis() / 1000L);
            String tok = LoginSession.getToken();
            // A null token is stored as an empty string so the key is always present.
            rec.put("token", TextUtils.isEmpty(tok) ? "" : tok);
            rec.put("phone", LoginSession.getPhone());
            rec.put("email", LoginSession.getEmail());
            rec.put("companyCode", LoginSession.getCompanyCode());
            JSONObject comp = LoginSession.getCompany();
            // The company object is stored as its JSON text, not as a nested object.
            rec.put("company", comp != null ? comp.toString() : "");
            rec.put("trialEndAt", LoginSession.getTrialEndAt());
            rec.put("purchasedAt", LoginSession.getPurchasedAt());
            // The key autoLogin holds isEnterprise(); isEnterpriseLicense reads it back under that
            // name.
            rec.put("autoLogin", LoginSession.isEnterprise());
            rec.put("assetNo", LoginSession.getAssetNo());
            rec.put("assetExpiresAt", LoginSession.getAssetExpiresAt());
            rec.put("enterpriseCode", LoginSession.getEnterpriseCode());
            rec.put("enterpriseName", LoginSession.getEnterpriseName());
            rec.put("licenseExpiresAt", LoginSession.getLicenseExpiresAt());
            rec.put("licenseType", LoginSession.getLicenseType());
            rec.put("licenseExpired", LoginSession.isLicenseExpired());
            rec.put("licensePermanent", LoginSession.isLicensePermanent());
            // Any non-zero state is flattened to true.
            rec.put("advancedAllowed", LoginSession.getAdvancedAllowedState() != 0);
            rec.put("blockReason", LoginSession.getBlockReason());
            rec.put("deviceBound", LoginSession.hasDeviceBound());

            // The body stays a string inside the wrapper so the verifier hashes exactly the
            // characters that were signed, not a re-serialization that could order keys
            // differently.
            String body = rec.toString();
            JSONObject wrapper = new JSONObject();
            wrapper.put("body", body);
            wrapper.put("sig", hmac(body));
            writeAtomic(licenseFile(ctx), wrapper.toString());
            // Cleared because a rewrite with the same length inside the file system's timestamp
            // granularity would otherwise still hit the old cached body.
            invalidateCache();
            V6Log.i(TAG, "离线授权已写入 appId=" + rec.optString("appId"));
        } catch (Exception e) {
            // 写入失败（磁盘/权限）不阻断主流程
            V6Log.e(TAG, "写入离线授权失败: " + e);
        }
    }

    /** 磁盘上是否有一份签名有效且 appId 匹配的离线授权（离线包专用，非离线包恒 false）。 */
    public static boolean isValid(Context ctx) {
        // Short-circuits, so the file is only read on an offline build.
        return ctx != null && isOfflineBuild(ctx) && readValidBody(ctx) != null;
    }

    /** 有效离线授权记录是否为自动登录态（企业客户）。 */
    public static boolean isEnterpriseLicense(Context ctx) {
        JSONObject rec = readValidBody(ctx);
        // A missing key and an invalid file both give false.
        return rec != null && rec.optBoolean("autoLogin", false);
    }

    /**
     * 离线包专用：本地无登录态时从离线授权文件恢复。
     *
     * @return true 已从离线授权恢复登录态；false 非离线 / 已登录 / 无有效离线授权 / 恢复失败
     */
    public static boolean restoreIfNeeded(Context ctx) {
        if (ctx == null || !isOfflineBuild(ctx)) {
            return false;
        }
        // The file is verified before the token check; an existing token means the current session
        // is kept and the file is not applied.
        JSONObject rec = readValidBody(ctx);
        if (rec == null) {
            return false;
        }
        if (!TextUtils.isEmpty(LoginSession.getToken())) {
            return false;
        }
        try {
            LoginSession.applyLicense(rec);
            V6Log.i(TAG, "已从离线授权恢复登录态");
            return true;
        } catch (Exception e) {
            V6Log.e(TAG, "恢复离线授权失败: " + e);
            return false;
        }
    }

    /** 清除离线授权文件并失效缓存。 */
    public static void delete(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            File f = licenseFile(ctx);
            if (f.exists() && !f.delete()) {
                V6Log.w(TAG, "删除离线授权失败: " + f);
            }
        } catch (Exception e) {
            V6Log.w(TAG, "删除离线授权异常: " + e);
        }
        // Runs even when deletion failed or threw, so the next read re-checks the disk.
        invalidateCache();
    }

    // ---------------- 内部 ----------------

    // 按 mtime/length 缓存验签结果，避免重复解析
    private static final Object LOCK = new Object();
    /**
     * Sentinels for the empty cache; a null sCachedBody already blocks a hit, and these keep the
     * fields from matching any real file.
     */
    private static long sCachedModified = Long.MIN_VALUE;
    private static long sCachedLength = Long.MIN_VALUE;
    private static JSONObject sCachedBody;

    /** 读取并校验签名 + appId，返回 body；任何环节失败返回 null。 */
    private static JSONObject readValidBody(Context ctx) {
        if (ctx == null) {
            return null;
        }
        File f = licenseFile(ctx);
        if (!f.isFile()) {
            return null;
        }
        // Read outside the lock; a cache hit needs body, mtime and length all to match.
        long mod = f.lastModified();
        long len = f.length();
        synchronized (LOCK) {
            if (sCachedBody != null && sCachedModified == mod && sCachedLength == len) {
                return sCachedBody;
            }
        }
        try {
            JSONObject wrapper = new JSONObject(readAll(f));
            String body = wrapper.optString("body", "");
            String sig = wrapper.optString("sig", "");
            // The signature is recomputed over the stored body string and compared as lowercase
            // hex; an empty body or sig fails before any hashing.
            if (TextUtils.isEmpty(body) || TextUtils.isEmpty(sig) || !hmac(body).equals(sig)) {
                V6Log.w(TAG, "离线授权签名校验失败");
                return null;
            }
            JSONObject rec = new JSONObject(body);
            // A missing v reads as 0 and is rejected like any other mismatch.
            if (rec.optInt("v", 0) != VERSION) {
                V6Log.w(TAG, "离线授权版本不支持: " + rec.optInt("v", 0));
                return null;
            }
            // 绑定校验：appId 与本机不符 = 授权文件拷贝到别的设备，拒绝生效
            if (!DeviceId.get().equals(rec.optString("appId", ""))) {
                V6Log.w(TAG, "离线授权 APP ID 不匹配");
                return null;
            }
            // Only verified records are cached; a failing file is re-read and re-verified on every
            // call.
            synchronized (LOCK) {
                sCachedBody = rec;
                sCachedModified = mod;
                sCachedLength = len;
            }
            return rec;
        } catch (Exception e) {
            V6Log.e(TAG, "读取离线授权失败: " + e);
            return null;
        }
    }

    private static void invalidateCache() {
        synchronized (LOCK) {
            sCachedBody = null;
            sCachedModified = Long.MIN_VALUE;
            sCachedLength = Long.MIN_VALUE;
        }
    }

    private static String hmac(String data) throws Exception {
        // The key is rebuilt from SECRET on each call; the 32-byte result is written as 64 hex
        // characters.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sig = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(sig.length * 2);
        for (byte b : sig) {
            // Masking prints the unsigned value, so byte -1 becomes ff.
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String readAll(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file; 8 KB chunks accumulate until then.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** 先写 .tmp 再 rename，避免写到一半崩溃留下半截 JSON。 */
    private static void writeAtomic(File dest, String content) throws IOException {
        // The temp file sits in the same directory, so renameTo stays on one file system.
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The sync forces the bytes to storage before the rename exposes them under the real
            // name.
            out.getFD().sync();
        }
        if (!tmp.renameTo(dest)) {
            // If the first rename fails, the old file is deleted and the rename retried; either
            // failure throws, and saveFromSession logs it.
            if (dest.exists() && !dest.delete()) {
                throw new IOException("delete old license failed");
            }
            if (!tmp.renameTo(dest)) {
                throw new IOException("rename license failed");
            }
        }
    }
}
