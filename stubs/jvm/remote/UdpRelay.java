/*
 * Stand-in for the remote-assist UDP relay on port 18052 (UdpHartChannel on the expert's phone, RemoteModeActivity on
 * the field phone).
 *
 * A datagram that is a JSON handshake {"cmd":"handshake","role":"master"|"app","master_id":...} (re)binds its
 * sender's address to that side of the session named by master_id; the handshake itself goes no further. Every
 * other datagram goes, unchanged, from one side of its sender's session to the other side, once both have shaken
 * hands; from an unknown sender it is dropped.
 *
 * Run (compiled for the tests): listens on 127.0.0.1 only; a hosts file (-Djdk.net.hosts.file) points
 * udp-relay.example there.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=remote.UdpRelay [-Dexec.args=18052]
 */
package remote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UdpRelay implements Runnable {
    private final DatagramSocket socket;
    private final Map<String, SocketAddress> masters = new ConcurrentHashMap<>();
    private final Map<String, SocketAddress> apps = new ConcurrentHashMap<>();
    private final Map<SocketAddress, String> sessionOf = new ConcurrentHashMap<>();

    public UdpRelay(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) throws Exception {
        UdpRelay relay = new UdpRelay(args.length > 0 ? Integer.parseInt(args[0]) : 18052);
        System.out.println("remote-assist UDP relay on 127.0.0.1:" + relay.socket.getLocalPort());
        relay.run();
    }

    public Thread start() {
        Thread t = new Thread(this, "udp-relay");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                SocketAddress from = packet.getSocketAddress();
                JsonObject hs = handshake(data);
                if (hs != null) {
                    String session = hs.get("master_id").getAsString();
                    boolean master = "master".equals(hs.get("role").getAsString());
                    (master ? masters : apps).put(session, from);
                    sessionOf.put(from, session);
                    continue;
                }
                String session = sessionOf.get(from);
                if (session == null) continue;
                SocketAddress to = from.equals(masters.get(session)) ? apps.get(session) : masters.get(session);
                if (to != null) socket.send(new DatagramPacket(data, data.length, to));
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("relay: " + e);
            }
        }
    }

    private static JsonObject handshake(byte[] data) {
        if (data.length == 0 || data[0] != '{') return null;
        try {
            JsonObject o = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            return "handshake".equals(o.get("cmd").getAsString()) && o.has("master_id") && o.has("role") ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
