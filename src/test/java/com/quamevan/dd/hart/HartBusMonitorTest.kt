/*
 * Feeds HART frames into HartBusMonitor and checks what it reports: bursts, a request from another
 * master, frame counts and timestamps. One test uses a ScriptedChannel read by the running
 * monitor, the other observeExternalBytes.
 */
package com.quamevan.dd.hart

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HartBusMonitorTest {
    private val address = byteArrayOf(0x9A.toByte(), 0x11, 0x22, 0x33, 0x44)

    @Test
    fun burstFrameAndAnotherMasterAreSeen() {
        val channel = ScriptedChannel()
        val bursts = ArrayList<Pair<ByteArray, Int>>()
        val masterSeen = CountDownLatch(1)
        val monitor = HartBusMonitor(
            channel,
            listener = object : HartBusListener {
                override fun onPrimaryMasterSeen() = masterSeen.countDown()
            },
            burstListener = object : HartBurstListener {
                override fun onBurstDetected(address: ByteArray, command: Int) {
                    bursts += address to command
                }
            },
        )
        val burst = hartFrame(0x81, address, 3, byteArrayOf(0, 0, 1))
        // Two identical bursts come before one long request, and the latch waits until the
        // listener reports that request.
        channel.incoming += burst
        channel.incoming += burst
        channel.incoming += hartFrame(0x82, address, 1, ByteArray(0))
        monitor.start()
        try {
            assertTrue(masterSeen.await(5, TimeUnit.SECONDS))
        } finally {
            monitor.stop()
        }
        // The same burst is reported once.
        assertEquals(1, bursts.size)
        assertArrayEquals(address, bursts[0].first)
        assertEquals(3, bursts[0].second)
        assertEquals(3, monitor.burstInfo()!!.command)
        // The 0x82 request marks another master, and all three frames count, the duplicate burst
        // included.
        assertTrue(monitor.hasOtherMaster())
        assertTrue(monitor.lastPrimaryRequestAtMs >= 0)
        assertEquals(3L, monitor.frameCount)
    }

    @Test
    fun responsesAloneAreNoOtherMaster() {
        val monitor = HartBusMonitor(ScriptedChannel())
        val reply = hartFrame(0x86, address, 3, byteArrayOf(0, 0))
        // The bytes arrive with their own timestamp of 50 ms, which lastResponseAtMs takes as is.
        monitor.observeExternalBytes(reply, reply.size, 50)
        assertFalse(monitor.hasOtherMaster())
        assertEquals(50L, monitor.lastResponseAtMs)
    }
}
