/*
 * Checks HartLink.transact against a ScriptedChannel whose answer function turns each written
 * request into the chunks read back. It covers reply data, response code and device status, and
 * retries after silence or a bad check byte. It also covers a reply behind another command's frame
 * or split across reads, background calls without retry, and command 0 sent by polling address.
 */
package com.quamevan.dd.hart

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HartLinkTest {
    private val address = byteArrayOf(0xA6.toByte(), 0x34, 0x66, 0x77, 0x88.toByte())
    private val outcomes = ArrayList<String>()
    private val observer = object : HartTransactionObserver {
        override fun onTransactionResult(ok: Boolean, reason: String) {
            outcomes += if (ok) "ok" else reason
        }
    }

    /**
     * Replies carry device status 0x40 and five preambles.
     */
    private fun reply(command: Int, payload: ByteArray, code: Int = 0) =
        HartFrameCodec.buildResponse(command, payload, code, 0x40, address, 5)!!

    private fun link(channel: DdLinkChannel) = HartLink(channel, 0, address, observer = observer)

    @Test
    fun transactionSendsTheRequestAndReturnsTheReply() {
        val channel = ScriptedChannel { listOf(reply(3, byteArrayOf(1, 2, 3, 4), code = 8)) }
        val result = link(channel).transact(3, ByteArray(0), 4, 800, background = false)!!
        assertArrayEquals(HartFrameCodec.buildRequest(3, ByteArray(0), address, 0, 5), channel.written.single())
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), result.data)
        assertEquals(8, result.responseCode)
        assertEquals(0x40, result.deviceStatus)
        assertEquals(listOf("ok"), outcomes)
    }

    @Test
    fun silentPeerTimesOutAfterTheRetries() {
        val channel = ScriptedChannel()
        assertNull(link(channel).transact(3, ByteArray(0), 4, 800, background = false))
        // The ScriptedChannel clock moves only when sleepMs is called, so the 800 ms timeout
        // passes without real waiting. The request is written once, plus once per retry.
        assertEquals(1 + HartLink.DEFAULT_RETRY_COUNT, channel.written.size)
        assertEquals(listOf("timeout"), outcomes)
    }

    @Test
    fun badChecksumIsRejectedAndTheRetryAnswered() {
        var attempt = 0
        val channel = ScriptedChannel {
            val frame = reply(3, byteArrayOf(9))
            // Only the first reply gets a bad check byte, so the second write is answered.
            if (attempt++ == 0) frame[frame.size - 1] = (frame.last() + 1).toByte()
            listOf(frame)
        }
        val result = link(channel).transact(3, ByteArray(0), 1, 800, background = false)!!
        assertArrayEquals(byteArrayOf(9), result.data)
        assertEquals(2, channel.written.size)
    }

    @Test
    fun replySplitAcrossReadsAfterAnotherCommandsReplyIsAssembled() {
        val frame = reply(3, byteArrayOf(5, 6))
        val channel = ScriptedChannel {
            // The first read holds a whole reply to command 48 plus the preambles and delimiter of
            // the wanted frame, and the second read holds the rest.
            listOf(reply(48, byteArrayOf(7)) + frame.copyOfRange(0, 6), frame.copyOfRange(6, frame.size))
        }
        assertArrayEquals(byteArrayOf(5, 6), link(channel).transact(3, ByteArray(0), 2, 800, background = false)!!.data)
    }

    @Test
    fun backgroundTransactionIsNotRetried() {
        val channel = ScriptedChannel()
        assertNull(link(channel).transact(3, ByteArray(0), 4, 800, background = true))
        assertEquals(1, channel.written.size)
    }

    @Test
    fun commandZeroGoesToThePollingAddressInAShortFrame() {
        val channel = ScriptedChannel {
            listOf(HartFrameCodec.buildResponse(0, byteArrayOf(0xFE.toByte()), 0, 0, byteArrayOf(0x83.toByte()), 5)!!)
        }
        val result = HartLink(channel, 3, null).transact(0, ByteArray(0), -1, 500, background = false)
        assertArrayEquals(byteArrayOf(0xFE.toByte()), result!!.data)
        // Byte 6 is the address, after five preambles and the delimiter, and polling address 3
        // comes out as 0x83.
        assertEquals(0x83, channel.written.single()[6].toInt() and 0xFF)
    }
}
