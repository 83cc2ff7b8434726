/*
 * Abstract transport to a HART adapter: connect with a callback listener, raw byte send and
 * receive, and a serial number; getActiveAdapter returns the static mActive, which this class
 * never assigns.
 */
package com.quamevan.hhc;

public abstract class HartAdapter {
    static HartAdapter mActive;

    public static HartAdapter getActiveAdapter() {
        return mActive;
    }

    public abstract void connect(OnConnectListener listener);
    public abstract void disconnect();
    public abstract boolean isConnected();
    public abstract int receive(byte[] data);
    public abstract void send(byte[] data, int timeout);
    public abstract void clearRecvBuf();
    public abstract String getSn();

    public interface OnConnectListener {
        void onConnectSuccess();
        void onConnectFailed(String message);
    }
}
