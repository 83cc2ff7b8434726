/*
 * Turns raw HART bytes, arriving in chunks of any size, into whole HartBusFrame objects. feed
 * appends each chunk to a fixed buffer, then repeatedly examines the byte at its head. At that
 * point it skips junk, emits one-byte back frames, waits when a frame is still incomplete, or
 * checks the XOR checksum before copying out the address and data. The buffer contents, its fill
 * count and the head's wait time are shared by feed and every private helper. A timeout and a
 * look-ahead for a later valid frame let the parser drop false starts and resynchronize. reset
 * clears any partial frame.
 */
package com.quamevan.dd.hart

import com.quamevan.dd.hart.HartFrameCodec.DELIM_LONG_BACK
import com.quamevan.dd.hart.HartFrameCodec.DELIM_LONG_REQUEST
import com.quamevan.dd.hart.HartFrameCodec.DELIM_LONG_RESPONSE
import com.quamevan.dd.hart.HartFrameCodec.DELIM_SHORT_BACK
import com.quamevan.dd.hart.HartFrameCodec.DELIM_SHORT_REQUEST
import com.quamevan.dd.hart.HartFrameCodec.DELIM_SHORT_RESPONSE

/**
 * assemblyTimeoutMs bounds how long an incomplete frame may wait at the buffer head;
 * maxBufferBytes sizes the buffer and caps accepted frame length.
 */
class HartFrameAssembler(
    private val assemblyTimeoutMs: Long = 1000L,
    private val maxBufferBytes: Int = 1024,
) {
    /**
     * Count of valid bytes at the start of buf; parsing always reads from index 0.
     */
    private var len = 0
    private val buf = ByteArray(maxBufferBytes)
    /**
     * Time the current buffer head started waiting, or -1 when empty; restarted on append into an
     * empty buffer, on overflow and on every partial drop.
     */
    private var firstByteAtMs: Long = -1L

    fun reset() {
        len = 0
        firstByteAtMs = -1L
    }

    /**
     * count is clamped to bytes.size; guard caps one call at 512 iterations, so leftover bytes are
     * parsed on the next call.
     */
    fun feed(bytes: ByteArray, count: Int, nowMs: Long): List<HartBusFrame> {
        if (count <= 0) return emptyList()
        append(bytes, minOf(count, bytes.size), nowMs)
        val out = ArrayList<HartBusFrame>(2)
        var guard = 0
        while (len > 0 && guard++ < 512) {
            val c = buf[0].toInt() and 0xFF
            // Bytes that cannot open a frame are discarded one at a time.
            if (!isDelimiter(c)) {
                dropPrefix(1, nowMs)
                continue
            }
            if (c == DELIM_SHORT_BACK) {
                // The short back delimiter forms a frame by itself, with no address or data and
                // command -1.
                out.add(frame(HartBusFrameKind.BACK, c, ByteArray(0), -1, ByteArray(0), nowMs))
                dropPrefix(1, nowMs)
                continue
            }
            // Bit 7 of the delimiter selects the 5-byte long address form
            val addrLen = if ((buf[0].toInt() and 0x80) != 0) 5 else 1
            // Header is delimiter, address, command and data length, e.g. short form 1+3=4 bytes;
            // with 3 data bytes totalLen is 4+3+1=8.
            val headerLen = addrLen + 3
            if (len < headerLen) {
                // Keep waiting for more bytes unless the head has timed out or a valid frame
                // already sits behind it, in which case this delimiter is treated as false.
                if (!expired(nowMs) && !hasCompleteFrameAfter(1)) break
                dropPrefix(1, nowMs)
                continue
            }
            val cmd = buf[1 + addrLen].toInt() and 0xFF
            val dataLen = buf[2 + addrLen].toInt() and 0xFF
            val totalLen = headerLen + dataLen + 1
            // With the default 1024-byte buffer this never triggers, since the largest frame is
            // 5+3+255+1=264 bytes.
            if (totalLen > maxBufferBytes) {
                dropPrefix(1, nowMs)
                continue
            }
            if (len < totalLen) {
                if (!expired(nowMs) && !hasCompleteFrameAfter(1)) break
                dropPrefix(1, nowMs)
                continue
            }
            // XOR checksum over everything before the trailing check byte
            var lrc = 0
            for (i in 0 until totalLen - 1) lrc = lrc xor (buf[i].toInt() and 0xFF)
            if (lrc != (buf[totalLen - 1].toInt() and 0xFF)) {
                // Jump straight to the next checksum-valid frame when one is buffered, skipping
                // the bad bytes in one step.
                val nextStart = findCompleteFrameStart(1)
                if (nextStart > 0) {
                    dropPrefix(nextStart, nowMs)
                } else {
                    dropPrefix(1, nowMs)
                }
                continue
            }

            val address = ByteArray(addrLen)
            buf.copyInto(address, 0, 1, 1 + addrLen)
            val data = ByteArray(dataLen)
            buf.copyInto(data, 0, headerLen, headerLen + dataLen)
            val kind = when (c) {
                DELIM_SHORT_REQUEST, DELIM_LONG_REQUEST -> HartBusFrameKind.REQUEST
                DELIM_SHORT_RESPONSE, DELIM_LONG_RESPONSE -> HartBusFrameKind.RESPONSE
                DELIM_LONG_BACK -> HartBusFrameKind.BACK
                else -> HartBusFrameKind.RESPONSE
            }
            out.add(frame(kind, c, address, cmd, data, nowMs))
            dropPrefix(totalLen, nowMs)
        }
        return out
    }

    /**
     * The start time is when the bytes now at the head began waiting, not necessarily when they
     * arrived.
     */
    private fun frame(kind: HartBusFrameKind, delimiter: Int, address: ByteArray, command: Int, data: ByteArray, nowMs: Long): HartBusFrame =
        HartBusFrame(
            kind,
            delimiter,
            address,
            command,
            data,
            if (firstByteAtMs >= 0L) firstByteAtMs else nowMs,
            nowMs,
        )

    private fun expired(nowMs: Long): Boolean =
        firstByteAtMs >= 0L && nowMs - firstByteAtMs >= assemblyTimeoutMs

    private fun hasCompleteFrameAfter(from: Int): Boolean =
        findCompleteFrameStart(from) >= 0

    /**
     * Returns the first index at or after start where a whole checksum-valid frame fits within
     * len, or -1; the one-byte short back delimiter is not searched for.
     */
    private fun findCompleteFrameStart(start: Int): Int {
        var i = start
        while (i < len) {
            val c = buf[i].toInt() and 0xFF
            if (!(c == DELIM_SHORT_REQUEST || c == DELIM_LONG_REQUEST || c == DELIM_SHORT_RESPONSE
                        || c == DELIM_LONG_RESPONSE || c == DELIM_LONG_BACK)) {
                i++
                continue
            }
            val addrLen = if ((buf[i].toInt() and 0x80) != 0) 5 else 1
            val headerLen = addrLen + 3
            if (i + headerLen <= len) {
                val dataLen = buf[i + 2 + addrLen].toInt() and 0xFF
                val totalLen = headerLen + dataLen + 1
                if (i + totalLen <= len) {
                    var lrc = 0
                    for (j in 0 until totalLen - 1) lrc = lrc xor (buf[i + j].toInt() and 0xFF)
                    if (lrc == (buf[i + totalLen - 1].toInt() and 0xFF)) return i
                }
            }
            i++
        }
        return -1
    }

    private fun append(bytes: ByteArray, count: Int, nowMs: Long) {
        if (len == 0) firstByteAtMs = nowMs
        // Example: with 1024 bytes, len 1020 and count 10, the last 8 bytes are kept, then all 10
        // are appended for len 18.
        if (len + count > buf.size) {
            // On overflow keep only the last few buffered bytes
            val keep = minOf(len, 8)
            if (keep > 0) buf.copyInto(buf, 0, len - keep, len)
            len = keep
            firstByteAtMs = nowMs
        }
        // Bytes beyond the free space are dropped, so a chunk larger than the buffer is truncated.
        val n = minOf(count, buf.size - len)
        bytes.copyInto(buf, len, 0, n)
        len += n
    }

    private fun dropPrefix(count: Int, nowMs: Long) {
        val n = minOf(count, len)
        // Dropping everything returns to the empty state; otherwise the rest shifts to index 0 and
        // its wait restarts.
        if (n >= len) {
            reset()
            return
        }
        buf.copyInto(buf, 0, n, len)
        len -= n
        firstByteAtMs = nowMs
    }

    private companion object {
        fun isDelimiter(b: Int): Boolean =
            b == DELIM_SHORT_BACK || b == DELIM_LONG_BACK || b == DELIM_SHORT_REQUEST || b == DELIM_LONG_REQUEST
                || b == DELIM_SHORT_RESPONSE || b == DELIM_LONG_RESPONSE
    }
}
