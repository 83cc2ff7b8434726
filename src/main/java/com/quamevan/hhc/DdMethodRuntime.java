/*
 * Runs a device DD method on the native VM and reports the outcome as a Result. Every public entry
 * point ends in executeInternal. It checks that the package holds dd.xml and takes the first
 * connected adapter. It then loads the model or reuses the one passed in, builds a transport
 * addressed by short and long address, a dialog UI handler and a session, and runs the method. It
 * flushes writes when asked and always posts a dismissal of the status dialog. Edit and refresh
 * actions block the caller while executeInternal runs on a new thread, over a sandbox built from
 * the values passed in.
 */
package com.quamevan.hhc;

import android.content.Context;
import android.os.SystemClock;

import com.quamevan.dd.DdMethodSession;
import com.quamevan.dd.DdModel;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.DdTextLoader;
import com.quamevan.dd.DdVariableStore;
import com.quamevan.dd.DdWriteResult;
import com.quamevan.dd.DecodedVariable;
import com.quamevan.dd.FileDdPackage;
import com.quamevan.dd.MethodAbortTextProvider;
import com.quamevan.dd.MethodCacheMode;
import com.quamevan.dd.MethodStore;
import com.quamevan.dd.method.InterpreterStatus;
import com.quamevan.dd.method.MethodResult;
import com.quamevan.dd.method.NativeMethodVm;
import com.quamevan.hhc.ble.BleHartAdapter;
import com.quamevan.hhc.dd.DdDialog;
import com.quamevan.hhc.usb.UsbHartAdapter;
import com.quamevan.hhc.utils.V6Log;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * 设备 DD 方法执行运行时。
 *
 * <p>加载模型 → 取适配器 → 创建传输层 → 创建对话框 → 执行 {@code DdMethodSession}
 * → 回写 → 关闭 → 收起状态对话框，各入口（{@link #execute} / {@link #executeShared} /
 * {@link #executeEditAction} / {@link #executeRefreshAction}）均汇集到同一内部实现。
 */
public final class DdMethodRuntime {
    /**
     * Process-wide setting; volatile so a mode set on one thread is visible to readers on other
     * threads.
     */
    private static volatile MethodCacheMode sMethodCacheMode = MethodCacheMode.SHARED;

    private DdMethodRuntime() {
    }

    public static MethodCacheMode getMethodCacheMode() {
        return sMethodCacheMode;
    }

    public static void setMethodCacheMode(MethodCacheMode mode) {
        // A null mode falls back to SHARED, so the getter never returns null.
        sMethodCacheMode = mode == null ? MethodCacheMode.SHARED : mode;
    }

    /**
     * 执行设备 DD 方法。
     *
     * @param context          弹对话框用的 Context
     * @param ddFile           DD 包所在文件
     * @param methodItemId     方法符号 id
     * @param address          HART 短地址
     * @param manufacturerId   制造商码
     * @param deviceType       设备类型
     * @param deviceId         设备 ID（取末 3 字节）；为 null 时取主站变量
     */
    public static Result execute(Context context, File ddFile,
                                         int methodItemId, int address,
                                         int manufacturerId, int deviceType,
                                         byte[] deviceId) {
        // A null file becomes a null package, which executeInternal answers with
        // Result.unavailable().
        return execute(context, ddFile == null ? null : new FileDdPackage(ddFile),
                methodItemId, address, manufacturerId, deviceType, deviceId);
    }

    public static Result execute(Context context, DdPackage ddPackage,
                                         int methodItemId, int address,
                                         int manufacturerId, int deviceType,
                                         byte[] deviceId) {
        // Passes no preloaded model and no base values, so executeInternal loads the model from
        // the package and the sandbox is built from a null map.
        return execute(context, ddPackage, null, null, methodItemId, address,
                manufacturerId, deviceType, deviceId);
    }

    /**
     * 菜单方法入口。
     *
     * <p>可传入已加载的 {@link DdModel} 与变量初值；方法在沙箱存储中运行。</p>
     */
    public static Result execute(Context context, DdPackage ddPackage,
                                         DdModel preloadedModel,
                                         Map<Integer, DecodedVariable> baseValues,
                                         int methodItemId, int address,
                                         int manufacturerId, int deviceType,
                                         byte[] deviceId) {
        // The sandbox store keeps the method's changes apart from the caller's values. This entry
        // enables nested edit actions and the final write flush, uses action item 0 and attaches
        // no listeners.
        return executeInternal(context, ddPackage, preloadedModel, MethodStore.sandbox(baseValues),
                methodItemId, address, manufacturerId, deviceType, deviceId,
                true, true, 0, null, null);
    }

    /** 共享存储入口：方法直接读写传入的变量存储。 */
    public static Result executeShared(Context context, DdPackage ddPackage,
                                       DdModel preloadedModel, DdVariableStore store,
                                       int methodItemId, int address, int manufacturerId, int deviceType,
                                       byte[] deviceId, IntConsumer onVariableChanged,
                                       IntConsumer onVariableCleaned) {
        // The method reads and writes the caller's store directly. The two consumers are attached
        // as change and clean listeners only while the VM runs.
        return executeInternal(context, ddPackage, preloadedModel, MethodStore.shared(store),
                methodItemId, address, manufacturerId, deviceType, deviceId, true, true, 0,
                onVariableChanged, onVariableCleaned);
    }

    /**
     * Return paths: unavailable (newEngine false, INVALID) when dd.xml is missing or the native VM
     * library cannot load. ABORTED with commFailed true when no adapter is connected.
     * UNKNOWN_ERROR when anything throws. Otherwise the interpreter's own status. commitPostAction
     * wires nested edit actions, and closeOnFinish decides whether writes are flushed.
     */
    private static Result executeInternal(Context context, DdPackage ddPackage,
                                                  DdModel preloadedModel, MethodStore methodStore,
                                                  int methodItemId, int address,
                                                  int manufacturerId, int deviceType,
                                                  byte[] deviceId,
                                                  boolean commitPostAction, boolean closeOnFinish,
                                                  int actionItemId,
                                                  IntConsumer onVariableChanged,
                                                  IntConsumer onVariableCleaned) {
        // Checked before the adapter lookup, so a missing package returns without touching the
        // dialog or the adapters.
        if (ddPackage == null || !ddPackage.exists("dd.xml")) {
            return Result.unavailable();
        }
        HartAdapter adapter = activeAdapter();
        if (adapter == null) {
            V6Log.w("DdMethodRuntime", "没有可用的适配器，方法不执行 id=" + methodItemId);
            // 收起可能仍在显示的状态对话框。
            HhcNative.postMain(DdDialog::dismissStatus);
            // Reported with newEngine true, ABORTED and commFailed true, so callers treat a
            // missing adapter as a broken link.
            return new Result(true, InterpreterStatus.ABORTED.getCode(), 0, true);
        }

        // The language is chosen once and used both to load the model and to build the session.
        String lang = HhcApp.isChineseUi() ? "zh" : "en";
        long startedAtMs = SystemClock.elapsedRealtime();
        V6Log.i("DdMethodRuntime", "方法开始 id=" + methodItemId);
        try {
            DdModel model = preloadedModel != null ? preloadedModel
                    : DdTextLoader.INSTANCE.loadModel(ddPackage, lang);
            DdVariableStore store = methodStore.getStore();
            DdHartAdapterTransport transport = createTransport(address, manufacturerId, deviceType, deviceId);
            DdDialogMethodUiHandler uiHandler =
                    new DdDialogMethodUiHandler(context, model);
            // An rc of 0 gives the generic abort text; any other rc formats both status and rc
            // into the message.
            MethodAbortTextProvider abortTextProvider = (status, rc) -> rc == 0
                    ? context.getString(R.string.method_abort_status)
                    : context.getString(R.string.method_abort_rc, status, rc);
            DdMethodSession session = new DdMethodSession(
                    model, store, transport, uiHandler, true, abortTextProvider, ddPackage, lang);
            if (commitPostAction) {
                // A nested edit action runs executeEditAction on a snapshot of this session's
                // values and blocks here until it ends. On OK each changed value is copied into
                // this session's store. The nested call passes commitPostAction false, so it
                // cannot nest further.
                session.setEditActionRunner((methodId, itemId) -> {
                    Result editResult = executeEditAction(
                            context, ddPackage, model, session.getStore().snapshotValues(),
                            (int) methodId, itemId, address, manufacturerId, deviceType, deviceId);
                    if (editResult.ok()) {
                        for (DecodedVariable item : editResult.changedValues.values()) {
                            session.getStore().set(item);
                        }
                    }
                    return editResult.ok();
                });
            }
            NativeMethodVm nativeVm;
            try {
                // A missing native library throws UnsatisfiedLinkError here. This is caught so the
                // call returns unavailable instead of reaching the outer catch as UNKNOWN_ERROR.
                nativeVm = new NativeMethodVm();
            } catch (UnsatisfiedLinkError error) {
                V6Log.w("DdMethodRuntime", "libddvm 未打包，回退旧引擎: " + error);
                return Result.unavailable();
            }
            // 0 for menu methods; edit and refresh actions pass their own action item id.
            nativeVm.setActionItemId(actionItemId);
            // Attached only after the VM exists, so the finally below never runs without a
            // matching attach.
            methodStore.attachChangeListener(onVariableChanged);
            methodStore.attachCleanListener(onVariableCleaned);
            try {
                MethodResult result = session.execute(nativeVm, methodItemId);
                // Changed values are collected from the method store before any write flush.
                Map<Integer, DecodedVariable> changedValues = methodStore.changedValues();
                // 方法完成后统一回写设备可写变量。
                if (closeOnFinish) flushWrites(session);
                // 出现通信失败且方法未正常完成时视为通信中断。
                boolean commFailed = session.getRuntime().getCommFailureCount() > 0
                        && result.getStatus() != InterpreterStatus.OK;
                V6Log.i("DdMethodRuntime", "方法结束 id=" + methodItemId
                        + " status=" + result.getStatus() + " builtin=" + result.getBuiltinReturnCode()
                        + " commFailed=" + commFailed + " changed=" + changedValues.size()
                        + " cache=" + methodStore.getMode()
                        + " 用时=" + (SystemClock.elapsedRealtime() - startedAtMs) + "ms");
                // commFailed is true only when a communication failure was counted and the status
                // is not OK.
                return new Result(true, result.getStatus().getCode(),
                        result.getBuiltinReturnCode(), commFailed, changedValues);
            } finally {
                // Runs whether execute returns or throws. An exception still closes the VM and
                // dismisses the dialog, then falls to the outer catch.
                methodStore.detachChangeListener();
                nativeVm.close();
                // 回主线程收起状态对话框。
                HhcNative.postMain(DdDialog::dismissStatus);
            }
        } catch (Throwable t) {
            V6Log.w("DdMethodRuntime", "新引擎执行方法失败 id=" + methodItemId
                    + " 用时=" + (SystemClock.elapsedRealtime() - startedAtMs) + "ms: " + t, t);
            // Any Throwable, including failures in model loading or transport setup, becomes
            // UNKNOWN_ERROR with commFailed false and no changed values.
            return new Result(true, InterpreterStatus.UNKNOWN_ERROR.getCode(), 0);
        }
    }
    public static Result executeEditAction(Context context, DdPackage ddPackage,
                                                   DdModel model, Map<Integer, DecodedVariable> base,
                                                   int itemId, int actionItemId,
                                                   int address, int manufacturerId, int deviceType,
                                                   byte[] deviceId) {
        // The lambda can only capture effectively final locals, so a one-element array carries the
        // result out of the runner thread.
        final Result[] box = new Result[1];
        // join below makes the call synchronous for the caller. Passing false twice means no
        // nested edit actions and no write flush.
        Thread runner = new Thread(() -> {
            try {
                box[0] = executeInternal(context, ddPackage, model, MethodStore.sandbox(base),
                        itemId, address, manufacturerId, deviceType, deviceId, false,
                        false, actionItemId, null, null);
            } catch (Throwable t) {
                V6Log.w("DdMethodRuntime", "编辑动作异常 id=" + itemId + ": " + t);
                box[0] = Result.unavailable();
            }
        }, "dd-edit-action");
        runner.start();
        try {
            runner.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns unavailable. The runner thread keeps going
            // and its result is discarded.
            Thread.currentThread().interrupt();
            return Result.unavailable();
        }
        // Falls back to unavailable when no result was stored.
        return box[0] == null ? Result.unavailable() : box[0];
    }

    /**
     * Same flow as executeEditAction; only the thread name and log text differ.
     */
    public static Result executeRefreshAction(Context context, DdPackage ddPackage,
                                                      DdModel model, Map<Integer, DecodedVariable> base,
                                                      int itemId, int actionItemId,
                                                      int address, int manufacturerId, int deviceType,
                                                      byte[] deviceId) {
        final Result[] box = new Result[1];
        Thread runner = new Thread(() -> {
            try {
                box[0] = executeInternal(context, ddPackage, model, MethodStore.sandbox(base),
                        itemId, address, manufacturerId, deviceType, deviceId, false,
                        false, actionItemId, null, null);
            } catch (Throwable t) {
                V6Log.w("DdMethodRuntime", "刷新动作异常 id=" + itemId + ": " + t);
                box[0] = Result.unavailable();
            }
        }, "dd-refresh-action");
        runner.start();
        try {
            runner.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.unavailable();
        }
        return box[0] == null ? Result.unavailable() : box[0];
    }

    /** 构造适配器传输层：短地址 + 5 字节长地址。 */
    static DdHartAdapterTransport createTransport(int address, int manufacturerId, int deviceType) {
        // A null deviceId makes the long address take its device ID from host variable 161.
        return createTransport(address, manufacturerId, deviceType, null);
    }

    static DdHartAdapterTransport createTransport(int address, int manufacturerId, int deviceType,
                                                  byte[] deviceId) {
        byte[] longAddress = buildLongAddress(manufacturerId, deviceType, deviceId);
        // activeAdapter is looked up again here, so a link dropped since executeInternal's check
        // passes null into the transport.
        return new DdHartAdapterTransport(activeAdapter(), address, longAddress);
    }

    /**
     * 构造通信状态监测专用传输（5 次重试，1200ms 短超时）。
     */
    static DdHartAdapterTransport createStatusTransport(int address, int manufacturerId, int deviceType,
                                                        byte[] deviceId) {
        byte[] longAddress = buildLongAddress(manufacturerId, deviceType, deviceId);
        // 5 retries with a 1200 ms timeout.
        return new DdHartAdapterTransport(activeAdapter(), address, longAddress,
                5, 1200, true);
    }

    /** 构造 5 字节长地址 [制造商|设备类型|设备ID 24bit]；deviceId 缺省回退主站变量 161。 */
    private static byte[] buildLongAddress(int manufacturerId, int deviceType, byte[] deviceId) {
        int did;
        // Only the last three bytes are used, so longer IDs lose their leading bytes;
        // {0x01,0x12,0x34,0x56} gives did 0x123456.
        if (deviceId != null && deviceId.length >= 3) {
            did = ((deviceId[deviceId.length - 3] & 0xFF) << 16)
                    | ((deviceId[deviceId.length - 2] & 0xFF) << 8)
                    | (deviceId[deviceId.length - 1] & 0xFF);
        } else {
            int[] vid = new int[1];
            // Fallback reads native integer variable 161 and keeps its low 24 bits.
            HhcNative.getVarIntValue(161, vid);
            did = vid[0] & 0xFFFFFF;
        }
        // Byte 0 sets bit 7 and keeps the low 6 bits of the manufacturer id. For example,
        // manufacturer 0x26, type 0x0A and did 0x123456 give A6 0A 12 34 56.
        return new byte[]{
                (byte) (0x80 | (manufacturerId & 0x3F)),
                (byte) (deviceType & 0xFF),
                (byte) ((did >>> 16) & 0xFF),
                (byte) ((did >>> 8) & 0xFF),
                (byte) (did & 0xFF)
        };
    }

    /** 按 远端 → TCP → BLE → USB 顺序取第一个已连接的适配器。 */
    static HartAdapter activeAdapter() {
        // Remote and TCP defaults are used without a null check; the BLE and USB defaults may be
        // null.
        RemoteHartAdapter remote = RemoteHartAdapter.getDefault();
        if (remote.isConnected()) return remote;
        TcpHartAdapter tcp = TcpHartAdapter.getDefault();
        if (tcp.isConnected()) return tcp;
        BleHartAdapter ble = BleHartAdapter.getDefault();
        if (ble != null && ble.isConnected()) return ble;
        UsbHartAdapter usb = UsbHartAdapter.getDefault();
        if (usb != null && usb.isConnected()) return usb;
        return null;
    }

    /** 方法结束后提交写请求，并记录失败项。 */
    private static void flushWrites(DdMethodSession session) {
        // rc 0 is skipped, and -6 (the device rejected the write) is logged at info level. Every
        // other rc is logged as a warning. Nothing is returned, so failed writes never change the
        // method's Result.
        for (DdWriteResult res : session.commitWrites()) {
            if (res.getRc() == 0) continue;
            if (res.getRc() == -6) {
                // 设备以非零 HART 响应码拒绝写入，按信息级记录。
                V6Log.i("DdMethodRuntime", "写回被设备拒绝（HART 响应码 "
                        + res.getResponseCode() + "） cmd=" + res.getBatch().getCommand()
                        + " items=" + res.getBatch().getItemIds());
            } else {
                V6Log.w("DdMethodRuntime", "写回失败 rc=" + res.getRc()
                        + " cmd=" + res.getBatch().getCommand()
                        + " items=" + res.getBatch().getItemIds());
            }
        }
    }

    /** 方法执行结果。 */
    public static final class Result {
        /**
         * false only for results built by unavailable().
         */
        public final boolean newEngine;
        /**
         * Code of an InterpreterStatus, compared by ok() and aborted().
         */
        public final int statusCode;
        public final int builtinReturnCode;
        /** 设备通信中断：出现通信失败且方法未正常完成，或没有可用的适配器。 */
        public final boolean commFailed;
        /**
         * Never null: the full constructor replaces null with an empty map.
         */
        public final Map<Integer, DecodedVariable> changedValues;

        Result(boolean newEngine, int statusCode, int builtinReturnCode) {
            this(newEngine, statusCode, builtinReturnCode, false, Collections.emptyMap());
        }

        Result(boolean newEngine, int statusCode, int builtinReturnCode, boolean commFailed) {
            this(newEngine, statusCode, builtinReturnCode, commFailed, Collections.emptyMap());
        }

        Result(boolean newEngine, int statusCode, int builtinReturnCode,
                      boolean commFailed, Map<Integer, DecodedVariable> changedValues) {
            this.newEngine = newEngine;
            this.statusCode = statusCode;
            this.builtinReturnCode = builtinReturnCode;
            this.commFailed = commFailed;
            this.changedValues = changedValues == null ? Collections.emptyMap() : changedValues;
        }

        /**
         * Used for a missing package or native library, an interrupted wait, or an exception
         * thrown in an action thread.
         */
        static Result unavailable() {
            return new Result(false, InterpreterStatus.INVALID.getCode(), 0);
        }

        public boolean ok() {
            return statusCode == InterpreterStatus.OK.getCode();
        }

        public boolean aborted() {
            return statusCode == InterpreterStatus.ABORTED.getCode();
        }

    }
}
