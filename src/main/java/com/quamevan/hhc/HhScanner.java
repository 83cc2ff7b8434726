/*
 * Scans an address range through the active adapter and reports each responding device to native
 * code. scan checks that an adapter is present and connected, then sets up the scan link. It wraps
 * the run in scan-started and scan-ended notices and lets DdScanner call probe for each address
 * and onFound for each hit. onFound logs the device, notifies native code and starts an XDD
 * prefetch keyed by one device ID string.
 */
package com.quamevan.hhc;

import com.quamevan.dd.DdScanListener;
import com.quamevan.dd.DdScanProbe;
import com.quamevan.dd.DdScannedDevice;
import com.quamevan.dd.DdScanner;
import com.quamevan.dd.DdTransportResult;
import com.quamevan.dd.hart.HartLink;
import com.quamevan.dd.link.LinkFault;
import com.quamevan.dd.link.LinkFaultKind;
import com.quamevan.dd.link.LinkSeverity;
import com.quamevan.hhc.utils.V6Log;

import java.util.Locale;

/**
 * Device discovery by address probing, driven through the shared {@link DdScanner} engine.
 */
final class HhScanner {
    private static final String TAG = "HhScanner";

    private static final int TIMEOUT_MS = 600;
    /** Longer probe timeout for remote adapters. */
    private static final int REMOTE_TIMEOUT_MS = 2500;

    private HhScanner() {}

    /**
     * 探测 [addrStart..addrEnd] 并通知 JNI。返回扫描引擎的结果。无适配器/未连接时跳过并触发 UNAVAILABLE，返回 0。
     * Probes and notifies JNI. No adapter/not connected → skip, fire UNAVAILABLE and return 0.
     */
    static int scan(int addrStart, int addrEnd) {
        HartAdapter adapter = DdMethodRuntime.activeAdapter();
        if (adapter == null || !adapter.isConnected()) {
            // With no adapter there is no adapter channel, so the fault is reported on the
            // monitor's own channel.
            LinkChannel ch = adapter == null ? LinkMonitor.channel() : DdHartAdapterTransport.channelOf(adapter);
            LinkMonitor.report(ch, new LinkFault(LinkFaultKind.UNAVAILABLE, LinkSeverity.LOST, null,
                    "扫描：适配器未连接", false, System.currentTimeMillis()));
            V6Log.w(TAG, "扫描跳过：适配器未连接，channel=" + ch);
            return 0;
        }
        // Each probe waits 2500 ms on a RemoteHartAdapter and 600 ms on any other adapter.
        final int timeoutMs = (adapter instanceof RemoteHartAdapter) ? REMOTE_TIMEOUT_MS : TIMEOUT_MS;

        // Apply the configured retry count, then start bus monitoring for the scan link.
        final HartLink link = DdHartAdapterTransport.scanLink(adapter);
        link.setRetryCount(MySettings.getCommRetryCount());
        link.startBusMonitor();
        HhcNative.notifyHartScanStateChange(true, addrStart);
        try {
            return DdScanner.INSTANCE.scan(new DdScanProbe() {
                @Override public byte[] probe(int addr) {
                    DdTransportResult r = link.probe(addr, timeoutMs);
                    return r == null ? null : r.getData();
                }
            }, addrStart, addrEnd, new DdScanListener() {
                @Override public void onDevice(DdScannedDevice dev) { onFound(dev); }
            });
        } finally {
            // Sent in finally so native code gets the end notice even when the scan throws.
            HhcNative.notifyHartScanStateChange(false, addrStart);
        }
    }

    /** 处理一条扫描命中：日志 + 通知 JNI + 异步预热 XDD。 */
    private static void onFound(DdScannedDevice dev) {
        // For example, manufacturer 0x1A, type 0x2B3C and revision 5 give "00001A.2B3C.05"; the
        // same string fills both ID arguments and keys the prefetch.
        String devId = String.format(Locale.ROOT, "%06X.%04X.%02X", dev.getMfg(), dev.getDevType(), dev.getDevRev());
        // Reads three UID bytes, so getUid must return at least three.
        V6Log.i(TAG, String.format(Locale.ROOT,
                "扫描 addr=%d → 厂商 %02X 类型 %04X 版本 %d 通用rev %d uid %02X%02X%02X",
                dev.getAddress(), dev.getMfg(), dev.getDevType(), dev.getDevRev(), dev.getUniversalRev(),
                dev.getUid()[0], dev.getUid()[1], dev.getUid()[2]));
        HhcNative.notifyFoundDevice(dev.getAddress(), dev.getUid(), "",
                devId, devId,
                dev.getMfg(), dev.getDevType(), dev.getDevRev(), dev.getUniversalRev());
        // Prefetch the device's XDD in the background.
        XddStore.prefetchAsync(HhcApp.getInstance(), devId,
                dev.getMfg(), dev.getDevType(), dev.getDevRev(), dev.getUniversalRev(), false);
    }
}
