package com.quamevan.dd.link

/** Structured description of a link fault. */
data class LinkFault(
    val kind: LinkFaultKind,
    val severity: LinkSeverity,
    val code: Int?,
    val detail: String?,
    val retryable: Boolean,
    val timestampMs: Long,
)
