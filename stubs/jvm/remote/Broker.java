/*
 * Stand-in for the remote-assist broker ws://hhc.example:18051 that utils/WsUtils talks to (JSON text frames).
 *
 * - handshake {app_id, ...}: the phone is reachable under its app_id from now on; the answer handshake_resp
 *   carries its invite_code, six digits, one per app_id for the broker's life.
 * - master_connect {master_id, invite_code}: the invite code is resolved to the field phone's app_id and the
 *   message goes on to that phone with app_id added; an unknown code, or a phone no longer connected, is answered
 *   at once with master_connect_resp {error}.
 * - any other message goes to the other phone of the pair: to master_id when the field phone (app_id) sent it,
 *   else to app_id.
 *
 * Run (compiled for the tests): listens on 127.0.0.1 only; a hosts file (-Djdk.net.hosts.file) points hhc.example
 * there.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=remote.Broker [-Dexec.args=18051]
 */
package remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Broker extends WebSocketServer {
    private final Map<String, WebSocket> phones = new ConcurrentHashMap<>();
    private final Map<String, String> codeOfApp = new ConcurrentHashMap<>();
    private final Map<String, String> appOfCode = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public Broker(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        Broker broker = new Broker(args.length > 0 ? Integer.parseInt(args[0]) : 18051);
        broker.start();
        System.out.println("remote-assist broker on ws://127.0.0.1:" + broker.getPort());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String cmd = text(msg, "cmd");
        String appId = text(msg, "app_id");
        String masterId = text(msg, "master_id");
        if (cmd.equals("handshake")) {
            conn.setAttachment(appId);
            phones.put(appId, conn);
            JsonObject resp = new JsonObject();
            resp.addProperty("cmd", "handshake_resp");
            resp.addProperty("app_id", appId);
            resp.addProperty("invite_code", codeOfApp.computeIfAbsent(appId, this::newCode));
            conn.send(resp.toString());
        } else if (cmd.equals("master_connect")) {
            phones.put(masterId, conn);
            String fieldId = appOfCode.getOrDefault(text(msg, "invite_code"), "");
            WebSocket field = phones.get(fieldId);
            if (field == null || !field.isOpen()) {
                JsonObject resp = new JsonObject();
                resp.addProperty("cmd", "master_connect_resp");
                resp.addProperty("master_id", masterId);
                resp.addProperty("app_id", fieldId);
                resp.addProperty("error", fieldId.isEmpty() ? "INVITE_CODE_NOT_FOUND" : "APP_OFFLINE");
                conn.send(resp.toString());
                return;
            }
            msg.addProperty("app_id", fieldId);
            field.send(msg.toString());
        } else {
            WebSocket peer = phones.get(appId.equals(conn.getAttachment()) ? masterId : appId);
            if (peer != null && peer.isOpen()) peer.send(message);
        }
    }

    private String newCode(String appId) {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (appOfCode.putIfAbsent(code, appId) != null);
        return code;
    }

    private static String text(JsonObject msg, String key) {
        return msg.has(key) && !msg.get(key).isJsonNull() ? msg.get(key).getAsString() : "";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) { }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        phones.values().remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("broker: " + ex);
    }

    @Override
    public void onStart() { }
}
