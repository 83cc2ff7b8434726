/*
 * Snapshot of a burst frame: its address, command and completion time.
 */
package com.quamevan.dd.hart

data class HartBurstInfo(
    val address: ByteArray,
    val command: Int,
    val detectedAtMs: Long
)
