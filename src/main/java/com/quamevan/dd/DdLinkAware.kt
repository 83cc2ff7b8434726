package com.quamevan.dd

/**
 * 可选的 [DdTransport] 标记：报告即时链路可用性。
 */
interface DdLinkAware {
    /** 当前物理链路是否可用。 */
    val isLinkAvailable: Boolean
}
