/*
 * Adapts a HartAdapter (remote UDP, BLE, USB or TCP) to the DD transport interfaces by routing
 * every transaction through one process-wide HartLink. Constructors call sharedLink, which reuses
 * the cached link while adapter, polling address, preamble and long address all match; otherwise
 * it stops the old link's bus monitor and builds a new one. Static query methods fetch the cached
 * link under the class lock and return defaults when none exists. Link events reach HhcNative and
 * LinkMonitor through shared listener constants.
 */
package com.quamevan.hhc;

import android.os.SystemClock;

import com.quamevan.dd.DdLinkAware;
import com.quamevan.dd.DdReplySizeAware;
import com.quamevan.dd.DdTransport;
import com.quamevan.dd.DdTransportResult;
import com.quamevan.dd.DdWriteAware;
import com.quamevan.dd.hart.DdLinkArbitration;
import com.quamevan.dd.hart.DdLinkChannel;
import com.quamevan.dd.hart.DdLinkProfile;
import com.quamevan.dd.hart.HartBurstInfo;
import com.quamevan.dd.hart.HartBurstListener;
import com.quamevan.dd.hart.HartBusListener;
import com.quamevan.dd.hart.HartLink;
import com.quamevan.dd.hart.HartRestartListener;
import com.quamevan.dd.hart.HartTransactionObserver;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.usb.UsbHartAdapter;

import java.util.Arrays;

public final class DdHartAdapterTransport implements DdTransport, DdLinkAware, DdReplySizeAware, DdWriteAware {

    /**
     * Used by the shorter constructors and by scanLink.
     */
    private static final int DEFAULT_PREAMBLE = 5;
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    /**
     * Reason checks run before the success flag. Cancelled, background bus-busy and
     * device-restarting outcomes are dropped, and a foreground bus-busy only notifies HhcNative.
     * Every other outcome counts as a success or failure for LinkMonitor, against the channel of
     * the adapter shared at that moment.
     */
    private static final HartTransactionObserver OBSERVER = (success, reason) -> {
        if ("cancelled".equals(reason)) return;
        if ("bus-busy".equals(reason)) {
            HhcNative.notifyBusBusy();
            return;
        }
        if ("bus-busy-bg".equals(reason)) return;
        if ("device-restarting".equals(reason)) return;
        if (success) LinkMonitor.onTransactionSuccess(sharedChannel());
        else LinkMonitor.onTransactionFailure(sharedChannel(), reason);
    };

    /**
     * Bus, burst and restart events are forwarded unchanged to HhcNative; these listener instances
     * are passed to each HartLink built in sharedLink.
     */
    private static final HartBusListener BUS_LISTENER = HhcNative::notifyFoundPrimary;

    private static final HartBurstListener BURST_LISTENER =
            (address, command) -> HhcNative.notifyBurstDetected(address, command);

    private static final HartRestartListener RESTART_LISTENER = HhcNative::notifyDeviceRestarting;

    /**
     * Cache of the one shared link and the parameters it was built with. Every read and write
     * happens under the class lock, and sharedLink compares against these values to decide whether
     * to reuse the link.
     */
    private static HartLink sSharedLink;
    private static HartAdapter sSharedAdapter;
    private static int sSharedPollAddr;
    private static byte[] sSharedLongAddr;
    private static int sSharedPreamble;

    /**
     * Classifies with instanceof checks, so null or any other adapter type gives UNKNOWN.
     */
    static LinkChannel channelOf(HartAdapter adapter) {
        if (adapter instanceof RemoteHartAdapter) return LinkChannel.REMOTE_UDP;
        if (adapter instanceof BleHartAdapter) return LinkChannel.BLE;
        if (adapter instanceof UsbHartAdapter) return LinkChannel.USB;
        if (adapter instanceof TcpHartAdapter) return LinkChannel.TCP;
        return LinkChannel.UNKNOWN;
    }

    /**
     * Only the adapter read is locked. If the link was replaced in between, the observer reports
     * against the new adapter even for a transaction on the old link.
     */
    private static LinkChannel sharedChannel() {
        HartAdapter adapter;
        synchronized (DdHartAdapterTransport.class) {
            adapter = sSharedAdapter;
        }
        return channelOf(adapter);
    }

    /**
     * The shared link as it was at construction; if a later constructor replaces the shared link,
     * this transport keeps using the old instance.
     */
    private final HartLink link;
    private final int timeoutMs;
    private final boolean background;

    public DdHartAdapterTransport(HartAdapter adapter, int pollingAddress) {
        this(adapter, pollingAddress, null, DEFAULT_PREAMBLE, DEFAULT_TIMEOUT_MS, false);
    }

    public DdHartAdapterTransport(HartAdapter adapter, int pollingAddress, byte[] longAddress) {
        this(adapter, pollingAddress, longAddress, DEFAULT_PREAMBLE, DEFAULT_TIMEOUT_MS, false);
    }

    public DdHartAdapterTransport(HartAdapter adapter, int pollingAddress, int preamble, int timeoutMs) {
        this(adapter, pollingAddress, null, preamble, timeoutMs, false);
    }

    public DdHartAdapterTransport(HartAdapter adapter, int pollingAddress, byte[] longAddress,
                                  int preamble, int timeoutMs) {
        this(adapter, pollingAddress, longAddress, preamble, timeoutMs, false);
    }

    /**
     * All other constructors delegate here. Timeout is raised to at least 100 ms (20 becomes 100)
     * and preamble to at least 0. The polling address is masked to its low byte, so 0x105 becomes
     * 5 before the cache lookup.
     */
    public DdHartAdapterTransport(HartAdapter adapter, int pollingAddress, byte[] longAddress,
                                  int preamble, int timeoutMs, boolean background) {
        this.timeoutMs = Math.max(100, timeoutMs);
        this.background = background;
        this.link = sharedLink(adapter, pollingAddress & 0xFF, longAddress, Math.max(0, preamble));
    }

    /**
     * Rebuilds when there is no link or any parameter differs; the adapter is compared by identity
     * and the long address by content, where null matches only null. On rebuild the old monitor is
     * stopped first and the restart flag in HhcNative is reset. The long address is cloned, so
     * later edits to the caller's array cannot change the cache key. startBusMonitor runs on every
     * call, whether the link was reused or new.
     */
    private static synchronized HartLink sharedLink(HartAdapter adapter, int poll,
                                                    byte[] longAddr, int preamble) {
        if (sSharedLink == null || sSharedAdapter != adapter
                || sSharedPollAddr != poll || sSharedPreamble != preamble
                || !Arrays.equals(sSharedLongAddr, longAddr)) {
            HartLink old = sSharedLink;
            if (old != null) old.stopBusMonitor();
            sSharedLink = new HartLink(new AndroidDdLinkChannel(adapter), poll,
                    longAddr, preamble, OBSERVER, true,
                    BUS_LISTENER, BURST_LISTENER, RESTART_LISTENER);
            HhcNative.resetDeviceRestarting();
            sSharedAdapter = adapter;
            sSharedPollAddr = poll;
            sSharedLongAddr = longAddr == null ? null : longAddr.clone();
            sSharedPreamble = preamble;
        }
        sSharedLink.startBusMonitor();
        return sSharedLink;
    }

    /**
     * Stops monitoring but keeps the link cached; the next sharedLink call, even with identical
     * parameters, restarts the monitor.
     */
    public static synchronized void stopBusMonitor() {
        if (sSharedLink != null) {
            sSharedLink.stopBusMonitor();
        }
    }

    /**
     * This and the next four methods copy the reference under the lock and call the link outside
     * it, so the class lock is not held during the link call. With no link yet, background work is
     * allowed.
     */
    public static boolean backgroundAllowed(long nowMs) {
        HartLink l;
        synchronized (DdHartAdapterTransport.class) {
            l = sSharedLink;
        }
        return l == null || l.backgroundAllowed(nowMs);
    }

    public static HartBurstInfo currentBurst() {
        HartLink l;
        synchronized (DdHartAdapterTransport.class) {
            l = sSharedLink;
        }
        return l == null ? null : l.currentBurst();
    }

    public static boolean requestBurstOff() {
        HartLink l;
        synchronized (DdHartAdapterTransport.class) {
            l = sSharedLink;
        }
        return l != null && l.requestBurstOff();
    }

    public static void dismissBurst() {
        HartLink l;
        synchronized (DdHartAdapterTransport.class) {
            l = sSharedLink;
        }
        if (l != null) l.dismissBurst();
    }

    public static boolean isDeviceRestarting() {
        HartLink l;
        synchronized (DdHartAdapterTransport.class) {
            l = sSharedLink;
        }
        return l != null && l.isDeviceRestarting();
    }

    /**
     * Unlike the methods above, these two call the link while still holding the class lock.
     */
    public static synchronized boolean hasOtherMasterSeen() {
        HartLink l = sSharedLink;
        return l != null && l.hasOtherMaster();
    }

    public static synchronized boolean otherMasterActive(long staleMs) {
        HartLink l = sSharedLink;
        return l != null && l.otherMasterActive(staleMs);
    }

    /**
     * Returns a fresh, uncached channel wrapper; unlike scanLink it creates no HartLink and starts
     * no monitor.
     */
    static DdLinkChannel createChannel(HartAdapter adapter) {
        return new AndroidDdLinkChannel(adapter);
    }

    /**
     * Scans reuse the shared link keyed on polling address 0, no long address and the default
     * preamble. Calling this after a device-specific transport was built therefore replaces that
     * link, and the reverse is also true.
     */
    static synchronized HartLink scanLink(HartAdapter adapter) {
        return sharedLink(adapter, 0, null, DEFAULT_PREAMBLE);
    }

    /**
     * Pushes the current retry setting into the link before each transaction, so a settings change
     * applies on the next call without rebuilding the link.
     */
    private static void syncRetryCount(HartLink l) {
        if (l == null) return;
        l.setRetryCount(MySettings.getCommRetryCount());
    }

    @Override
    public boolean isLinkAvailable() {
        return link.isLinkAvailable();
    }

    @Override
    public DdTransportResult transact(int commandNumber, byte[] requestData) {
        return transact(commandNumber, requestData, -1);
    }

    @Override
    public DdTransportResult transact(int commandNumber, byte[] requestData, int expectedReplyDataLen) {
        syncRetryCount(link);
        // A null request is sent as zero data bytes.
        return link.transact(commandNumber, requestData == null ? new byte[0] : requestData,
                expectedReplyDataLen, timeoutMs, background, false);
    }

    @Override
    public DdTransportResult transactWrite(int commandNumber, byte[] requestData, int expectedReplyDataLen) {
        syncRetryCount(link);
        // Differs from the three-argument transact only in passing true as the final flag.
        return link.transact(commandNumber, requestData == null ? new byte[0] : requestData,
                expectedReplyDataLen, timeoutMs, background, true);
    }

    /**
     * Thin bridge from the DD link interface to HartAdapter. With a null adapter, writes and
     * buffer clears do nothing, reads return 0 bytes and the link reports unavailable.
     */
    private static final class AndroidDdLinkChannel implements DdLinkChannel {
        private final HartAdapter adapter;

        AndroidDdLinkChannel(HartAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void write(byte[] bytes, int timeoutMs) {
            if (adapter != null) adapter.send(bytes, timeoutMs);
        }

        @Override
        public int read(byte[] buffer) {
            return adapter == null ? 0 : adapter.receive(buffer);
        }

        @Override
        public void clearReceiveBuffer() {
            if (adapter != null) adapter.clearRecvBuf();
        }

        @Override
        public long nowMs() {
            // Monotonic time since boot, so timing is unaffected by wall-clock changes.
            return SystemClock.elapsedRealtime();
        }

        @Override
        public void sleepMs(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers can still see the interruption; the sleep
                // simply ends early.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public boolean isAvailable() {
            return adapter != null && adapter.isConnected();
        }

        /**
         * Remote and BLE adapters get full-frame handling with modem arbitration below; USB, TCP
         * and any other adapter get byte-stream handling with host arbitration.
         */
        @Override
        public DdLinkProfile linkProfile() {
            if (adapter instanceof RemoteHartAdapter) return DdLinkProfile.FULL_FRAME;
            if (adapter instanceof BleHartAdapter) return DdLinkProfile.FULL_FRAME;
            return DdLinkProfile.BYTE_STREAM;
        }

        @Override
        public DdLinkArbitration arbitration() {
            if (adapter instanceof RemoteHartAdapter) return DdLinkArbitration.MODEM;
            if (adapter instanceof BleHartAdapter) return DdLinkArbitration.MODEM;
            return DdLinkArbitration.HOST;
        }
    }
}
