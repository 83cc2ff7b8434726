/*
 * Client for the feedback ticket and rating endpoints, built on one shared OkHttp client. Public
 * methods assemble a JSON body or query that includes the device id and hand it to post or get,
 * and execute then enqueues the request and unpacks the response envelope into code, message and
 * data. Each result goes through dispatch, which posts the callback onto the main thread and
 * replaces null data with an empty object. Setup errors, network failures and unparseable
 * responses report code -1 with an empty message.
 */
package com.quamevan.hhc.feedback;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quamevan.hhc.VersionManager;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginApi;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class FeedbackApi {

    private static final String TAG = "FeedbackApi";
    /**
     * Content type used for every POST body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Main-looper handler, so callbacks can touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Shared across calls so connections and threads are pooled; a call that exceeds these
     * timeouts ends in onFailure.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * code is 0 on success, a server or HTTP error code otherwise, and -1 for local, network or
     * parse failures.
     */
    public interface Callback {
        void onResult(int code, String message, JSONObject data);
    }

    private FeedbackApi() {}

    /**
     * A null contact or content is sent as an empty string; any exception while building the body
     * is reported as code -1 instead of being thrown.
     */
    public static void create(String contact, String content, JSONObject meta, Callback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceId.get());
            body.put("contact", contact == null ? "" : contact);
            body.put("content", content == null ? "" : content);
            putMeta(body, meta);
            post("/v6/feedback", body, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    public static void list(int page, int size, Callback cb) {
        get("/v6/feedback", page, size, cb);
    }

    public static void detail(long id, Callback cb) {
        try {
            // HttpUrl.parse returns null for a malformed URL, and the resulting exception lands in
            // the catch and becomes code -1.
            HttpUrl url = HttpUrl.parse(LoginApi.baseUrl() + "/v6/feedback/" + id).newBuilder()
                    .addQueryParameter("deviceId", DeviceId.get()).build();
            execute(new Request.Builder().url(url).get().build(), cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    public static void submitRating(int rating, String comment, JSONObject meta, Callback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceId.get());
            body.put("rating", rating);
            body.put("comment", comment == null ? "" : comment);
            putMeta(body, meta);
            post("/v6/rating", body, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /** 采集提交工单时附带的设备信息。 */
    public static JSONObject deviceMeta() {
        JSONObject meta = new JSONObject();
        try {
            meta.put("appVersion", VersionManager.getCurrentVersion());
            meta.put("flavor", "woya");
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
            String model = Build.MODEL == null ? "" : Build.MODEL.trim();
            // Avoids repeating the maker: manufacturer "Maker" with model "Maker One" gives "Maker
            // One", and with model "One" it also gives "Maker One". An empty manufacturer yields
            // the model alone, since every string starts with the empty string.
            String deviceName = model.toLowerCase(Locale.ROOT)
                    .startsWith(manufacturer.toLowerCase(Locale.ROOT))
                    ? model : (manufacturer + " " + model).trim();
            meta.put("deviceName", deviceName);
            meta.put("brand", Build.BRAND);
            meta.put("model", Build.MODEL);
            meta.put("osVersion", "Android " + Build.VERSION.RELEASE);
        } catch (Exception ignore) {
        }
        return meta;
    }

    /**
     * Copies the six meta keys into the request body and defaults missing ones to empty strings; a
     * null meta adds nothing.
     */
    private static void putMeta(JSONObject body, JSONObject meta) throws Exception {
        if (meta == null) return;
        body.put("appVersion", meta.optString("appVersion", ""));
        body.put("flavor", meta.optString("flavor", ""));
        body.put("deviceName", meta.optString("deviceName", ""));
        body.put("brand", meta.optString("brand", ""));
        body.put("model", meta.optString("model", ""));
        body.put("osVersion", meta.optString("osVersion", ""));
    }

    public static void sendMessage(long id, String content, Callback cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceId.get());
            body.put("content", content == null ? "" : content);
            post("/v6/feedback/" + id + "/message", body, cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    private static void get(String path, int page, int size, Callback cb) {
        try {
            HttpUrl url = HttpUrl.parse(LoginApi.baseUrl() + path).newBuilder()
                    .addQueryParameter("deviceId", DeviceId.get())
                    .addQueryParameter("page", String.valueOf(page))
                    .addQueryParameter("size", String.valueOf(size)).build();
            execute(new Request.Builder().url(url).get().build(), cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    private static void post(String path, JSONObject body, Callback cb) {
        try {
            execute(new Request.Builder()
                    .url(LoginApi.baseUrl() + path)
                    .post(RequestBody.create(body.toString(), JSON))
                    .build(), cb);
        } catch (Exception e) {
            dispatch(cb, -1, "", null);
        }
    }

    /** 解析 {code,message,data}，data 为空时给空对象；网络/解析失败回调 code -1。 */
    private static void execute(Request request, Callback cb) {
        // The request is enqueued asynchronously, so each public method returns immediately and
        // the result arrives later through dispatch.
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, request.method() + " " + request.url().encodedPath() + " failed: " + e);
                dispatch(cb, -1, "", null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including parse errors.
                try (Response r = response) {
                    String raw = r.body() == null ? "" : r.body().string();
                    JSONObject json = null;
                    // A non-JSON or empty body leaves json null, and the code then comes from the
                    // HTTP status.
                    try { json = new JSONObject(raw); } catch (Exception ignore) {}
                    int code;
                    String message;
                    JSONObject data;
                    if (json != null) {
                        // The envelope's code takes precedence over the HTTP status; only when the
                        // key is absent does it become 0 on a 2xx reply or the status code
                        // otherwise.
                        code = json.optInt("code", r.isSuccessful() ? 0 : r.code());
                        message = json.optString("message", "");
                        data = json.optJSONObject("data");
                    } else {
                        // Example: HTTP 500 with a plain-text body gives code 500 and message
                        // "HTTP 500", while a 2xx non-JSON body gives code 0 and an empty message.
                        code = r.isSuccessful() ? 0 : r.code();
                        message = r.isSuccessful() ? "" : ("HTTP " + r.code());
                        data = null;
                    }
                    if (data == null) data = new JSONObject();
                    Log.i(TAG, request.method() + " " + request.url().encodedPath() + " -> code " + code);
                    dispatch(cb, code, message, data);
                } catch (Exception e) {
                    Log.w(TAG, request.method() + " " + request.url().encodedPath() + " parse failed: " + e);
                    dispatch(cb, -1, "", null);
                }
            }
        });
    }

    /**
     * A null callback drops the result; null data is replaced by an empty object, so callers can
     * use opt methods without a null check.
     */
    private static void dispatch(Callback cb, int code, String message, JSONObject data) {
        if (cb == null) return;
        final JSONObject safe = data == null ? new JSONObject() : data;
        MAIN.post(() -> cb.onResult(code, message, safe));
    }
}
