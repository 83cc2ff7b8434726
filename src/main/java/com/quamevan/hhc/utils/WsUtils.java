/*
 * Keeps one WebSocket connection to the remote-assist server in the static client and relays its
 * messages. Once the socket opens, a handshake with the device model, device id, version and auth
 * state is sent, and the handshake_resp reply stores the invite code. Every incoming message that
 * names this device as app or master is handled by its command and then posted as a sticky
 * RemoteAssistEvent. master_connect answers the server and opens the remote mode screen on the
 * main thread. Any close schedules a reconnect three seconds later.
 */
package com.quamevan.hhc.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.HomeActivity;
import com.quamevan.hhc.RemoteAssistEvent;
import com.quamevan.hhc.RemoteModeActivity;
import com.quamevan.hhc.UdpHartChannel;
import com.quamevan.hhc.VersionManager;
import com.quamevan.hhc.login.DeviceId;

import java.net.URI;
import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WsUtils extends WebSocketClient {
    private final static String TAG = WsUtils.class.getSimpleName();
    /**
     * Main-thread handler that runs both Activity switches and delayed reconnects.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created by init and reused by sendMsg; these static fields are shared by every caller.
     */
    static WsUtils client;
    static String inviteCode;

    public static void init() {
        try {
            // connect returns at once; the handshake is sent from onOpen once the socket is up.
            client = new WsUtils("ws://hhc.example:18051");
            client.connect();
        } catch (Exception e) {
            Log.e(TAG, "ws init error:", e);
        }
    }

    public static void handshake() {
        try {
            JSONObject json = new JSONObject();
            String deviceId = DeviceId.get();
            json.put("cmd", "handshake");
            json.put("mobile", Build.MODEL);
            json.put("app_id", deviceId);
            json.put("app_ver", VersionManager.getCurrentVersion());
            json.put("auth",  HhcApp.getInstance().isAuthed());
            // Sent through sendMsg, whose boolean result is ignored here, so a failed send goes
            // unreported.
            sendMsg(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "handshake");
        }
    }


    public static boolean sendMsg(String msg) {
        try {
            // A null client is first created and starts connecting; any exception from init or
            // send, e.g. sending before the socket is open, yields false.
            if (client == null) {
                init();
            }
            client.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public WsUtils(String serverUri) throws URISyntaxException {
        super(new URI(serverUri));
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i(TAG, "ws open");
        handshake();
    }

    private void onMasterConnect(JSONObject obj) {
        try {
            JSONObject json = new JSONObject();
            // Echoes both ids from the request together with the current auth state; getString
            // throws if either id is missing, and that is only logged.
            json.put("cmd", "master_connect_resp");
            json.put("app_id", obj.getString("app_id"));
            json.put("master_id", obj.getString("master_id"));
            json.put("auth",  HhcApp.getInstance().isAuthed());
            sendMsg(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "onMasterConnect", e);
        }
    }


    @Override
    public void onMessage(String message) {
        Log.i(TAG, String.format("ws onMessage: %s", message));
        try {
            JSONObject obj = new JSONObject(message);
            String cmd = obj.optString("cmd");
            String deviceId = DeviceId.get();
            // optString gives an empty string for a missing field, so a message where neither id
            // matches this device is ignored.
            if (!deviceId.equals(obj.optString("app_id")) && !deviceId.equals(obj.optString("master_id"))) {
                Log.e(TAG, "ws msg not my id");
                return;
            }
            if (cmd.equals("master_connect")) {
                // 不在远程模式页面时，强制关闭其他页面回到HOME，再进入远程模式
                String masterId = obj.getString("master_id");
                // Does nothing when no Activity is current or RemoteModeActivity is already
                // showing.
                handler.post(() -> {
                    Activity current = HhcApp.getCurrentActivity();
                    if (current != null && !(current instanceof RemoteModeActivity)) {
                        Intent home = new Intent(current, HomeActivity.class);
                        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        onMasterConnect(obj);
                        Intent intent = new Intent(current, RemoteModeActivity.class);
                        Bundle args = new Bundle();
                        args.putString("masterId", masterId);
                        intent.putExtras(args);
                        // Home gets CLEAR_TOP and SINGLE_TOP to drop the screens above it, and
                        // RemoteModeActivity is stacked on top with masterId in its extras.
                        current.startActivities(new Intent[]{home, intent});
                    }
                });
            } else if (cmd.equals("handshake_resp")) {
                // Stored for getInviteCode, which returns null until this reply arrives.
                inviteCode = obj.getString("invite_code");
            } else if (cmd.equals("client_disconnect")){
                UdpHartChannel.disconnectRemote(UdpHartChannel.DisconnectReason.PEER);
            }
            // Every accepted message, including those handled above, is posted sticky, so a
            // subscriber that registers later still receives the latest one.
            EventBus.getDefault().postSticky(new RemoteAssistEvent.RemoteAssistMsg(obj));
        } catch (Exception e) {
            Log.e(TAG, "onMessage", e);
        }
    }

    public static String getInviteCode() {
        return inviteCode;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "ws close");
        // Any close, local or remote, schedules a retry after a fixed 3000 ms delay.
        attemptReconnectWithBackoff();
    }

    @Override
    public void onError(Exception ex) {
        Log.i(TAG, "ws error:", ex);
    }

    private void attemptReconnectWithBackoff() {
        handler.postDelayed(() -> {
            try {
                // Skips the retry when the connection is already open again.
                if (isOpen()) {
                    Log.i(TAG, "Already connected or connecting, skip reconnect.");
                    return;
                }
                Log.i(TAG, "Reconnecting...");
                reconnect();
            } catch (Exception e) {
                Log.e(TAG, "attemptReconnectWithBackoff", e);
            }
        }, 3000);
    }
}
