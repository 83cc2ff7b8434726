package com.quamevan.ddnlu

/** A single raw model reply with its usage, latency and finish reason. */
data class RawCall(
    val content: String,
    val usage: Usage,
    val latencyMs: Long,
    val finishReason: String
)
