/*
 * Wraps a DdMenuSession and presents it as the flat DdSessionApi view that the UI layer reads.
 * items() and value() overlay optimistic pending values and edited marks on top of the session's
 * data. Each visible change advances a version counter, which the UI polls through dataVersion().
 * Layer reads run on background threads, guarded by the initializing, refreshing and writing
 * flags, and a refresh asked for mid-read is replayed when the current read ends. Writes, bit
 * toggles and method runs execute synchronously on the caller's thread and map return codes to
 * localized error text. initialize() starts the first layer read itself once session setup has
 * finished.
 */
package com.quamevan.hhc;

import android.content.Context;

import com.quamevan.dd.DdDeviceIdentity;
import com.quamevan.dd.DdItem;
import com.quamevan.dd.DdMenuSession;
import com.quamevan.dd.DdPackage;
import com.quamevan.dd.FileDdPackage;
import com.quamevan.dd.MethodCacheMode;
import com.quamevan.dd.ReachabilitySnapshot;
import com.quamevan.dd.VariableEnum;
import com.quamevan.dd.VariableInfo;
import com.quamevan.hhc.utils.V6Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 适配器：在 DD 的同步文本模型之上，提供 {@link DdSessionApi} 所需的平坦视图。
 */
final class DdTextSessionAdapter implements DdSessionApi {
    private static final String TAG = "DdTextSession";

    private final DdMenuSession session;   // DD 会话（含导航/读写）
    private final Context context;         // 供本地化错误文案使用
    private final DdPackage pkg;
    private final boolean generic;
    private final boolean offline;
    private final String lang;
    /**
     * Stay zero (and devUid null) when the adapter wraps an existing session; the method runtime
     * calls then receive these zero addresses.
     */
    private final int pollAddr, mfgId, devType;
    private final byte[] devUid;

    // ===== ui 层需要的状态管理 =====
    private final AtomicInteger version = new AtomicInteger(1);
    /**
     * Volatile because they are set on the caller's thread and cleared on reader threads; busy()
     * reports true while any of them is set.
     */
    private volatile boolean initializing, refreshing, writing;                 // 互斥标志
    /**
     * pendingRefresh records that at least one readLayer call arrived during a read. pendingForce
     * ORs together every force flag seen meanwhile, so one forced request among several non-forced
     * ones still forces the replay.
     */
    private volatile boolean pendingRefresh, pendingForce;                       // 重入排队
    // 共享存储变更通知合并：最多一次待执行的 postMain
    private final AtomicBoolean sharedNotifyPending = new AtomicBoolean(false);
    /**
     * Maps id to the text shown while a write is unconfirmed; value() and items() return it in
     * place of the session's value until clearPending or a successful non-deferred setVar removes
     * it.
     */
    private final Map<Integer, String> pending = new HashMap<>();   // 乐观挂起：写入途中显示新值
    /**
     * Ids shown with the edited bar; set by setVar, markPending and shared-store dirty callbacks,
     * cleared when the value is confirmed or the dirty mark goes away.
     */
    private final Set<Integer> edited = ConcurrentHashMap.newKeySet(); // 字段是否被改动过（竖线标记）
    /**
     * Ids that a shared-mode method dirtied; used to tell method-made marks from user edits when
     * the store is cleaned or the method ends.
     */
    private final Set<Integer> methodEdited = ConcurrentHashMap.newKeySet(); // 共享模式下方法改过的
    /**
     * Empty means no localized text applies, and lastWriteError() falls back to the session's own
     * message.
     */
    private volatile String lastErrorOverride = "";                                      // 本地化的上次写错误

    /**
     * Wraps an already built session: generic is false, addresses are zero, the language comes
     * from the session, and no edit or refresh action runners are installed here.
     */
    DdTextSessionAdapter(Context context, DdMenuSession session,
                         boolean offline) {
        this.context = context;
        this.pkg = session.getDdPackage();
        this.generic = false;
        this.offline = offline;
        this.lang = session.getLanguage();
        this.pollAddr = 0;
        this.mfgId = 0;
        this.devType = 0;
        this.devUid = null;
        this.session = session;
    }

    /**
     * Builds its own session in the UI language; offline gets a null transport, online gets one
     * addressed by pollAddr, mfgId, devType and devUid.
     */
    DdTextSessionAdapter(Context context, DdPackage pkg, boolean generic,
                         boolean offline, int pollAddr, int mfgId, int devType, byte[] devUid) {
        this.context = context;
        this.pkg = pkg;
        this.generic = generic;
        this.offline = offline;
        this.pollAddr = pollAddr;
        this.mfgId = mfgId;
        this.devType = devType;
        this.devUid = devUid;
        this.lang = HhcApp.isChineseUi() ? "zh" : "en";
        this.session = new DdMenuSession(pkg, lang,
                offline ? null : DdMethodRuntime.createTransport(pollAddr, mfgId, devType, devUid), offline);
        if (!offline) { // 在线：注入编辑动作执行器
            // Runs the edit action against a snapshot of current store values; only on success are
            // the changed values written back into the session.
            session.setEditActionRunner((methodId, preferredActionId) -> {
                DdMethodRuntime.Result r = DdMethodRuntime.executeEditAction(context, pkg,
                        session.model(), session.getStore().snapshotValues(), (int) methodId,
                        preferredActionId, pollAddr, mfgId, devType, devUid);
                if (r.ok()) session.applyValues(r.changedValues);// 写回动作触达的相关变量
                return r.ok();
            });
            // 刷新动作执行器：成功时返回变更值，失败返回 null
            session.setRefreshActionRunner((methodId, preferredActionId) -> {
                DdMethodRuntime.Result r = DdMethodRuntime.executeRefreshAction(context, pkg,
                        session.model(), session.getStore().snapshotValues(), (int) methodId,
                        preferredActionId, pollAddr, mfgId, devType, devUid);
                return r.ok() ? r.changedValues : null;
            });
        }
    }

    /**
     * Online shorthand: delegates with offline = false.
     */
    DdTextSessionAdapter(Context context, DdPackage pkg, boolean generic,
                         int pollAddr, int mfgId, int devType, byte[] devUid) {
        this(context, pkg, generic, false, pollAddr, mfgId, devType, devUid);
    }

    /**
     * Online session whose package is read from a file through FileDdPackage.
     */
    DdTextSessionAdapter(Context context, File packageFile, boolean generic,
                         int pollAddr, int mfgId, int devType, byte[] devUid) {
        this(context, new FileDdPackage(packageFile), generic, false, pollAddr, mfgId, devType, devUid);
    }

    DdTextSessionAdapter(Context context, File packageFile, boolean generic, boolean offline,
                         int pollAddr, int mfgId, int devType, byte[] devUid) {
        this(context, new FileDdPackage(packageFile), generic, offline, pollAddr, mfgId, devType, devUid);
    }

    DdMenuSession menuSession() { return session; }

    /** 方法菜单中写入是否延迟。 */
    boolean deferWrites() { return session.isDeferWrites(); }

    /**
     * Builds a fresh array of copies on every call, so callers may keep or mutate the result
     * without touching session items.
     */
    @Override
    public DdMenuItem[] items() {
        List<DdItem> src = session.items();
        DdMenuItem[] out = new DdMenuItem[src.size()];
        for (int i = 0; i < src.size(); i++) {
            DdItem d = src.get(i);
            DdMenuItem m = new DdMenuItem();
            m.id = d.id;
            m.type = d.type;
            m.bitMask = d.bitMask;
            m.engineIndex = d.engineIndex;
            m.label = d.label;
            m.help = d.help;
            m.value = d.value;
            m.unit = d.unit;
            m.handling = d.handling;
            m.writable = d.writable;
            m.writableState = d.writableState;
            m.inited = d.inited;
            m.dynamic = d.dynamic;
            m.edited = d.edited;
            // 挂起值覆盖显示并标为已初始化
            String pv = pending.get(d.id);
            if (pv != null) {
                m.value = pv;
                m.inited = true;
            }
            if (edited.contains(d.id)) m.edited = true; // 竖线标记（用户改过）
            out[i] = m;
        }
        return out;
    }

    /**
     * Returns 0 on success and 1 on failure; the version advances only when navigation actually
     * happened.
     */
    @Override
    public int moveTo(int index) {
        boolean ok = session.enter(index);
        if (ok) version.incrementAndGet();
        return ok ? 0 : 1;
    }

    @Override
    public int moveUp() {
        boolean ok = session.back();
        if (ok) version.incrementAndGet();
        return ok ? 0 : 1;
    }

    @Override
    public int jumpToDepth(int depth) {
        boolean ok = session.jumpToDepth(depth);
        if (ok) version.incrementAndGet();
        return ok ? 0 : 1;
    }

    @Override
    public boolean isInRoot() {
        return session.isRoot();
    }

    @Override
    public String[] pathSegments() {
        return session.pathSegments();
    }

    @Override
    public String label(int id) {
        return session.displayLabel(id);
    }

    @Override
    public int jumpToMenu(int menuId) {
        return session.jumpToMenu(menuId) ? 0 : 1;
    }

    @Override
    public boolean canJumpToMenu(int menuId) {
        return session.canJumpToMenu(menuId);
    }

    @Override
    public boolean canOpenEditDisplay(int editDisplayId) {
        return session.canOpenEditDisplay(editDisplayId);
    }

    /** 引用可达快照。 */
    @Override
    public ReachabilitySnapshot reachabilitySnapshot() {
        return session.reachabilitySnapshot();
    }

    @Override
    public int openEditDisplay(int editDisplayId) {
        return session.openEditDisplay(editDisplayId) ? 0 : 1;
    }

    @Override
    public int jumpToObject(int id) {
        int rc = session.jumpToObject(id) ? 0 : 1;
        return rc;
    }

    // 引用校验依赖预取
    @Override
    public int prefetchMenuValidityDeps(int menuId) {
        return session.prefetchMenuValidityDeps(menuId);
    }

    @Override
    public int prefetchObjectValidityDeps(int flatId) {
        return session.prefetchObjectValidityDeps(flatId);
    }

    @Override
    public String value(int id) {
        String pv = pending.get(id); // 乐观：挂起值优先
        if (pv != null) return pv;
        return session.valueText(id);
    }

    @Override
    public String unit(int id) {
        return session.unitFor(id);
    }

    @Override
    public boolean inited(int id) {
        return session.hasValue(id);
    }

    @Override
    public boolean writable(int id) {
        return session.isWritable(id);
    }

    @Override
    public boolean hasPreEditActions(int id) {
        return session.hasPreEditActions(id);
    }

    @Override
    public boolean prepareEdit(int id) {
        return session.prepareEdit(id);
    }

    @Override
    public boolean edited(int id) {
        return edited.contains(id);
    }

    /**
     * Returns a MitVarType ordinal, or -1 when the id has no variable info. For example, a
     * vT_Index with enum entries reports ENUMERATED, and without them it reports INDEX.
     */
    @Override
    public int varType(int id) {
        VariableInfo v = session.variableInfo(id);
        if (v == null) return -1;
        // 带枚举数据的 vT_Index 按枚举展示/编辑
        if ("vT_Index".equals(v.getType()) && !session.enumsFor(id).isEmpty()) {
            return MitVarType.ENUMERATED.ordinal();
        }
        return mitTypeOf(v.getType()); // 不认识的→BUTT
    }

    /**
     * Matches the type name exactly, case included; any unmatched name, null excepted, yields
     * BUTT.
     */
    private static int mitTypeOf(String type) {
        switch (type) {
            case "vT_Integer": return MitVarType.INTEGER.ordinal();
            case "vT_FloatgPt": return MitVarType.FLOAT.ordinal();
            case "vT_Enumerated": return MitVarType.ENUMERATED.ordinal();
            case "vT_BitEnumerated": return MitVarType.BIT_ENUMERATED.ordinal();
            case "vT_Ascii": return MitVarType.ASCII.ordinal();
            case "vT_PackedAscii": return MitVarType.PACKED_ASCII.ordinal();
            case "vT_Password": return MitVarType.PASSWORD.ordinal();
            case "vT_BitString": return MitVarType.BITSTRING.ordinal();
            case "vT_Time": return MitVarType.TIME.ordinal();
            case "vT_DateAndTime": return MitVarType.DATE_AND_TIME.ordinal();
            case "vT_HartDate": return MitVarType.DATE.ordinal();
            case "vT_VisibleString": return MitVarType.VISIBLE.ordinal();
            case "vT_Unsigned": return MitVarType.UNSIGNED_INTEGER.ordinal();
            case "vT_OctetString": return MitVarType.OCTET.ordinal();
            case "vT_TimeValue": return MitVarType.TIME_VALUE.ordinal();
            case "vT_Double": return MitVarType.DOUBLE.ordinal();
            case "vT_EUC": return MitVarType.EUC.ordinal();
            case "vT_Duration": return MitVarType.DURATION.ordinal();
            case "vT_Index": return MitVarType.INDEX.ordinal();
            default: return MitVarType.BUTT.ordinal(); }
    }

    /**
     * Returns 0 for ids without variable info.
     */
    @Override
    public int varSize(int id) {
        VariableInfo v = session.variableInfo(id);
        return v == null ? 0 : v.getSize();
    }

    @Override
    public String varRange(int id) {
        return session.variableRange(id);
    }

    /**
     * Entries keep the session's enum order, matching enumCodes and enumIndex positions. An entry
     * with a null or empty description shows its numeric value, e.g. value 3 displays as "3".
     */
    @Override
    public String[] enumStrings(int id) {
        VariableInfo v = session.variableInfo(id);
        if (v == null) return new String[0];
        List<VariableEnum> e = session.enumsFor(id);
        String[] out = new String[e.size()];
        for (int i = 0; i < e.size(); i++) {
            String d = e.get(i).getDesc();
            out[i] = (d == null || d.isEmpty()) ? String.valueOf(e.get(i).getValue()) : d;
        }
        return out;
    }

    /**
     * Linear scan comparing the current integer value with each enum value. Both an unknown id and
     * a value absent from the list return 0, which selects the first entry.
     */
    @Override
    public int enumIndex(int id) {
        VariableInfo v = session.variableInfo(id);
        if (v == null) return 0;
        long cur = session.currentInt(id);
        List<VariableEnum> e = session.enumsFor(id);
        for (int i = 0; i < e.size(); i++) {
            if (e.get(i).getValue() == cur) return i;
        }
        return 0; // 当前值不在枚举中 → 首项兜底
    }

    @Override
    public int[] enumCodes(int id) {
        VariableInfo v = session.variableInfo(id);
        if (v == null) return new int[0];
        List<VariableEnum> e = session.enumsFor(id);
        int[] out = new int[e.size()];
        for (int i = 0; i < e.size(); i++) out[i] = e.get(i).getValue();
        return out;
    }

    /**
     * Narrows the long value by a plain cast, so values beyond int range wrap.
     */
    @Override
    public int varInt(int id) {
        return (int) session.currentInt(id);
    }

    @Override
    public long varLong(int id) {
        return session.currentInt(id);
    }

    /** Time_Value 项每单位的 tick 数。 */
    @Override
    public long timeValueTicksPerUnit(int id) {
        return session.timeValueTicksPerUnitFor(id);
    }

    /**
     * 在后台线程刷新本层变量；初始化或刷新进行中时排队 pendingRefresh，结束后补刷。
     */
    @Override
    public void readLayer(boolean force) {
        // Offline sessions have no device to read, so the call does nothing.
        if (offline) return;
        if (initializing || refreshing) { // 进行中：只记最近一次，完成后补刷
            pendingRefresh = true;
            pendingForce |= force;   // 累积期间的强制请求
            // 读线程可能在记下待读之前已结束：此时由本线程接手
            if (initializing || refreshing || !pendingRefresh) return;
            // Reached only when the read ended between the first check and setting pendingRefresh,
            // and the ending thread did not consume the flag. This thread then consumes it and
            // starts the read itself, so the request is not lost.
            pendingRefresh = false;
            boolean pf = pendingForce;
            pendingForce = false;
            readLayer(pf);
            return;
        }
        // Set on the caller's thread before the worker starts, so a second call made immediately
        // afterwards is queued rather than starting a parallel read.
        refreshing = true;
        HhcNative.notifyHartBusyStateChange(true);
        new Thread(() -> {
            try {
                session.refreshValues(force);
                // Advanced only when refreshValues returns normally; a failed read still notifies
                // the layer, but the data version stays the same.
                version.incrementAndGet();
            } catch (Throwable t) {
                V6Log.w(TAG, "本层读失败: " + t);
            } finally {
                // Order matters: refreshing is cleared before the queued request is replayed, so
                // the recursive readLayer starts a new thread instead of re-queueing itself.
                refreshing = false;
                HhcNative.notifyHartBusyStateChange(busy());
                HhcNative.notifyLayerChanged(); // 通知界面刷新
                if (pendingRefresh) {
                    pendingRefresh = false;
                    boolean pf = pendingForce;   // 取走期间累积的强制标志一并传下
                    pendingForce = false;
                    readLayer(pf);
                }
            }
        }, "dd-text-layer").start();
    }

    /**
     * Any exception from the session is reported as having no dynamic variables.
     */
    @Override public boolean hasDynamicVariables() {
        try { return session.hasDynamicVariables(); } catch (Throwable t) { return false; }
    }

    @Override
    public void refreshDynamicGroup() {
        // Skipped while any other operation is running; each call refreshes at most one group, and
        // it notifies the UI only when refreshNextDynamic reports a change.
        if (offline || initializing || refreshing || writing) return;
        try {
            if (session.refreshNextDynamic()) { // 刷新下一组动态变量
                version.incrementAndGet();
                HhcNative.notifyLayerChanged();
            }
        } catch (Throwable t) {
            V6Log.w(TAG, "动态变量刷新失败: " + t);
        }
    }

    @Override
    public void readVar(int id, HhcNative.ReadVarCallback cb) {
        // Offline reads fail at once with code -4, still delivered on the main thread like the
        // online result.
        if (offline) { HhcNative.postMain(() -> cb.onReadVarDone(false, -4)); return; }
        V6Log.i(TAG, "readVar start id=" + id + " initedBefore=" + session.hasValue(id));
        new Thread(() -> {
            boolean ok = false;
            try {
                // Exceptions leave ok false; the version advances either way, and the callback
                // always runs on the main thread with 0 or -4.
                ok = session.readVar(id);
            } catch (Throwable ignored) {
            }
            version.incrementAndGet();
            V6Log.i(TAG, "readVar done id=" + id + " ok=" + ok + " initedAfter=" + session.hasValue(id));
            boolean finalOk = ok;
            HhcNative.postMain(() -> cb.onReadVarDone(finalOk, finalOk ? 0 : -4));
        }, "dd-text-read-var").start();
    }

    /**
     * Synchronous write. The id is marked pending and edited before the write, so the UI shows the
     * new text at once. rc stays -1 if writeText throws. Return codes -7, -9/-10, -4 and -8 map to
     * localized messages; any other failure leaves the override empty, so the session's text is
     * used.
     */
    @Override
    public int setVar(int id, String text) {
        if (offline) return -1;
        // 清上次错误；乐观挂起 id 并打编辑标记
        lastErrorOverride = "";
        writing = true;
        HhcNative.notifyHartBusyStateChange(true);
        pending.put(id, text); // 乐观：写入途中先显示新值
        edited.add(id);
        version.incrementAndGet();
        int rc = -1;
        try {
            rc = session.writeText(id, text);
        } catch (Throwable t) {
            V6Log.w(TAG, "写变量异常: " + t);
        }
        // 返回码翻译为本地化错误文案（反映当前 UI 语言）
        if (rc == -7) {
            lastErrorOverride = context.getString(R.string.my_widget_var_invalid);
        } else if (rc == -9 || rc == -10) {
            lastErrorOverride = context.getString(R.string.my_widget_action_failed);
        } else if (rc == -4) {
            lastErrorOverride = context.getString(R.string.comm_timeout);
        } else if (rc == -8) {
            lastErrorOverride = context.getString(R.string.adapter_not_connected);
        }
        if (rc == 0) { // 写入成功
            // In a deferred method menu the value is not on the device yet, so the pending text
            // and edited bar remain until the caller clears them.
            if (session.isDeferWrites()) {
                // 方法菜单：延迟写，保留挂起值与编辑标记
                V6Log.i(TAG, "方法菜单延迟写 id=" + id + " -> " + text);
            } else {
                // Reads back the device value before dropping the overlay, so the display switches
                // straight from pending text to the confirmed value.
                try { session.readVar(id); } catch (Throwable ignored) {}
                pending.remove(id);
                edited.remove(id);
            }
        }
        // 失败：保留挂起值与编辑标记
        writing = false;
        HhcNative.notifyHartBusyStateChange(busy());
        version.incrementAndGet();
        return rc;
    }

    /**
     * Unlike setVar, it sets no pending value, edited mark or writing flag and sends no busy
     * notification; it only maps the return code and advances the version.
     */
    @Override
        public int toggleBit(int id, int bitMask) {
            if (offline) return -1;
            lastErrorOverride = "";
            int rc = -1;
            try {
                rc = session.toggleBit(id, bitMask);
            } catch (Throwable t) {
                V6Log.w(TAG, "翻转位异常: " + t);
            }
            // 返回码翻译为本地化错误文案（反映当前 UI 语言）
            if (rc == -7) {
                lastErrorOverride = context.getString(R.string.my_widget_var_invalid);
            } else if (rc == -9 || rc == -10) {
                lastErrorOverride = context.getString(R.string.my_widget_action_failed);
            } else if (rc == -4) {
                lastErrorOverride = context.getString(R.string.comm_timeout);
            } else if (rc == -8) {
                lastErrorOverride = context.getString(R.string.adapter_not_connected);
            }
            version.incrementAndGet();
            return rc;
        }

    @Override
    public String lastWriteError() {
        // Prefers the localized message from the last setVar or toggleBit over the session's own
        // text.
        return lastErrorOverride != null && !lastErrorOverride.isEmpty() ? lastErrorOverride : session.lastWriteError();
    }

    // 标记乐观挂起值
    @Override
    public void markPending(int id, String text) {
        // Applies the same optimistic overlay as setVar without writing anything; clearPending
        // undoes it.
        pending.put(id, text);
        edited.add(id);
        version.incrementAndGet();
    }

    @Override
    public void clearPending(int id) {
        pending.remove(id);    // 取消挂起
        edited.remove(id);     // 清编辑标记（竖线）
        version.incrementAndGet();
    }

    @Override
    public int readAfterWrite(int id) {
        // Synchronous read-back: 0 when the read succeeds, -4 when it fails or the session is
        // offline, and -1 if it throws. In that last case the version does not advance.
        if (offline) return -4;
        try {
            boolean ok = session.readVar(id);
            version.incrementAndGet();
            return ok ? 0 : -4;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 共享模式：方法执行中变量被标脏时，记入 methodEdited 并打编辑标记。 */
    private void onSharedStoreChanged(int id) {
        // Only a variable that is still dirty gets the method mark; the UI is signalled for every
        // change either way.
        if (session.getStore().isDirty(id)) { methodEdited.add(id); edited.add(id); }
        signalSharedUiChange();
    }

    /** 共享模式：变量脏标记被清除时，撤销方法打的编辑标记（仍挂起的除外）。 */
    private void onSharedStoreCleaned(int id) {
        if (methodEdited.remove(id)) {
            // An id the user still has pending keeps its edited bar even after the method's dirty
            // mark is cleared.
            if (!pending.containsKey(id)) edited.remove(id);
            signalSharedUiChange();
        }
    }

    /** 共享模式：版本号进位，并合并为最多一次 postMain 在主线程刷新项值与界面。 */
    private void signalSharedUiChange() {
        version.incrementAndGet();
        // compareAndSet lets only the first caller queue a post. Later changes just advance the
        // version until the queued post clears the flag.
        if (sharedNotifyPending.compareAndSet(false, true)) {
            HhcNative.postMain(() -> {
                sharedNotifyPending.set(false);    // 先清再做：期间新到的请求触发后续 post
                session.refreshItemsAfterSharedChange();
                HhcNative.notifyLayerChanged();
            });
        }
    }

    /** 执行方法并返回结果。 */
    @Override
    public DdMethodRuntime.Result execMethodResult(int methodId) {
        // Runs synchronously on the caller's thread; offline returns the runtime's unavailable
        // result without touching the session.
        if (offline) return DdMethodRuntime.Result.unavailable();
        // 共享模式在共享存储上执行；否则基于值快照执行并回写变更值
        DdMethodRuntime.Result r;
        if (DdMethodRuntime.getMethodCacheMode() == MethodCacheMode.SHARED) {
            // Shared mode runs the method directly on the session's store, with dirty and clean
            // callbacks keeping the edited marks in step while it runs.
            r = DdMethodRuntime.executeShared(context, pkg, session.model(), session.getStore(), methodId,
                    pollAddr, mfgId, devType, devUid,
                    this::onSharedStoreChanged, this::onSharedStoreCleaned);
        } else {
            r = DdMethodRuntime.execute(context, pkg, session.model(), session.valueSnapshot(),
                    methodId, pollAddr, mfgId, devType, devUid);
            // Values from a run whose communication failed are discarded; otherwise only a
            // non-empty change set is applied, and only then does the version advance.
            if (!r.commFailed) {
                if (!r.changedValues.isEmpty()) { session.applyValues(r.changedValues); version.incrementAndGet(); }
            }
        }
        // 清除方法改过、且既未挂起也不再标脏的变量的编辑标记
        if (!methodEdited.isEmpty()) {
            // An id keeps its edited bar after the run only if it is still pending or still dirty
            // in the store.
            for (Integer mid : methodEdited) {
                if (!pending.containsKey(mid) && !session.getStore().isDirty(mid)) edited.remove(mid);
            }
            methodEdited.clear();
            version.incrementAndGet();
        }
        return r;
    }

    @Override
    public List<DdItem> wizardActions() {
        return session.wizardActions();
    }

    /** 方法结束后推进菜单；成功则版本号进位。 */
    @Override
    public boolean advanceAfterMethod() {
        boolean ok = session.advanceAfterMethod();
        if (ok) version.incrementAndGet();
        return ok;
    }

    @Override
    public int execMethod(int methodId) {
        // Result codes: -3 when the result is not from the new engine (checked first), 0 on
        // success, 17 when aborted, and the runtime status code otherwise.
        DdMethodRuntime.Result r = execMethodResult(methodId);
        if (!r.newEngine) return -3;
        if (r.ok()) return 0;
        if (r.aborted()) return 17;
        return r.statusCode;
    }

    @Override
    public boolean online() {
        return !offline;
    }

    @Override
    public boolean offline() {
        return offline;
    }

    @Override
    public boolean generic() {
        return generic;
    }

    @Override
    public DdPackage ddPackage() {
        return pkg;
    }

    public DdDeviceIdentity deviceIdentity() {
        // Any failure while reading the model yields null.
        try { return session.model().getDeviceIdentity(); }
        catch (Throwable t) { return null; }
    }

    @Override
    public String language() {
        return lang;
    }

    @Override
    public boolean busy() {
        return initializing || refreshing || writing;
    }

    @Override
    public int dataVersion() {
        return version.get();
    }

    /** 初始化会话并上报进度，完成后读取首层。 */
    @Override
    public void initialize() {
        // Offline sessions report completed progress and return without reading a layer.
        if (offline) { HhcNative.onDdProgress("init", 1, 1); return; }
        initializing = true;
        HhcNative.notifyHartBusyStateChange(true);
        // 异常原地捕获，确保 initializing 复位
        try {
            // Progress callbacks forward done/total to the native layer as the session loads.
            session.initialize((done, total) -> HhcNative.onDdProgress("init", done, total));
        } catch (Throwable t) {
            V6Log.w(TAG, "初始化预读失败: " + t);
        } finally {
            initializing = false;
            HhcNative.notifyHartBusyStateChange(busy());
        }
        // The root menu's initialisation is done.
        HhcNative.notifyActionFinish(32768);
        // 补发终态进度
        HhcNative.onDdProgress("init", 1, 1);
        // Requests queued during initialization are dropped, because the read started below
        // already covers the current layer; a queued force flag is discarded with them.
        pendingRefresh = false;
        pendingForce = false;
        readLayer(false); // 首层读取
    }
}
