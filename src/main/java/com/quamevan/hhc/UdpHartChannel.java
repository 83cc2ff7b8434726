/*
 * Keeps one process-wide UDP link to a relay server. An async connect resolves an IPv4 address,
 * opens a socket with a 20 ms read timeout and sends a JSON handshake on a worker thread, then
 * posts the result to the main thread, where a generation check decides whether to install it into
 * the shared static state. While the link is open, read, write and flush use that socket, and a
 * daemon heartbeat thread resends the handshake once no traffic has been seen for 30 seconds.
 * Disconnect and every new connect bump the generation and tear down the socket, heartbeat and
 * remote adapter under the class lock, so a late connect result is closed instead of installed.
 */
package com.quamevan.hhc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quamevan.dd.link.LinkFault;
import com.quamevan.dd.link.LinkFaultKind;
import com.quamevan.dd.link.LinkSeverity;
import com.quamevan.hhc.login.DeviceId;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * 远程 UDP 透传通道。
 *
 * <p>连接时解析服务器 IPv4、建 UDP Socket、发送 {@code {"cmd":"handshake",...}}；
 * 读写按 datagram、读超时 20ms。
 */
public final class UdpHartChannel {
    /**
     * USER closes quietly; PEER also reports a lost-link fault, but only if a channel was open or
     * the remote adapter was active.
     */
    public enum DisconnectReason {
        USER,
        PEER
    }

    private static final String TAG = "UdpHartChannel";
    static final String SERVER_HOST = "udp-relay.example";
    private static final int SERVER_PORT = 18052;
    private static final int IO_TIMEOUT_MS = 20;
    /**
     * Idle window after which the heartbeat resends the handshake; a non-empty read, a successful
     * write or a successful handshake resets it through sLastActiveMs.
     */
    private static final long HEARTBEAT_IDLE_MS = 30_000L;

    /**
     * Shared channel state is volatile so the I/O callers and the heartbeat thread see updates
     * without taking the class lock; lifecycle changes happen under the lock in
     * publishConnectResult and closeChannelLocked.
     */
    private static volatile DatagramSocket sSocket;
    private static volatile InetAddress sServerAddress;
    private static volatile boolean sOpen;
    private static volatile boolean sHandshakeSent;
    private static volatile long sLastActiveMs;
    private static volatile Thread sHeartbeat;
    /**
     * Device id sent in heartbeat and lazy handshakes; it is set only when a connect result is
     * installed.
     */
    private static volatile String sMasterId = "";
    /** 异步连接代次:用于丢弃过期的连接结果 */
    private static int sGeneration;

    private UdpHartChannel() {}

    /** 异步连接并发握手;成功或失败后回调主线程 */
    public static void connectToRemoteAsync(Runnable onConnected, Runnable onFailed) {
        final int generation;
        // Bumping the generation first makes any connect still in flight publish as stale, and the
        // old channel is closed before the new attempt starts.
        synchronized (UdpHartChannel.class) {
            generation = ++sGeneration;
            closeChannelLocked();
        }

        final String masterId;
        try {
            // Read on the calling thread; a failure still goes through postConnectResult, so
            // onFailed runs on the main thread like any other connect failure.
            masterId = DeviceId.get();
        } catch (Exception e) {
            Log.e(TAG, "read device id failed", e);
            postConnectResult(generation, "", null, null, "device_id_unavailable",
                    LinkFaultKind.CONNECT_FAILURE, onConnected, onFailed);
            return;
        }

        Thread thread = new Thread(() -> {
            DatagramSocket socket = null;
            InetAddress address = null;
            String errorText = null;
            // stage records the last step reached so the catch can classify the fault: an
            // UnknownHostException while resolving is DNS_FAILURE, any error during the send is
            // HANDSHAKE_FAILURE, and socket creation errors stay CONNECT_FAILURE.
            String stage = "resolve";
            LinkFaultKind faultKind = LinkFaultKind.CONNECT_FAILURE;
            try {
                address = resolveServerIpv4();
                stage = "socket";
                socket = new DatagramSocket();
                // Every receive on this socket blocks at most 20 ms, which is what lets read
                // return 0 and flush stop instead of waiting indefinitely.
                socket.setSoTimeout(IO_TIMEOUT_MS);

                stage = "handshake";
                byte[] data = handshakeBytes(masterId);
                socket.send(new DatagramPacket(data, data.length, address, SERVER_PORT));
            } catch (Exception e) {
                errorText = e.toString();
                if ("resolve".equals(stage) && e instanceof UnknownHostException) {
                    faultKind = LinkFaultKind.DNS_FAILURE;
                } else if ("handshake".equals(stage)) {
                    faultKind = LinkFaultKind.HANDSHAKE_FAILURE;
                }
                Log.e(TAG, "udp connect failed stage=" + stage, e);
                // A half-built socket is closed and both socket and address are nulled, so
                // publishConnectResult takes the failure branch instead of installing it.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                        // ignore
                    }
                    socket = null;
                }
                address = null;
            }
            // Runs on success and failure alike; the main-thread side decides what the result
            // means.
            postConnectResult(generation, masterId, socket, address, errorText, faultKind, onConnected, onFailed);
        }, "udp-connect");
        // Daemon, so a pending resolve or send does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static void disconnectRemote() {
        disconnectRemote(DisconnectReason.USER);
    }

    public static void disconnectRemote(DisconnectReason reason) {
        boolean hadChannel;
        synchronized (UdpHartChannel.class) {
            // Captured before closing, because closeChannelLocked clears sOpen and deactivates the
            // adapter.
            hadChannel = sOpen || RemoteHartAdapter.getDefault().isActive();
            sGeneration++;
            closeChannelLocked();
        }
        // Only a peer-initiated drop of a channel that existed is reported, as a LOST fault.
        if (reason == DisconnectReason.PEER && hadChannel) {
            LinkMonitor.report(LinkChannel.REMOTE_UDP, new LinkFault(
                    LinkFaultKind.PEER_DISCONNECTED,
                    LinkSeverity.LOST,
                    null,
                    "client_disconnect",
                    false,
                    System.currentTimeMillis()
            ));
        }
    }

    static boolean isOpen() {
        // Read once so the null and closed checks apply to the same socket even if another thread
        // replaces it.
        DatagramSocket sock = sSocket;
        return sOpen && sock != null && !sock.isClosed();
    }

    /** datagram read;20ms 超时、未收到返回 0 */
    static int read(byte[] buf) {
        DatagramSocket sock = sSocket;
        if (!sOpen || sock == null || buf == null || buf.length == 0) {
            return 0;
        }
        try {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // Blocks up to 20 ms; a timeout, closed socket or any other exception yields 0, so
            // callers cannot tell an error from no data. A datagram larger than buf is truncated
            // to buf.length.
            sock.receive(packet);
            int n = packet.getLength();
            // Only non-empty datagrams count as activity for the heartbeat.
            if (n > 0) {
                sLastActiveMs = System.currentTimeMillis();
            }
            return n;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** 0 = ok, -1 = failed */
    static int write(byte[] userData) {
        if (!sOpen || userData == null || userData.length == 0) {
            return -1;
        }
        // Sends the handshake lazily if it has not gone out; after an installed connect
        // sHandshakeSent is already true, so this step is skipped.
        if (!sHandshakeSent && !sendHandshake()) {
            return -1;
        }
        DatagramSocket sock = sSocket;
        InetAddress server = sServerAddress;
        // Rechecked after the handshake step because a disconnect may have closed the channel in
        // between.
        if (!sOpen || sock == null || server == null) {
            return -1;
        }
        try {
            sock.send(new DatagramPacket(userData, userData.length, server, SERVER_PORT));
            // A successful send postpones the next heartbeat by resetting the idle timer.
            sLastActiveMs = System.currentTimeMillis();
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "udp send failed: " + e);
            return -1;
        }
    }

    /**
     * Drains up to 8 pending datagrams of at most 1024 bytes each and returns the bytes discarded;
     * the loop stops at the first exception, usually the 20 ms timeout. Example: two queued
     * 10-byte datagrams return 20.
     */
    static int flush() {
        DatagramSocket sock = sSocket;
        if (!sOpen || sock == null) {
            return 0;
        }
        int total = 0;
        byte[] buf = new byte[1024];
        for (int i = 0; i < 8; i++) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                sock.receive(packet);
                total += packet.getLength();
            } catch (Exception ignored) {
                break;
            }
        }
        return total;
    }

    private static InetAddress resolveServerIpv4() throws UnknownHostException {
        // Takes the first IPv4 result in resolver order; a host with only IPv6 results throws
        // UnknownHostException, which the connect path classifies as a DNS failure.
        InetAddress[] candidates = InetAddress.getAllByName(SERVER_HOST);
        for (InetAddress candidate : candidates) {
            if (candidate instanceof Inet4Address) {
                return candidate;
            }
        }
        throw new UnknownHostException(SERVER_HOST + " has no IPv4 address");
    }

    private static byte[] handshakeBytes(String masterId) {
        // Locale.ROOT keeps the formatted payload independent of the device locale; the result is
        // sent as UTF-8 bytes.
        String payload = String.format(Locale.ROOT,
                "{\"cmd\":\"handshake\",\"role\":\"master\",\"master_id\":\"%s\"}", masterId);
        return payload.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serves both the lazy handshake in write and the heartbeat keepalive; success marks the
     * handshake sent and counts as activity, while failure only logs and leaves sHandshakeSent
     * unchanged.
     */
    private static boolean sendHandshake() {
        DatagramSocket sock = sSocket;
        InetAddress server = sServerAddress;
        if (!sOpen || sock == null || server == null) {
            return false;
        }
        try {
            byte[] data = handshakeBytes(sMasterId);
            sock.send(new DatagramPacket(data, data.length, server, SERVER_PORT));
            sHandshakeSent = true;
            sLastActiveMs = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "udp handshake failed: " + e);
            return false;
        }
    }

    /**
     * Caller holds the class lock and must set sOpen to true first, otherwise the loop exits at
     * once.
     */
    private static void startHeartbeatLocked() {
        Thread heartbeat = new Thread(() -> {
            while (sOpen) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    return;
                }
                // Rechecked after sleeping so a channel closed during the sleep sends nothing.
                if (!sOpen) {
                    return;
                }
                // Skips while the link saw traffic within 30 s: last activity 12 s ago continues,
                // 31 s ago triggers a resend. While no handshake has succeeded, one is attempted
                // every second.
                if (sHandshakeSent && System.currentTimeMillis() - sLastActiveMs < HEARTBEAT_IDLE_MS) {
                    continue;
                }
                sendHandshake();
            }
        }, "udp-hb");
        heartbeat.setDaemon(true);
        sHeartbeat = heartbeat;
        heartbeat.start();
    }

    private static void postConnectResult(
            int generation,
            String masterId,
            DatagramSocket socket,
            InetAddress server,
            String error,
            LinkFaultKind faultKind,
            Runnable onConnected,
            Runnable onFailed
    ) {
        // Hops to the main looper so publishing and both callbacks run on the UI thread regardless
        // of which thread produced the result.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> publishConnectResult(
                generation,
                masterId,
                socket,
                server,
                error,
                faultKind,
                onConnected,
                onFailed));
    }

    private static void publishConnectResult(
            int generation,
            String masterId,
            DatagramSocket socket,
            InetAddress server,
            String error,
            LinkFaultKind faultKind,
            Runnable onConnected,
            Runnable onFailed
    ) {
        boolean ok;
        boolean stale = false;
        synchronized (UdpHartChannel.class) {
            // A newer connect or a disconnect happened since this attempt started; its socket is
            // closed and the caller gets onFailed without a fault report.
            if (generation != sGeneration) {
                stale = true;
                ok = false;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            } else if (socket != null && server != null) {
                // Installs the worker's socket; the handshake was already sent there, so write
                // skips it and the idle timer starts from now.
                sMasterId = masterId;
                sServerAddress = server;
                sSocket = socket;
                sOpen = true;
                sHandshakeSent = true;
                sLastActiveMs = System.currentTimeMillis();
                startHeartbeatLocked();
                RemoteHartAdapter.activate();
                ok = true;
            } else {
                ok = false;
                // Clears the channel on failure so the adapter stays inactive.
                closeChannelLocked();
            }
        }
        if (ok) {
            Log.i(TAG, "udp connect ok server=" + server.getHostAddress()
                    + ":" + SERVER_PORT + " localPort=" + socket.getLocalPort()
                    + " handshake=ok");
            // Success is announced to the link monitor and as a sticky REMOTE event before the
            // caller's callback runs; being sticky, subscribers that register later still receive
            // it.
            LinkMonitor.onAdapterConnected(LinkChannel.REMOTE_UDP);
            EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.REMOTE);
            if (onConnected != null) {
                onConnected.run();
            }
            return;
        }
        if (stale) {
            Log.i(TAG, "discard stale udp connect result generation=" + generation);
            if (onFailed != null) {
                onFailed.run();
            }
            return;
        }
        Log.e(TAG, "udp connect failed: " + error + " kind=" + faultKind);
        // Non-stale failures are reported as DEGRADED with the stage-derived kind, falling back to
        // UNKNOWN when none was given.
        LinkMonitor.report(LinkChannel.REMOTE_UDP, new LinkFault(
                faultKind != null ? faultKind : LinkFaultKind.UNKNOWN,
                LinkSeverity.DEGRADED,
                null,
                error,
                true,
                System.currentTimeMillis()
        ));
        if (onFailed != null) {
            onFailed.run();
        }
    }

    /**
     * Caller must hold the class lock. sOpen drops before the heartbeat is interrupted and the
     * socket closed, so the heartbeat loop and the I/O methods give up on their next check;
     * closing the socket also ends a receive in progress.
     */
    private static void closeChannelLocked() {
        RemoteHartAdapter.deactivate();
        sOpen = false;
        sHandshakeSent = false;
        sServerAddress = null;
        Thread hb = sHeartbeat;
        sHeartbeat = null;
        if (hb != null) {
            hb.interrupt();
        }
        DatagramSocket sock = sSocket;
        sSocket = null;
        if (sock != null) {
            try {
                sock.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
