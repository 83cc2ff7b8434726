/*
 * Sends app telemetry and fetches remote content over HTTP. JSON posts go through one shared
 * OkHttp client asynchronously and are dropped when no network is connected; ReportVisitLog
 * assembles a device and app record and hands it to callPostApi. The three GET helpers block the
 * calling thread on java.net connections with 5 s timeouts, and on failure they log and return
 * null, a partial byte count, or nothing. Two connectivity checks read the system
 * ConnectivityManager through the app instance: one only asks whether the active network is
 * connected, the other also requires the system to have validated internet access.
 */
package com.quamevan.hhc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.VersionManager;
import com.quamevan.hhc.login.DeviceId;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpUtils {
    /**
     * Shared by every post, so calls reuse one connection pool and dispatcher instead of building
     * a client per request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final String TAG = "HttpUtils";

    public static void callPostApi(final String apiUri, final String json) {
        // When offline the call is dropped, not queued, and the caller gets no signal either way.
        if (!isNetworkConnected()) return;
        try {
            RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
            // An unparsable URL makes the builder throw IllegalArgumentException, which the empty
            // catch below discards, so a bad apiUri fails silently.
            Request request = new Request.Builder()
                    .url(apiUri)
                    .post(body)
                    .build();

            // enqueue returns at once and the callbacks run later on an OkHttp worker thread, so
            // the caller never sees the outcome.
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, String.format("callPostApi(%s) failed: %s", apiUri, e.toString()));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Non-2xx responses are only logged; the body is never read.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "callPostApi error: " + response.code());
                    }
                    // Closing hands the connection back to the shared pool, so it must happen for
                    // success and error responses alike.
                    response.close();
                }
            });
        } catch (Exception x) {
        }
    }

    /**
     * Reports with an empty meter id.
     */
    public static void ReportVisitLog(String a_sn, String dd_name) {
        ReportVisitLog(a_sn, dd_name, "");
    }

    public static void ReportVisitLog(String a_sn, String dd_name, String mid) {
        try {
            JSONObject obj = new JSONObject();
            // Example: MANUFACTURER "M", BRAND null and MODEL " X1 " give "M | - | X1".
            String model = buildField(Build.MANUFACTURER) + " | " + buildField(Build.BRAND) + " | " + buildField(Build.MODEL);
            obj.put("d_model", model);
            obj.put("d_sn", DeviceId.get());
            obj.put("manufactor", HhcApp.getAppManufacture());
            obj.put("hhc_ver", VersionManager.getCurrentVersion());
            obj.put("a_sn", a_sn);
            obj.put("dd_name", dd_name);
            // A null mid and the two-argument overload both send "" for meter_id.
            obj.put("meter_id", mid == null ? "" : mid);
            obj.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
            obj.put("sdk_v", Build.VERSION.RELEASE);
            // The post is asynchronous, so the record is lost if the device is offline or the
            // request fails; a JSON error above goes to the catch and nothing is sent.
            HttpUtils.callPostApi("http://logs.example/api/add_app_record", obj.toString());
        } catch (Exception x) {
            Log.e(TAG, "ReportVisitLog error: ", x);
        }
    }

    /**
     * Normalises a Build field: null or whitespace-only becomes "-", anything else is returned
     * trimmed.
     */
    private static String buildField(String str) {
        if (str == null) return "-";
        String v = str.trim();
        if (v.isEmpty()) return "-";
        return v;
    }

    /**
     * Blocks the calling thread and accepts any URL scheme that URLConnection supports.
     */
    public static String getFileContent(String file) {
        InputStream is = null;
        try {
            // A malformed URL raises MalformedURLException, which is an IOException, so it also
            // ends in a null return.
            URL url = new URL(file);

            URLConnection connection = url.openConnection();
            // The 5 s limits apply separately to connecting and to each read, so a slow but steady
            // stream can take longer than 5 s in total.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            is = connection.getInputStream();

            // The body is always decoded as UTF-8, whatever charset the server declares.
            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            char[] cbuf = new char[1024];
            int len = 0;
            StringBuilder buff = new StringBuilder();
            // Reads 1024-char chunks until end of stream, so the whole body is held in memory.
            while ((len = inputStreamReader.read(cbuf)) != -1)
                buff.append(cbuf, 0, len);

            return buff.toString();

        } catch (IOException x) {
            Log.e(TAG, x.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException x) {
                    Log.e(TAG, x.toString());
                }
            }
        }
        // Reached only after an IOException; by then the finally block has already closed the
        // stream.
        return null;
    }

    /**
     * Fills buff from index 0 and returns the number of bytes stored; callers should use only that
     * many leading bytes.
     */
    public static int downloadFileContent(String file, byte[] buff) {
        InputStream is = null;
        int offset = 0;
        try {
            URL url = new URL(file);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);//设置超时
            connection.setRequestMethod("GET");//设置请求方式
            connection.setDoInput(true);//允许输入流
            // getResponseCode sends the request and waits for the status; any status other than
            // 200 leaves offset at 0.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                //获得服务器响应的数据
                is = connection.getInputStream();
                // 下面对获取到的输入流进行读取
                int len = 0;
                byte[] cbuff = new byte[1024];
                while ((len = is.read(cbuff)) != -1) {
                    // Only whole chunks that fit are copied. With a 2500-byte buff and full
                    // 1024-byte reads, offset goes 1024, then 2048; the next chunk would reach
                    // 3072, so the loop stops and returns 2048 even though 452 bytes of room
                    // remain.
                    if (offset + len <= buff.length) {
                        System.arraycopy(cbuff, 0, buff, offset, len);
                        offset += len;
                    } else
                        break;
                }
                is.close();
            }
        } catch (IOException x) {
            Log.e(TAG, x.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException x) {
                    Log.e(TAG, x.toString());
                }
            }
        }
        // Also returns 0 when a failure happens before the first chunk; a failure partway returns
        // the count copied so far.
        return offset;
    }

    /**
     * Streams a 200 response to path, truncating any existing file. For other statuses the file is
     * never opened, so nothing at path changes.
     */
    public static void downloadFileAndSave(String url, String path) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(5000);//设置超时
            connection.setRequestMethod("GET");//设置请求方式
            connection.setDoInput(true);//允许输入流
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                //获得服务器响应的数据
                is = connection.getInputStream();
                fos = new FileOutputStream(path);
                // 下面对获取到的输入流进行读取
                int len = 0;
                byte[] cbuff = new byte[1024];
                // Copies in 1024-byte chunks, so memory use stays fixed whatever the file size.
                while ((len = is.read(cbuff)) != -1) {
                    fos.write(cbuff, 0, len);
                }
                is.close();
                fos.close();
            }
        } catch (IOException x) {
            // Failures are only logged, so the caller cannot tell success from failure, and a copy
            // cut short leaves a partial file at path.
            Log.e(TAG, x.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException x) {
                    Log.e(TAG, x.toString());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException x) {
                    Log.e(TAG, x.toString());
                }
            }
        }
    }

    public static boolean isNetworkConnected() {
        // Any exception, including a missing service, is caught and reported as not connected.
        try {
            ConnectivityManager manager = (ConnectivityManager) HhcApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            // Connected here means the active network has a link; it does not check that the
            // internet is reachable.
            return network != null && network.isConnected();
        } catch (Exception x) {
            Log.e(TAG, "isNetworkConnected: " + x);
            return false;
        }
    }

    /**
     * Stricter than isNetworkConnected: the active network must offer internet capability, and the
     * system must have validated it.
     */
    public static boolean isInternetAvailable() {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) HhcApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager == null) return false;

            Network network = manager.getActiveNetwork();
            if (network == null) return false;

            NetworkCapabilities caps = manager.getNetworkCapabilities(network);

            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        } catch (Exception x) {
            Log.e(TAG, "isInternetAvailable: " + x);
            return false;
        }
    }
}
