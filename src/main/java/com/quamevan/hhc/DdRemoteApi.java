/*
 * Fetches a DD package for one device in two steps. resolve posts the device identifiers with the
 * login token and returns a Resolved record carrying the download path, expected size, digest,
 * encryption flag and access details. download then fetches the payload at that path with the same
 * token, so resolve must run first. Both steps turn a JSON error envelope or a non-2xx status into
 * ApiException or HttpException. When enc is 1, download decrypts the payload through DdCrypto;
 * either way it checks the length against the resolved size.
 */
package com.quamevan.hhc;

import android.text.TextUtils;

import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginApi;
import com.quamevan.hhc.login.LoginSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DD 远程包 API：调用 {@code POST /v6/dd/resolve}，并从 downloadPath 下载 payload，
 * 按需解密并校验长度与摘要。
 */
final class DdRemoteApi {

    /**
     * Immutable result of resolve. When resolve builds it, ddId, downloadPath and payloadSha256
     * are non-empty. size is -1 when the server omitted it, and that disables the length checks,
     * which run only for size > 0. mfrName and model may be null, while accessSource and
     * accessScope become "" when absent or JSON null.
     */
    static final class Resolved {
        final String ddId;
        final String mfrName;
        final String model;
        final long size;
        final String payloadSha256;
        final long expiresAt;
        final String downloadPath;
        /**
         * Only the value 1 makes download decrypt; any other value returns the fetched bytes as
         * they are.
         */
        final int enc;
        final boolean accessLimited;
        final long accessExpiresAt;
        final int accessRemainingDays;
        final String accessSource;
        final String accessScope;

        Resolved(String ddId, String mfrName, String model, long size,
                 String payloadSha256, long expiresAt, String downloadPath,
                 int enc, boolean accessLimited, long accessExpiresAt,
                 int accessRemainingDays, String accessSource, String accessScope) {
            this.ddId = ddId;
            this.mfrName = mfrName;
            this.model = model;
            this.size = size;
            this.payloadSha256 = payloadSha256;
            this.expiresAt = expiresAt;
            this.downloadPath = downloadPath;
            this.enc = enc;
            this.accessLimited = accessLimited;
            this.accessExpiresAt = accessExpiresAt;
            this.accessRemainingDays = accessRemainingDays;
            this.accessSource = accessSource;
            this.accessScope = accessScope;
        }
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Short limits for the small resolve exchange; callTimeout caps the whole call, including
     * reading the body, at 10 seconds.
     */
    private static final OkHttpClient RESOLVE_CLIENT =
            new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .build();
    /**
     * Longer limits for payload downloads: each read may stall up to 60 seconds and the whole call
     * may take up to 120.
     */
    private static final OkHttpClient DOWNLOAD_CLIENT =
            new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(120, TimeUnit.SECONDS)
                    .build();

    private DdRemoteApi() {}

    /**
     * Overload for callers without an installed DD revision, so the ddRev field is left out of the
     * request.
     */
    static Resolved resolve(int manufacturerId, int deviceType, int deviceRevision, int universalRevision,
                            boolean generic) throws IOException {
        return resolve(manufacturerId, deviceType, deviceRevision, universalRevision, generic, null);
    }

    static Resolved resolve(int manufacturerId, int deviceType, int deviceRevision, int universalRevision,
                            boolean generic, Integer installedDdRev) throws IOException {
        String bearer = LoginSession.getToken();
        // A null or empty token fails before any network call, with code 2001, so callers can
        // treat it like a server-side expired-login error.
        if (TextUtils.isEmpty(bearer)) {
            throw new ApiException(2001, "登录已失效，请重新登录");
        }

        JSONObject body = new JSONObject();
        try {
            // Only the low 24 bits are kept, printed as six zero-padded upper-case hex digits:
            // 0x1E gives "00001E" and -1 gives "FFFFFF". The dev field below keeps the low 16
            // bits, so 0x12345 gives "2345".
            body.put("mfg", String.format(Locale.ROOT, "%06X", manufacturerId & 0xFFFFFF));
            body.put("dev", String.format(Locale.ROOT, "%04X", deviceType & 0xFFFF));
            body.put("devRev", deviceRevision);
            body.put("universalRev", universalRevision);
            body.put("generic", generic);
            // ddRev is sent only when the caller passes the installed revision.
            if (installedDdRev != null) body.put("ddRev", installedDdRev);
            body.put("appVersion", "6.1.19-rc.6");
            body.put("deviceId", DeviceId.get());
            body.put("enc", true);
        } catch (Exception e) {
            throw new IOException("构造 DD 请求失败", e);
        }

        Request req = new Request.Builder()
                .url(LoginApi.baseUrl() + "/v6/dd/resolve")
                .header("Authorization", "Bearer " + bearer)
                .header("X-Session-Mode", "license")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        try (Response rsp = RESOLVE_CLIENT.newCall(req).execute()) {
            ResponseBody bodyObj = rsp.body();
            // The body is read in full before the status check so that error bodies can still be
            // parsed for an envelope.
            String text = bodyObj == null ? "" : bodyObj.string();
            if (!rsp.isSuccessful()) {
                // For a non-2xx status, httpError prefers a JSON envelope with a nonzero code over
                // a bare HTTP status error.
                throw httpError(rsp.code(), text);
            }
            JSONObject json = new JSONObject(text);
            // A missing code defaults to -1 and counts as failure, so an envelope without a code
            // is rejected here.
            int code = json.optInt("code", -1);
            String message = json.optString("message", "");
            if (code != 0) {
                throw new ApiException(code,
                        message.isEmpty() ? "暂时无法获取 DD" : message,
                        json.optJSONObject("data"));
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                throw new DdBadResponseException("DD resolve 返回缺少 data");
            }
            String ddId = data.optString("ddId", "");
            String path = data.optString("downloadPath", "");
            String sha = data.optString("payloadSha256", "");
            // download and its integrity checks rely on these three fields, so a response missing
            // any of them is refused.
            if (ddId.isEmpty() || path.isEmpty() || sha.isEmpty()) {
                throw new DdBadResponseException("DD resolve 返回字段不完整");
            }
            return new Resolved(
                    ddId,
                    data.isNull("mfrName") ? null : data.optString("mfrName", null),
                    data.isNull("model") ? null : data.optString("model", null),
                    data.optLong("size", -1),
                    sha,
                    data.optLong("expiresAt", 0),
                    path,
                    data.optInt("enc", 0),
                    data.optBoolean("accessLimited", false),
                    data.optLong("accessExpiresAt", 0),
                    data.optInt("accessRemainingDays", 0),
                    data.isNull("accessSource") ? "" : data.optString("accessSource", ""),
                    data.isNull("accessScope") ? "" : data.optString("accessScope", ""));
        } catch (ApiException e) {
            // ApiException is itself an IOException; rethrowing it here keeps the generic catch
            // below from wrapping it.
            throw e;
        } catch (JSONException e) {
            // A JSONException from parsing the response text is reported as
            // DdBadResponseException.
            throw new DdBadResponseException("DD resolve 响应格式错误", e);
        } catch (Exception e) {
            throw new IOException("DD resolve 失败", e);
        }
    }

    static byte[] download(Resolved r) throws IOException {
        String bearer = LoginSession.getToken();
        if (TextUtils.isEmpty(bearer)) {
            throw new ApiException(2001, "登录已失效，请重新登录");
        }
        // Paths starting with "http" (which includes "https") are used as given; any other path is
        // appended to the base URL.
        String url = r.downloadPath.startsWith("http")
                ? r.downloadPath
                : LoginApi.baseUrl() + r.downloadPath;
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + bearer)
                .header("X-Session-Mode", "license")
                .get()
                .build();

        try (Response rsp = DOWNLOAD_CLIENT.newCall(req).execute()) {
            ResponseBody body = rsp.body();
            if (!rsp.isSuccessful()) {
                String text = body == null ? "" : body.string();
                throw httpError(rsp.code(), text);
            }
            if (body == null) {
                throw new DdBadResponseException("DD 下载响应为空");
            }
            // The whole payload is held in memory before any checks run.
            byte[] bytes = body.bytes();
            // A 200 response may still carry a JSON error envelope instead of the payload.
            // jsonBody exposes it only when the body is declared JSON or starts with '{', and
            // parseApiError then needs a nonzero code to treat it as an error.
            ApiException apiError = parseApiError(jsonBody(bytes, body.contentType()));
            if (apiError != null) {
                throw apiError;
            }
            // The encrypted path does its own length and digest checks, while the plain path below
            // checks length only.
            if (r.enc == 1) {
                return decryptV2(bytes, r, rsp);
            }
            // Skipped when size is not positive, for example the -1 default.
            if (r.size > 0 && bytes.length != r.size) {
                throw new DdIntegrityException("DD 下载不完整：期望 " + r.size + "，实际 " + bytes.length);
            }
            return bytes;
        }
    }

    /**
     * Takes the key and nonce from the response headers and passes ddId to DdCrypto.decrypt along
     * with them. A GeneralSecurityException from decryption becomes DdIntegrityException.
     */
    private static byte[] decryptV2(byte[] bytes, Resolved r, Response rsp) throws IOException {
        String b64Key = rsp.header("X-DD-Key");
        String b64Nonce = rsp.header("X-DD-Nonce");
        if (TextUtils.isEmpty(b64Key) || TextUtils.isEmpty(b64Nonce)) {
            throw new DdIntegrityException("DD 加密响应缺少密钥: " + r.ddId);
        }
        byte[] plain;
        try {
            plain = DdCrypto.decrypt(bytes, b64Key, b64Nonce, r.ddId);
        } catch (GeneralSecurityException e) {
            throw new DdIntegrityException("DD 解密失败: " + r.ddId, e);
        }
        // The length is compared on the decrypted bytes, not on the downloaded ciphertext.
        if (r.size > 0 && plain.length != r.size) {
            throw new DdIntegrityException("DD 解密后长度不一致：期望 " + r.size
                    + "，实际 " + plain.length);
        }
        // Compares the header digest with the resolved payloadSha256, ignoring case. The check is
        // skipped when either value is empty.
        String ddSha = rsp.header("X-DD-Sha256");
        if (!TextUtils.isEmpty(ddSha)
                && !TextUtils.isEmpty(r.payloadSha256)
                && !ddSha.equalsIgnoreCase(r.payloadSha256)) {
            throw new DdIntegrityException("DD 明文摘要与 resolve 不一致: " + r.ddId);
        }
        return plain;
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw httpError(...)".
     */
    private static IOException httpError(int status, String text) {
        ApiException api = parseApiError(text);
        return api != null ? api : new HttpException(status, "HTTP " + status);
    }

    /**
     * Returns null for empty text, text that is not JSON, or a code of 0. Here a missing code
     * defaults to 0, unlike resolve's -1, so a body without a code is not treated as an error.
     */
    private static ApiException parseApiError(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            int code = json.optInt("code", 0);
            if (code == 0) {
                return null;
            }
            String message = json.optString("message", "");
            return new ApiException(code, message, json.optJSONObject("data"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns the body as text when it is declared or looks like JSON, otherwise null. */
    private static String jsonBody(byte[] body, MediaType contentType) {
        if (body == null || body.length == 0) {
            return null;
        }
        if (contentType != null
                && contentType.toString().toLowerCase(Locale.ROOT).contains("json")) {
            return new String(body, StandardCharsets.UTF_8);
        }
        // Skips leading spaces, tabs, CR and LF and looks only at the first other byte: "\n {..."
        // counts as JSON, while "[1]" or binary data does not.
        for (byte b : body) {
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
                continue;
            }
            if (b == '{') {
                return new String(body, StandardCharsets.UTF_8);
            }
            break;
        }
        return null;
    }

    /**
     * Carries the server's business code, or 2001 for a missing local token, plus the envelope's
     * optional data object.
     */
    static final class ApiException extends IOException {
        final int code;
        final JSONObject data;

        ApiException(int code, String message) {
            this(code, message, null);
        }

        ApiException(int code, String message, JSONObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /**
     * Raised for a non-2xx response whose body holds no error envelope with a nonzero code; status
     * is the HTTP status code.
     */
    static final class HttpException extends IOException {
        final int status;

        HttpException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
