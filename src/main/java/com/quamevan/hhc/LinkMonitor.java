/*
 * Tracks device link health as a shared, process-wide OK/DEGRADED/LOST state driven by static
 * calls from transaction results, adapter connect/disconnect and passively reported faults. Each
 * entry point first adjusts the shared failure streak, then calls transition, which alone writes
 * state, reason, channel and fault under the class lock. An Event goes to the default EventBus
 * only when the state value actually changes. A repeat of the same state is otherwise ignored, so
 * subscribers see edges, not every failure.
 */
package com.quamevan.hhc;

import com.quamevan.dd.link.LinkFault;
import com.quamevan.dd.link.LinkFaultKind;
import com.quamevan.dd.link.LinkSeverity;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

/**
 * HHC 设备链路健康监控（线程安全）。
 *
 * <p>由事务成功/失败、适配器连接/断开以及 {@link #report(LinkChannel, LinkFault)} 上报的
 * {@link LinkFault} 驱动状态机，状态变迁经事件总线广播。
 *
 * <p>语义：
 * <ul>
 *   <li>{@link State#OK}：最近一次通信成功或会话刚开始。</li>
 *   <li>{@link State#DEGRADED}：连续失败次数少于 {@link #LOST_THRESHOLD}。</li>
 *   <li>{@link State#LOST}：连续 ≥ {@link #LOST_THRESHOLD} 次失败、适配器断开或
 *       上报了 LOST 级故障。</li>
 * </ul>
 */
public final class LinkMonitor {

    /** 设备健康三态。 */
    public enum State { OK, DEGRADED, LOST }

    /** {@link State} 变迁事件。 */
    public static final class Event {
        public final State state;
        public final String reason;

        /** 传输通道。 */
        public final LinkChannel channel;

        /** 结构化故障上下文（{@link State#OK} 时为 {@code null}）。 */
        public final LinkFault fault;

        public Event(State state, String reason, LinkChannel channel, LinkFault fault) {
            this.state = state;
            this.reason = reason;
            this.channel = channel;
            this.fault = fault;
        }
    }

    /** 连续失败达到该次数即判定为 {@link State#LOST}。 */
    private static final int LOST_THRESHOLD = 3;

    /**
     * Consecutive failures since the last success or connect; entry points set it before
     * transition reads the resulting state.
     */
    private static final AtomicInteger sFailStreak = new AtomicInteger(0);

    private static volatile State sState = State.OK;
    private static volatile String sReason = "";
    private static volatile LinkChannel sChannel = LinkChannel.UNKNOWN;

    /**
     * Null whenever the state is OK, because every OK transition passes a null fault.
     */
    private static volatile LinkFault sFault;

    private LinkMonitor() {}

    /** 当前状态（供有需要的订阅方主动同步）。 */
    public static State state() {
        return sState;
    }

    public static String reason() {
        return sReason;
    }

    public static LinkChannel channel() {
        return sChannel;
    }

    /** 当前故障（若有）。 */
    public static LinkFault fault() {
        return sFault;
    }

    /** 一笔事务成功：清零失败计数，并还原为 {@link State#OK}。 */
    public static void onTransactionSuccess(LinkChannel channel) {
        sFailStreak.set(0);
        transition(State.OK, "recovered", channel, null);
    }

    /**
     * 一笔事务失败：累计失败计数，按阈值分级。
     *
     * @param reason 失败原因短码（{@code "no-adapter"} 归类为 UNAVAILABLE，其余为 TIMEOUT；
     *               为 {@code null} 时原因记为 {@code "timeout"}）。
     */
    public static void onTransactionFailure(LinkChannel channel, String reason) {
        int streak = sFailStreak.incrementAndGet();
        // With a threshold of 3, failures one and two give DEGRADED, and the third gives LOST; the
        // second failure repeats DEGRADED, so it posts no event and keeps the first failure's
        // reason and fault.
        State next = (streak >= LOST_THRESHOLD) ? State.LOST : State.DEGRADED;
        // A null reason falls to TIMEOUT here, since equals on the literal never throws.
        LinkFaultKind kind = "no-adapter".equals(reason)
                ? LinkFaultKind.UNAVAILABLE : LinkFaultKind.TIMEOUT;
        transition(next, reason == null ? "timeout" : reason, channel,
                new LinkFault(kind, severityOf(next), null, reason, true, nowMs()));
    }

    /** 硬件级适配器断开：直接判定 {@link State#LOST}（无需等连续失败）。 */
    public static void onAdapterLost(LinkChannel channel, String reason) {
        // Pinning the streak at the threshold keeps later failures at LOST until a success or
        // connect resets it.
        sFailStreak.set(LOST_THRESHOLD);
        transition(State.LOST, reason == null ? "adapter-lost" : reason, channel,
                new LinkFault(LinkFaultKind.ADAPTER_LOST, LinkSeverity.LOST, null,
                        reason, false, nowMs()));
        HhcNative.notifyHartL2ChannelOpenStateChange(false);
    }

    /** 适配器恢复：清零并回到 {@link State#OK}。 */
    public static void onAdapterConnected(LinkChannel channel) {
        sFailStreak.set(0);
        transition(State.OK, "connected", channel, null);
        HhcNative.notifyHartL2ChannelOpenStateChange(true);
    }

    /**
     * 被动失败信号入口：将上报的 {@link LinkFault} 映射为 {@link State} 并驱动
     * {@link #transition(State, String, LinkChannel, LinkFault)}。
     */
    public static void report(LinkChannel channel, LinkFault fault) {
        // Null faults and INFO severity leave state, streak and subscribers untouched.
        if (fault == null) return;
        LinkSeverity sev = fault.getSeverity();
        // INFO 不驱动状态
        if (sev == LinkSeverity.INFO) return;
        State next = (sev == LinkSeverity.LOST) ? State.LOST : State.DEGRADED;
        // DEGRADED 不应回退 LOST 的更强结论
        if (next == State.DEGRADED && sState == State.LOST) return;
        if (next == State.LOST) {
            sFailStreak.set(LOST_THRESHOLD);
        } else if (sFailStreak.get() == 0) {
            sFailStreak.set(1);
        }
        transition(next, fault.getKind().name(), channel, fault);
    }

    /** 会话起点：重置计数与状态。 */
    public static void startSession() {
        sFailStreak.set(0);
        // The channel resets to UNKNOWN; if the state was already OK nothing is written and no
        // event is posted.
        transition(State.OK, "session-start", LinkChannel.UNKNOWN, null);
    }

    private static LinkSeverity severityOf(State s) {
        return (s == State.LOST) ? LinkSeverity.LOST : LinkSeverity.DEGRADED;
    }

    private static long nowMs() {
        return System.currentTimeMillis();
    }

    private static void transition(State next, String reason, LinkChannel channel, LinkFault fault) {
        Event event;
        synchronized (LinkMonitor.class) {
            // Same-state calls return early, except that an OK refresh with a known channel
            // records that channel and clears any fault without notifying anyone.
            // A DEGRADED result never replaces LOST; only OK leaves LOST.
            if (next == State.DEGRADED && sState == State.LOST) return;
            if (sState == next) {
                if (next == State.OK && channel != null && channel != LinkChannel.UNKNOWN) {
                    sChannel = channel;
                    sFault = null;
                }
                return;
            }
            sState = next;
            sReason = reason == null ? "" : reason;
            sChannel = channel != null ? channel : LinkChannel.UNKNOWN;
            sFault = fault;
            event = new Event(next, sReason, sChannel, sFault);
        }
        // Posting happens after leaving the lock, so subscriber code never runs while the class
        // monitor is held.
        EventBus.getDefault().post(event);
        HhcNative.notifyHartOnlineStateChange(next != State.LOST);
    }
}
