/*
 * Checks HartFrameAssembler, which gathers bytes fed in pieces, each with a timestamp, into
 * frames. It skips noise, preambles and frames whose check byte fails.
 */
package com.quamevan.dd.hart

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HartFrameAssemblerTest {
    private val address = byteArrayOf(0x9A.toByte(), 0x11, 0x22, 0x33, 0x44)

    @Test
    fun frameSplitAcrossFeedsIsAssembledAfterPreamblesAndNoise() {
        val bytes = byteArrayOf(0x55, 0xFF.toByte(), 0xFF.toByte()) + hartFrame(0x86, address, 31, byteArrayOf(0, 0, 0x01, 0x02, 7))
        val assembler = HartFrameAssembler()
        // Eight bytes reach the noise 0x55, two preambles, the delimiter and four of the five
        // address bytes, so no frame is complete yet.
        assertTrue(assembler.feed(bytes, 8, 100).isEmpty())
        val frame = assembler.feed(bytes.copyOfRange(8, bytes.size), bytes.size - 8, 120).single()
        assertEquals(HartBusFrameKind.RESPONSE, frame.kind)
        assertTrue(frame.isLong)
        assertArrayEquals(address, frame.address)
        // In data 00 00 01 02 07, the two status bytes are followed by 01 02, giving extended
        // command 0x0102 = 258. The frame keeps the time of its first byte, 100, and of its last
        // feed, 120.
        assertEquals(258, frame.effectiveCommand)
        assertEquals(100, frame.firstByteAtMs)
        assertEquals(120, frame.completeAtMs)
    }

    @Test
    fun kindsFollowTheDelimiter() {
        val short = byteArrayOf(0x80.toByte())
        val bytes = hartFrame(0x02, short, 0, ByteArray(0)) + hartFrame(0x06, short, 0, byteArrayOf(0, 0)) +
            hartFrame(0x81, address, 3, byteArrayOf(0, 0)) + hartFrame(0x82, address, 31, byteArrayOf(0x01, 0x02))
        val frames = HartFrameAssembler().feed(bytes, bytes.size, 0)
        assertEquals(
            listOf(HartBusFrameKind.REQUEST, HartBusFrameKind.RESPONSE, HartBusFrameKind.BACK, HartBusFrameKind.REQUEST),
            frames.map { it.kind })
        assertTrue(frames[0].isPrimaryRequest)
        assertEquals(258, frames[3].effectiveCommand)
    }

    @Test
    fun badChecksumSkipsToTheNextGoodFrame() {
        val bad = hartFrame(0x82, address, 3, ByteArray(0))
        // Adding 1 to the XOR check byte breaks the 0x82 request.
        bad[bad.size - 1] = (bad.last() + 1).toByte()
        val good = hartFrame(0x86, address, 3, byteArrayOf(0, 0))
        val frames = HartFrameAssembler().feed(bad + good, bad.size + good.size, 0)
        assertEquals(HartBusFrameKind.RESPONSE, frames.single().kind)
    }

}
