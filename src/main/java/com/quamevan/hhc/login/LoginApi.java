/*
 * Static client for the login service. Each public method builds a JSON body or a path, then post
 * or get prefixes baseUrl() and hands the request builder to execute. execute adds the
 * session-mode header and, when a token is given, the Bearer header, then enqueues the call on one
 * shared OkHttpClient. Results, including failures while building a body, reach the caller through
 * dispatch on the main thread with a non-null data object. Each HTTP response's Date header is
 * pushed into LoginSession before its body is parsed.
 */
package com.quamevan.hhc.login;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.VersionManager;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * V6 登录服务的 HTTP 客户端：薄封装 OkHttp，统一请求
 * body.deviceId（{@link DeviceId}）和 {@code X-Session-Mode: license} 请求头（会话模式）。
 * 所有回调都切到主线程分发（{@link Callback#onResult}）。
 * <p>
 * 网络失败/非 JSON 响应归一化为 {@code code=-1} 通知调用方，不抛异常。服务端响应里顺手把
 * HTTP Date 头解析成服务端时间写给 {@link LoginSession}。
 */
public final class LoginApi {

    /**
     * 接口结果回调；网络错误/解析失败时 code 为 -1。
     */
    public interface Callback {
        /** 主线程回调。 */
        void onResult(int code, String message, JSONObject data);
    }

    private static final String DEFAULT_BASE = "https://hhc.api.example";
    private static final String TAG = "LoginApi";

    /**
     * Content type for every POST; post() sends the JSONObject's text with it as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main looper so dispatch() can move results off OkHttp's callback threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One client serves all calls and reuses its connection pool; a connect, read or write stall
     * past 15 s ends in onFailure and so in code -1.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    private LoginApi() {
    }

    /* ============ A. 登录 / 身份 ============ */

    /**
     * 请求短信验证码 {@code POST /v6/auth/sms}，scene=login。
     */
    public static void sendSms(String phone, Callback cb) {
        // The try covers JSON building and DeviceId.get(); any exception there is reported as code
        // -1 through the same main-thread path instead of reaching the caller, and the other
        // body-building methods follow the same pattern.
        try {
            JSONObject b = new JSONObject();
            b.put("phone", phone);
            b.put("deviceId", DeviceId.get());
            b.put("scene", "login");
            post("/v6/auth/sms", b, null, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /**
     * 请求邮箱验证码 {@code POST /v6/auth/email/code}，scene=login。
     */
    public static void sendEmailCode(String email, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("email", email);
            b.put("deviceId", DeviceId.get());
            b.put("scene", "login");
            post("/v6/auth/email/code", b, null, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /**
     * 短信验证码登录 {@code POST /v6/auth/login}。
     */
    public static void login(String phone, String smsCode, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("phone", phone);
            b.put("smsCode", smsCode);
            b.put("deviceId", DeviceId.get());
            // The device name, app version and fixed flavor are sent with the device id on every
            // login variant, so the email, device and guest logins build the same fields.
            b.put("deviceName", deviceName());
            b.put("appVersion", VersionManager.getCurrentVersion());
            b.put("flavor", "woya");
            post("/v6/auth/login", b, null, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /**
     * 邮箱验证码登录 {@code POST /v6/auth/email/login}。
     */
    public static void loginEmail(String email, String emailCode, Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("email", email);
            b.put("emailCode", emailCode);
            b.put("deviceId", DeviceId.get());
            b.put("deviceName", deviceName());
            b.put("appVersion", VersionManager.getCurrentVersion());
            b.put("flavor", "woya");
            post("/v6/auth/email/login", b, null, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /**
     * 设备免码登录 {@code POST /v6/auth/device}。
     */
    public static void deviceLogin(Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("deviceId", DeviceId.get());
            b.put("deviceName", deviceName());
            b.put("appVersion", VersionManager.getCurrentVersion());
            b.put("flavor", "woya");
            post("/v6/auth/device", b, null, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /**
     * 游客登录 {@code POST /v6/auth/guest}。
     */
    public static void guestLogin(Callback cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("deviceId", DeviceId.get());
            b.put("deviceName", deviceName());
            b.put("appVersion", VersionManager.getCurrentVersion());
            b.put("flavor", "woya");
            post("/v6/auth/guest", b, null, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /* ============ B. 开试 ============ */

    /**
     * 开始试用 {@code POST /v6/trial/start}（需 Bearer；token 为空直接回调 -1）。
     */
    public static void startTrial(String token, Callback cb) {
        // Checked before any request is built, so an empty or null token never reaches the
        // network; the caller gets -1 with an empty message and empty data.
        if (TextUtils.isEmpty(token)) {
            dispatch(cb, -1, "", null);
            return;
        }
        post("/v6/trial/start", new JSONObject(), token, cb);
    }

    /* ============ C. 会话管理 ============ */

    /**
     * 会话校验/拉取最新档案 {@code GET /v6/auth/profile?flavor=}（需 Bearer）。
     */
    public static void profile(String token, Callback cb) {
        get("/v6/auth/profile?flavor=" + Uri.encode("woya"), token, cb);
    }

    /**
     * 登出 {@code POST /v6/auth/logout}（需 Bearer）。
     */
    public static void logout(String token, Callback cb) {
        // The token is passed to execute unchecked; when it is empty no Authorization header is
        // added and the request goes out without one.
        post("/v6/auth/logout", new JSONObject(), token, cb);
    }

    /* ============ D. 公司档案 ============ */

    /**
     * 查公司档案 {@code GET /v6/company/:code}（需登录）。
     */
    public static void company(String companyCode, String token, Callback cb) {
        get("/v6/company/" + Uri.encode(companyCode), token, cb);
    }

    /* ============ 内部传输 ============ */

    private static void post(String path, JSONObject body, String token, Callback cb) {
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        execute(new Request.Builder().url(baseUrl() + path).post(rb), token, cb);
    }

    private static void get(String path, String token, Callback cb) {
        execute(new Request.Builder().url(baseUrl() + path).get(), token, cb);
    }

    /**
     * Public so other code can send its own request builder and still get the session-mode header,
     * the optional Bearer header and the same result normalization. header() replaces any value
     * the builder already had for these names.
     */
    public static void execute(Request.Builder b, String token, Callback cb) {
        b.header("X-Session-Mode", "license");
        if (!TextUtils.isEmpty(token)) {
            b.header("Authorization", "Bearer " + token);
        }
        final Request request = b.build();
        // enqueue returns at once; onFailure or onResponse runs later on an OkHttp thread and
        // reports through dispatch.
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, request.method() + " "
                        + request.url().encodedPath() + " failed: " + e);
                // Transport errors such as a timeout or refused connection carry no server
                // message, so only -1 is reported.
                dispatch(cb, -1, "", null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // 无论响应码如何：顺手把这次响应 header 里的服务端时间写给 LoginSession。
                try {
                    // Runs for every status, including errors, in its own try so that a bad Date
                    // header cannot stop the result from being delivered; getDate yields null when
                    // the header is absent or unparsable.
                    Date srv = response.headers().getDate("Date");
                    if (srv != null) {
                        LoginSession.updateServerTime(srv.getTime());
                    }
                } catch (Exception ignored) {
                }
                // try-with-resources closes the response and its body stream on every path.
                try (Response r = response) {
                    String raw = r.body() == null ? "" : r.body().string();
                    JSONObject json = null;
                    try {
                        // A non-JSON body such as an HTML error page leaves json null and falls
                        // through to the HTTP-status branch.
                        json = new JSONObject(raw);
                    } catch (Exception ignored) {
                    }
                    int code;
                    String message;
                    JSONObject data = null;
                    if (json != null) {
                        // The body's own code wins and the HTTP status is only a fallback: HTTP
                        // 401 with {"code":1003} gives 1003, HTTP 401 with {} gives 401, and HTTP
                        // 200 with {} gives 0.
                        code = json.optInt("code", r.isSuccessful() ? 0 : r.code());
                        message = json.optString("message", "");
                        data = json.optJSONObject("data");
                    } else {
                        // Example: HTTP 502 with a plain-text body gives code 502 and message
                        // "HTTP 502"; a 2xx with an unparsable body gives code 0 and an empty
                        // message.
                        code = r.isSuccessful() ? 0 : r.code();
                        message = r.isSuccessful() ? "" : "HTTP " + r.code();
                    }
                    // A missing or non-object data field becomes an empty object, so callers can
                    // read from data without null checks.
                    if (data == null) data = new JSONObject();
                    // 诊断日志：方法 路径 -> 响应码（只记路径，不带 query）。
                    Log.i(TAG, request.method() + " "
                            + request.url().encodedPath()
                            + " -> code " + code);
                    dispatch(cb, code, message, data);
                } catch (Exception e) {
                    Log.w(TAG, request.method() + " "
                            + request.url().encodedPath() + " parse failed: " + e);
                    // Reached when reading the body fails, for example if the stream breaks
                    // mid-read; the Date update above has already happened by then.
                    dispatch(cb, -1, "", null);
                }
            }
        });
    }

    private static void dispatch(Callback cb, int code, String message, JSONObject data) {
        // A null callback turns the request into fire-and-forget; the call still runs.
        if (cb == null) return;
        // The callback runs later on the main thread, never synchronously inside this method, even
        // for the early -1 paths.
        final JSONObject d = data == null ? new JSONObject() : data;
        MAIN.post(() -> cb.onResult(code, message, d));
    }

    /* ============ 公共小工具 ============ */

    /**
     * 服务根地址：优先 {@code appCfg.apiBase}（必须 https，去尾斜杠），否则
     * {@link #DEFAULT_BASE}。
     */
    public static String baseUrl() {
        try {
            JSONObject cfg = HhcApp.getAppCfg();
            String base = cfg == null ? "" : cfg.optString("apiBase", "");
            if (!TextUtils.isEmpty(base) && base.startsWith("https://")) {
                while (base.endsWith("/")) {
                    base = base.substring(0, base.length() - 1);
                }
                return base;
            }
        } catch (Exception ignored) {
        }
        return DEFAULT_BASE;
    }

    /**
     * 设备友好名：{@code Build.MANUFACTURER + MODEL}，简单拼接（厂商前缀去重）。
     */
    private static String deviceName() {
        // Null build fields become empty strings, so the prefix test below cannot throw.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // Avoids repeating the maker: maker X with model x-100 gives x-100, while maker X with
        // model Z1 gives X Z1. An empty manufacturer matches every model, so the model alone is
        // returned.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }
}
