/*
 * Polls short addresses 0 to 63 with a command 0 request and reports each device that answers with
 * a valid frame to a listener. One scan overload drives a DdByteChannel itself: it builds the
 * request frame, then accumulates reply bytes until a frame parses or the timeout passes. The
 * other overload asks a DdScanProbe for the payload. Both decode the payload into DdScannedDevice
 * and return how many were reported.
 */
package com.quamevan.dd

import kotlin.math.max
import kotlin.math.min

object DdScanner {
    /**
     * Number of 0xFF preamble bytes sent ahead of each request.
     */
    private const val PREAMBLE = 5
    private const val DELIM_SHORT_REQUEST: Byte = 0x02
    private const val DELIM_SHORT_RESPONSE = 0x06
    private const val DELIM_LONG_RESPONSE = 0x86

    @JvmOverloads
    fun scan(
        begin: Int,
        end: Int,
        channel: DdByteChannel,
        timeoutMs: Int = 1200,
        listener: DdScanListener,
    ): Int {
        var found = 0
        // The range is clamped to 0..63: begin -5 and end 100 scan 0..63, and begin greater than
        // end scans nothing and returns 0.
        for (address in max(0, begin)..min(63, end)) {
            // Any exception, including decode's identity checks, skips just that address without
            // counting it.
            try {
                probe(channel, address, timeoutMs)?.let { payload ->
                    listener.onDevice(decode(address, payload))
                    found++
                }
            } catch (_: Exception) {}
        }
        return found
    }

    fun scan(
        probe: DdScanProbe,
        begin: Int,
        end: Int,
        listener: DdScanListener,
    ): Int {
        var found = 0
        for (address in max(0, begin)..min(63, end)) {
            try {
                probe.probe(address)?.let { payload ->
                    listener.onDevice(decode(address, payload))
                    found++
                }
            } catch (_: Exception) {}
        }
        return found
    }

    private fun probe(channel: DdByteChannel, address: Int, timeoutMs: Int): ByteArray? {
        // Clearing first keeps bytes left over from the previous address out of this reply.
        channel.clear()
        channel.send(buildCommand0(address), timeoutMs)
        val accumulated = ArrayList<Byte>(128)
        val buf = ByteArray(512)
        val deadline = System.currentTimeMillis() + timeoutMs
        // After each read, the whole accumulated buffer is parsed again, because a frame can
        // arrive split across several reads.
        while (System.currentTimeMillis() < deadline) {
            val n = channel.receive(buf)
            if (n <= 0) {
                try {
                    // When there is no data, the loop waits briefly. An interrupt restores the
                    // thread's flag and gives up on this address.
                    Thread.sleep(10)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
                continue
            }
            for (i in 0 until n) accumulated.add(buf[i])
            parseCommand0Reply(accumulated.toByteArray())?.let { return it }
        }
        return null
    }

    private fun buildCommand0(address: Int): ByteArray {
        // The frame is 10 bytes: five preamble bytes, delimiter, address, command 0, byte count 0
        // and checksum.
        val request = ByteArray(PREAMBLE + 5)
        var index = 0
        repeat(PREAMBLE) { request[index++] = 0xFF.toByte() }
        request[index++] = DELIM_SHORT_REQUEST
        // The address is masked to 6 bits with the top bit set, so address 3 becomes 0x83.
        request[index++] = (0x80 or (address and 0x3F)).toByte()
        request[index++] = 0
        request[index++] = 0
        var check = 0
        // The XOR checksum covers the delimiter through the byte count and skips the preamble; for
        // address 0 it is 0x02^0x80^0^0 = 0x82.
        for (i in PREAMBLE until index) check = check xor (request[i].toInt() and 0xFF)
        request[index] = check.toByte()
        return request
    }

    /** Finds a command 0 response frame and returns its data after the two status bytes. */
    private fun parseCommand0Reply(buffer: ByteArray): ByteArray? {
        var start = -1
        for (i in buffer.indices) {
            // Bytes before the first response delimiter are skipped as noise.
            val delimiter = buffer[i].toInt() and 0xFF
            if (delimiter == DELIM_SHORT_RESPONSE || delimiter == DELIM_LONG_RESPONSE) {
                start = i
                break
            }
        }
        if (start < 0) return null
        var p = start + 1
        // Delimiter bit 0x80 marks a 5-byte long address; otherwise there is 1 address byte. p
        // then points at the command byte.
        p += if ((buffer[start].toInt() and 0x80) != 0) 5 else 1
        // The command byte, the byte count and at least one more byte must already be in the
        // buffer; otherwise more input is awaited.
        if (p + 2 >= buffer.size) return null
        // Only replies to command 0 are accepted.
        if ((buffer[p].toInt() and 0xFF) != 0) return null
        p++
        val byteCount = buffer[p++].toInt() and 0xFF
        // end is the checksum index, so the buffer must extend past it.
        val end = p + byteCount
        if (end >= buffer.size) return null
        var check = 0
        // The checksum is the XOR from the delimiter through the last data byte.
        for (i in start until end) check = check xor (buffer[i].toInt() and 0xFF)
        if (check != (buffer[end].toInt() and 0xFF)) return null
        // The byte count includes the two status bytes, which are stripped, so a count of 14
        // returns 12 payload bytes.
        if (byteCount < 12) return null
        return buffer.copyOfRange(p + 2, end)
    }

    private fun decode(address: Int, payload: ByteArray): DdScannedDevice {
        require(payload.size >= 12) { "command 0 payload too short: ${payload.size}" }
        // payload[4] is read as the universal revision. From revision 7 on, with enough bytes, the
        // manufacturer is the 16-bit value at bytes 17 and 18; otherwise it is byte 1.
        val universal = payload[4].toInt() and 0xFF
        val manufacturer = if (universal >= 7 && payload.size > 18) {
            ((payload[17].toInt() and 0xFF) shl 8) or (payload[18].toInt() and 0xFF)
        } else {
            payload[1].toInt() and 0xFF
        }
        val variant = payload[2].toInt() and 0xFF
        val revision = payload[5].toInt() and 0xFF
        val uid = byteArrayOf(payload[9], payload[10], payload[11])
        // A zero manufacturer or an all-zero uid throws, and scan then skips the address.
        require(
            manufacturer != 0 &&
                uid.any { it != 0.toByte() },
        ) { "invalid HART device identity addr=$address mfg=$manufacturer uid=${uid.joinToString(",")}" }
        // From revision 7 on, the device type combines byte 1 (high) and byte 2 (low): 0x26 and
        // 0x0A give 0x260A. Earlier revisions use byte 2 alone.
        val devType = if (universal >= 7) (payload[1].toInt() and 0xFF shl 8) or variant else variant
        return DdScannedDevice(address, manufacturer, devType, revision, universal, uid)
    }
}
