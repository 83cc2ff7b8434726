/*
 * Called when a burst's address or command differs from the last notified one.
 */
package com.quamevan.dd.hart

interface HartBurstListener {
    fun onBurstDetected(address: ByteArray, command: Int)
}
