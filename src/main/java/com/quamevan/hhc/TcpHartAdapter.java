/*
 * Holds the single HART link over a TCP socket. connectAsync drops any current link, takes a new
 * generation number and connects on a daemon thread. The result is posted to the main thread and
 * installed only if no later connect or disconnect changed the generation; installing sets the
 * streams and the active flag, tells LinkMonitor and posts a sticky AdapterEvent. receive, send
 * and clearRecvBuf copy the volatile stream fields into locals and return quietly when inactive. A
 * read timeout counts as no data, while other I/O errors go through markBroken, which tears the
 * link down and reports the loss.
 */
package com.quamevan.hhc;

import android.util.Log;

/**
 * TCP（WIFI 频道）HART 链路适配器。
 *
 * <p>作为 {@link HartAdapter} 的一个实现，负责 Wi-Fi TCP 频道的物理链路连接生命周期与字节流读写。</p>
 *
 * <ul>
 * <li>写入在 {@code synchronized(this)} 内完成，保证 flush 原子不被读线程打断；</li>
 * <li>读取超时约 {@link #IO_TIMEOUT_MS}ms（socket 级 SO_TIMEOUT）。</li>
 * </ul>
 *
 * <p>任意 I/O 异常都视为链路断开，清理资源并通过 LinkMonitor 报告 TCP 频道失链。收发均 try/catch 保护，不向调用线程抛异常。</p>
 *
 * <p>同一时刻只有一条 Wi-Fi 链路，使用单例。连接为异步（{@link #connectAsync}）：在后台线程完成，避免阻塞 UI 线程。</p>
 */
public final class TcpHartAdapter extends HartAdapter {

    private static final String TAG = "TcpHartAdapter";

    /**
     * 建连超时（毫秒）。
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    /**
     * 业务 socket 读取超时（毫秒）。
     */
    private static final int IO_TIMEOUT_MS = 20;

    private static final TcpHartAdapter INSTANCE = new TcpHartAdapter();

    /**
     * 异步建连完成回调用的主线程 Handler。
     */
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * 连接代号，用于丢弃已被后续 connect/disconnect 作废的在途连接。
     */
    private static volatile int sGeneration = 0;

    /**
     * 已连接标志。
     */
    private volatile boolean active;
    /**
     * 当前 socket，断开/重连时关闭。
     */
    private volatile java.net.Socket socket;
    private volatile java.io.InputStream input;
    private volatile java.io.OutputStream output;
    /**
     * 连接描述（如 203.0.113.10:5005），用于运维识别。
     */
    private volatile String endpoint = "";

    private TcpHartAdapter() {
    }

    public static TcpHartAdapter getDefault() {
        return INSTANCE;
    }

    /**
     * 异步建立 TCP 连接。DNS 解析 + connect 在后台线程完成，避免阻塞 UI 线程。
     */
    public static void connectAsync(String host, int port, OnConnectListener listener) {
        // Locale.ROOT keeps the port in ASCII digits, for example "host:5005".
        final String endpoint = String.format(java.util.Locale.ROOT, "%s:%d", host, port);
        INSTANCE.disconnect();
        final int gen = ++sGeneration;

        Thread t = new Thread(() -> {
            java.net.Socket s = null;
            String failMsg = null;
            try {
                s = new java.net.Socket();
                // Connect waits up to 5000 ms. The 20 ms SO_TIMEOUT then makes each read return
                // within about 20 ms, and TCP_NODELAY sends small frames at once.
                s.connect(new java.net.InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                s.setSoTimeout(IO_TIMEOUT_MS);
            } catch (Exception e) {
                // Falls back to toString when the exception has no message.
                failMsg = e.getMessage() == null ? e.toString() : e.getMessage();
                Log.e(TAG, "tcp connect failed " + endpoint, e);
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception ignore) {
                    }
                }
                s = null;
            }
            final String fFail = failMsg;
            final java.net.Socket fSocket = s;
            MAIN.post(() -> {
                // A result from an outdated attempt is closed so its socket does not stay open,
                // and no listener is called.
                if (gen != sGeneration) {
                    if (fSocket != null) {
                        try {
                            fSocket.close();
                        } catch (Exception ignore) {
                        }
                    }
                    return;
                }
                if (fSocket == null) {
                    if (listener != null) {
                        listener.onConnectFailed(fFail);
                    }
                    return;
                }
                // Streams and endpoint are set before active, so a reader that sees active also
                // sees the streams. If getting a stream throws, the link is torn down and the
                // listener gets the failure.
                try {
                    TcpHartAdapter a = INSTANCE;
                    a.socket = fSocket;
                    a.input = fSocket.getInputStream();
                    a.output = fSocket.getOutputStream();
                    a.endpoint = endpoint;
                    a.active = true;
                    LinkMonitor.onAdapterConnected(LinkChannel.TCP);
                    org.greenrobot.eventbus.EventBus.getDefault().postSticky(
                            AdapterEvent.ConnectionTo.LOCAL);
                    Log.i(TAG, "tcp connect ok " + endpoint);
                    if (listener != null) {
                        listener.onConnectSuccess();
                    }
                } catch (Exception e) {
                    INSTANCE.disconnect();
                    if (listener != null) {
                        listener.onConnectFailed(e.toString());
                    }
                }
            });
        }, "tcp-connect");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Always reports failure, because a TCP link needs a host and port.
     */
    @Override
    public void connect(OnConnectListener listener) {
        // TCP 需要 host:port，连接须经 connectAsync(host, port, listener) 异步完成。
        if (listener != null) {
            listener.onConnectFailed("use connectAsync(host, port, listener)");
        }
    }

    @Override
    public boolean isConnected() {
        // Requires the flag and a socket that is still connected and not closed.
        java.net.Socket s = socket;
        return active && s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public void disconnect() {
        // 作废可能在途的异步连接。
        sGeneration++;
        active = false;
        java.net.Socket s = socket;
        socket = null;
        input = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public String getSn() {
        return endpoint;
    }

    /**
     * 链路断开：清理资源并通过 LinkMonitor 报告 TCP 频道失链，不向调用线程抛异常。
     */
    private void markBroken(String op, Exception e) {
        // Only the first error after a connect tears down and reports; later errors find active
        // false and return.
        if (!active) {
            return;
        }
        active = false;
        java.net.Socket s = socket;
        socket = null;
        input = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignore) {
            }
        }
        Log.w(TAG, "tcp link broken (" + op + "): " + e);
        LinkMonitor.onAdapterLost(LinkChannel.TCP, "tcp link broken: " + e);
    }

    @Override
    public int receive(byte[] buf) {
        java.io.InputStream in = input;
        // Returns 0 when inactive, for a null or empty buffer, on timeout, at end of stream or on
        // error; otherwise it returns the byte count, never negative.
        if (!active || in == null || buf == null || buf.length == 0) {
            return 0;
        }
        try {
            int n = in.read(buf);
            if (n < 0) {
                markBroken("read", new java.io.EOFException("end of stream"));
                return 0;
            }
            return n;
        } catch (java.net.SocketTimeoutException timeout) {
            return 0;
        } catch (Exception e) {
            markBroken("read", e);
            return 0;
        }
    }

    @Override
    public void send(byte[] buf, int timeout) {
        java.io.OutputStream out = output;
        if (!active || out == null || buf == null || buf.length == 0) {
            return;
        }
        // Only the write and flush are locked, so concurrent senders cannot interleave frames
        // while reads are not blocked.
        synchronized (this) {
            try {
                out.write(buf);
                out.flush();
            } catch (Exception e) {
                markBroken("write", e);
            }
        }
    }

    @Override
    public void clearRecvBuf() {
        java.io.InputStream in = input;
        if (!active || in == null) {
            return;
        }
        byte[] tmp = new byte[1024];
        // Drains at most 8 reads of 1024 bytes (8192 bytes) and stops at the first empty read or
        // timeout.
        for (int i = 0; i < 8; i++) {
            try {
                int n = in.read(tmp);
                if (n <= 0) {
                    return;
                }
            } catch (java.net.SocketTimeoutException timeout) {
                return;
            } catch (Exception e) {
                markBroken("clear", e);
                return;
            }
        }
    }
}
