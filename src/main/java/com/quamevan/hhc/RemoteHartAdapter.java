/*
 * Singleton HartAdapter that forwards HART traffic to UdpHartChannel's static methods. The active
 * flag is set by activate and deactivate from within the package, and isConnected needs both that
 * flag and an open channel. connect reports success at once without opening anything, getSn
 * returns an empty string, and send ignores its timeout.
 */
package com.quamevan.hhc;

// HartAdapter backed by UdpHartChannel.
public final class RemoteHartAdapter extends HartAdapter {
    private static final RemoteHartAdapter INSTANCE = new RemoteHartAdapter();

    // read and written from different threads
    private volatile boolean active;

    private RemoteHartAdapter() { }

    public static RemoteHartAdapter getDefault() { return INSTANCE; }

    static void activate() { INSTANCE.active = true; }

    static void deactivate() { INSTANCE.active = false; }

    public boolean isActive() { return active; }

    @Override public void connect(OnConnectListener l) { if (l != null) l.onConnectSuccess(); }

    @Override public boolean isConnected() { return INSTANCE.active && UdpHartChannel.isOpen(); }

    @Override public void disconnect() { UdpHartChannel.disconnectRemote();}

    @Override public String getSn() { return ""; }

    @Override public int receive(byte[] buf) { return UdpHartChannel.read(buf); }

    @Override public void send(byte[] buf, int timeout) { UdpHartChannel.write(buf); }

    @Override public void clearRecvBuf() { UdpHartChannel.flush(); }
}
