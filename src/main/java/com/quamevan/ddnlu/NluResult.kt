/*
 * Holds one interpretation's outcome: shown message, kept cards and clarification, rejections,
 * warnings, raw reply, usage and latency.
 */
package com.quamevan.ddnlu

data class NluResult(
    val message: String,
    val intent: String,
    val confidence: Double?,
    val cards: List<NluCard>,
    val clarify: Clarify?,
    val rejected: List<RejectedCard>,
    val warnings: List<String>,
    val rawJson: String,
    val usage: Usage?,
    val latencyMs: Long,
)
