/*
 * Byte link the bus monitor polls; reads, clock and sleeps all go through it, so timing follows
 * the channel's clock.
 */
package com.quamevan.dd.hart

interface DdLinkChannel {

    fun isAvailable(): Boolean

    fun write(bytes: ByteArray, timeoutMs: Int)

    fun read(buf: ByteArray): Int

    fun sleepMs(ms: Long)

    fun nowMs(): Long

    fun clearReceiveBuffer()

    fun linkProfile(): DdLinkProfile

    /** Defaults to HOST. */
    fun arbitration(): DdLinkArbitration = DdLinkArbitration.HOST
}
