package com.quamevan.dd.hart

/**
 * HART 令牌仲裁（只读函数，不持有状态）。
 *
 * 根据总线状态快照判断当前是否可以发送；不触发 delay，只做 yes/no 判断。
 */
object HartTokenArbiter {

    /** RT2 时间窗（毫秒）。 */
    const val RT2_MS = 75L

    /** Listen-Before-Transmit：发送前要求的静默时长（毫秒）。 */
    const val LBT_MS = 30L

    /** RT1 时间窗（毫秒）。 */
    const val RT1_MS = 400L

    /**
     * The rules are checked in order and the first one that matches decides the result.
     */
    fun isGranted(
        state: HartBusState,
        lbtMs: Long = LBT_MS,
        rt2WindowMs: Long = RT2_MS,
        rt1Ms: Long = RT1_MS
    ): Boolean {
        val busIdle = isBusIdle(state, lbtMs)
        val rt1Idle = isBusIdle(state, rt1Ms)
        val lastRequestAt = state.lastRequestAtMs
        val lastResponseAt = state.lastResponseAtMs
        val lastTxEnd = state.myTxEndAtMs

        // 最近的 Request 还没有得到 Response，且总线未静默满 RT1：通道仍被占用。
        if (lastRequestAt > lastResponseAt && !rt1Idle) return false

        // 最近的活动是 Response 且距今 < RT2：按 LBT 静默判断。
        if (lastResponseAt > lastRequestAt && rt2WindowMs > 0L &&
            (state.nowMs - lastResponseAt) < rt2WindowMs) {
            return busIdle
        }
        // 上次是我们自己发的包，未过 RT2 → 不能连发。
        if (lastTxEnd != 0L && (state.nowMs - lastTxEnd) < rt2WindowMs) return false
        // 本端发送后总线上没有新的 Request/Response：按 LBT 静默判断。
        if (lastTxEnd != 0L && lastRequestAt < lastTxEnd && lastResponseAt < lastTxEnd) {
            return busIdle
        }
        // 本端从未发送且未见过 Request：按 LBT 静默判断。
        if (lastTxEnd == 0L && lastRequestAt < 0L) return busIdle
        // 其它情况：RT1 阈值兜底。
        return rt1Idle
    }

    /** 判断是否"自上次活动起已静默 >= [quietMs]"；从未有过活动时视为空闲。 */
    fun isBusIdle(state: HartBusState, quietMs: Long): Boolean =
        state.lastActivityAtMs == Long.MIN_VALUE ||
                (state.nowMs - state.lastActivityAtMs) >= quietMs
}
