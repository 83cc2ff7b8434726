package com.quamevan.dd

/**
 * Lets a scan run without a byte channel.
 */
interface DdScanProbe {
    /** Command 0 reply payload for [address], or null when no device answers. */
    fun probe(address: Int): ByteArray?
}
