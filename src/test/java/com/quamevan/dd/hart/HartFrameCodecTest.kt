/*
 * Checks HartFrameCodec building and parsing requests and responses. It covers short and long
 * addresses, preamble counts, and responses carrying a response code and device status ahead of
 * the data. It also covers extended commands sent as command 31, size limits, and parsing that
 * waits on partial frames and skips corrupt ones.
 */
package com.quamevan.dd.hart

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HartFrameCodecTest {
    private val address = byteArrayOf(0x9A.toByte(), 0x11, 0x22, 0x33, 0x44)
    private fun ff(n: Int) = ByteArray(n) { 0xFF.toByte() }

    @Test
    fun shortRequestIsBuiltAndParsed() {
        val frame = HartFrameCodec.buildRequest(0, ByteArray(0), null, 0x45, 5)!!
        // Polling value 0x45 comes out as the one-byte address 0x85 here.
        assertArrayEquals(ff(5) + hartFrame(0x02, byteArrayOf(0x85.toByte()), 0, ByteArray(0)), frame)
        val parsed = HartFrameCodec.parseNextRequest(frame, 0).frame!!
        assertFalse(parsed.isLong)
        assertEquals(0, parsed.command)
        assertEquals(5, parsed.preambleCount)
    }

    @Test
    fun longRequestIsBuiltAndParsed() {
        val frame = HartFrameCodec.buildRequest(6, byteArrayOf(7), address, 0, 3)!!
        assertArrayEquals(ff(3) + hartFrame(0x82, address, 6, byteArrayOf(7)), frame)
        val parse = HartFrameCodec.parseNextRequest(frame, 0)
        assertArrayEquals(address, parse.frame!!.address)
        assertArrayEquals(byteArrayOf(7), parse.frame!!.data)
        // nextOffset points just past the frame, at its full length.
        assertEquals(frame.size, parse.nextOffset)
    }

    @Test
    fun responseIsBuiltAndParsed() {
        val frame = HartFrameCodec.buildResponse(3, byteArrayOf(1, 2), 0, 0x10, address, 5)!!
        // Response data is the code, then device status 0x10, then the payload, and parseNextFrame
        // hands back the payload alone.
        assertArrayEquals(ff(5) + hartFrame(0x86, address, 3, byteArrayOf(0, 0x10, 1, 2)), frame)
        val result = HartFrameCodec.parseNextFrame(frame, 0, 3).result!!
        assertArrayEquals(byteArrayOf(1, 2), result.data)
        assertEquals(0x10, result.deviceStatus)
    }

    @Test
    fun extendedCommandTravelsBehindCommand31() {
        val request = HartFrameCodec.buildRequest(0x500, byteArrayOf(9), address, 0, 5)!!
        // 0x500 is sent as command 31 with 05 00 ahead of the data.
        assertArrayEquals(ff(5) + hartFrame(0x82, address, 31, byteArrayOf(5, 0, 9)), request)
        val parsed = HartFrameCodec.parseNextRequest(request, 0).frame!!
        assertEquals(0x500, parsed.command)
        assertArrayEquals(byteArrayOf(9), parsed.data)

        val response = HartFrameCodec.buildResponse(0x500, byteArrayOf(8), 0, 0, address, 5)!!
        assertArrayEquals(ff(5) + hartFrame(0x86, address, 31, byteArrayOf(0, 0, 5, 0, 8)), response)
        assertArrayEquals(byteArrayOf(8), HartFrameCodec.parseNextFrame(response, 0, 0x500).result!!.data)
        // The same frame is not the reply to another extended command.
        assertNull(HartFrameCodec.parseNextFrame(response, 0, 0x501).result)
    }

    @Test
    fun requestsThatDoNotFitAreRefused() {
        assertNull(HartFrameCodec.buildRequest(3, ByteArray(0), null, 0, 5))
        assertNull(HartFrameCodec.buildRequest(3, ByteArray(0), byteArrayOf(1, 2, 3), 0, 5))
        // 254 data bytes plus the two extended command bytes make 256, more than the one-byte
        // length can hold. A three- or two-byte address, and command 3 without an address, are
        // refused too.
        assertNull(HartFrameCodec.buildRequest(0x500, ByteArray(254), address, 0, 5))
        assertNull(HartFrameCodec.buildResponse(3, ByteArray(0), 0, 0, byteArrayOf(1, 2), 5))
    }

    @Test
    fun partialAndCorruptFramesAreWaitedForOrSkipped() {
        val frame = HartFrameCodec.buildResponse(3, byteArrayOf(1), 0, 0, address, 5)!!
        val partial = HartFrameCodec.parseNextFrame(frame.copyOf(frame.size - 1), 0, 3)
        assertTrue(partial.needMore)
        // The copy lacks the check byte, so needMore is set and nextOffset stays at the delimiter
        // after the five preambles.
        assertEquals(5, partial.nextOffset)

        frame[frame.size - 1] = (frame.last() + 1).toByte()
        val corrupt = HartFrameCodec.parseNextFrame(frame, 0, 3)
        assertNull(corrupt.result)
        assertFalse(corrupt.needMore)
        // A bad check byte moves nextOffset one past that delimiter, so parsing resumes there.
        assertEquals(6, corrupt.nextOffset)

        val request = HartFrameCodec.buildRequest(3, ByteArray(0), address, 0, 5)!!
        request[request.size - 1] = (request.last() + 1).toByte()
        assertNull(HartFrameCodec.parseNextRequest(request, 0).frame)
        // Eight bytes hold the preambles, the delimiter and two address bytes, too few to judge
        // the frame.
        assertTrue(HartFrameCodec.parseNextRequest(request.copyOf(8), 0).needMore)
    }
}
