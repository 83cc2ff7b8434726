/*
 * Builds and parses HART-style byte frames for both the master side (requests out, responses in)
 * and the slave side (requests in, responses out), and renders bytes as hex. The builders lay out
 * preamble 0xFF bytes, a short or long delimiter, an address, a command byte, a length byte, an
 * optional two-byte extended command, the data and an XOR checksum. The parsers scan a caller-held
 * buffer from an offset and return a result plus nextOffset and needMore. needMore with the offset
 * left on the delimiter means retry once more bytes arrive, while a larger offset means skip those
 * bytes. No state is kept between calls.
 */
package com.quamevan.dd.hart

import com.quamevan.dd.DdTransportResult

/**
 * HART 底层帧编解码（纯字节处理，无 Android/串口依赖）。
 *
 * 帧结构：
 * ```
 * [preamble 0xFF xN] [delim] [addr 1B/5B] [cmd 1B] [len 1B] [data ...] [chk 1B]
 * ```
 * delim bit7 = 1 表示 Long 帧（5 字节地址），否则为 Short 帧（1 字节地址）。
 * 响应帧的 data 以 2 字节状态（response code、device status）开头。
 * cmd 为 0x1F 时表示 extended command，真实命令号以 2 字节（高字节在前）放在 data 中。
 *
 * 校验和：从 delim 到校验字节前的所有字节逐字节异或。
 */
object HartFrameCodec {

    /** Master→Slave delimiter：Short 0x02，Long 0x82 */
    const val DELIM_SHORT_REQUEST = 0x02
    const val DELIM_LONG_REQUEST = 0x82

    /** Slave→Master delimiter：Short 0x06，Long 0x86 */
    const val DELIM_SHORT_RESPONSE = 0x06
    const val DELIM_LONG_RESPONSE = 0x86

    /** Back 帧 delimiter（保留，未用） */
    const val DELIM_SHORT_BACK = 0x01
    const val DELIM_LONG_BACK = 0x81

    /** 默认 preamble 字节数。 */
    const val DEFAULT_PREAMBLE = 5

    /** 命令字节为此值时表示 extended command，真实命令号另占 2 字节。 */
    const val EXTENDED_COMMAND_MARKER = 0x1F

    // ---------- Master → Slave：构造请求 ----------

    fun buildRequest(
        command: Int,
        data: ByteArray,
        longAddress: ByteArray?,
        pollingAddress: Int,
        preamble: Int
    ): ByteArray? {
        // 命令 0 使用 Short 帧（轮询地址），其余命令使用 Long 帧（5 字节长地址）
        val useLong = command != 0
        // Long frames require exactly a 5-byte address, otherwise null is returned. The
        // short-frame path ignores longAddress.
        if (useLong && (longAddress == null || longAddress.size != 5)) return null
        // Commands above 0xFF are sent as the 0x1F marker followed by two command bytes. Those two
        // bytes count toward the 255-byte length limit, so command 0x0200 with 10 data bytes gets
        // length byte 12.
        val useExtended = command > 0xFF
        val cmdFieldBytes = if (useExtended) 2 else 0
        if (data.size + cmdFieldBytes > 255) return null

        val addrField = if (useLong) 5 else 1
        // Example: preamble 5, command 3 (long frame), no data gives 5+1+5+1+1+0+0+1 = 14 bytes.
        val totalLen = preamble + 1 /*delim*/ + addrField + 1 /*cmd*/ + 1 /*len*/ + cmdFieldBytes + data.size + 1 /*checksum*/
        val out = ByteArray(totalLen)
        var i = 0
        repeat(preamble) { out[i++] = 0xFF.toByte() }
        out[i++] = (if (useLong) DELIM_LONG_REQUEST else DELIM_SHORT_REQUEST).toByte()
        if (useLong) {
            longAddress!!.copyInto(out, i)
            i += 5
        } else {
            // The short address byte sets bit 7 and keeps only the low 6 bits of the polling
            // address, so polling address 1 becomes 0x81.
            out[i++] = (0x80 or (pollingAddress and 0x3F)).toByte()
        }
        if (useExtended) {
            out[i++] = EXTENDED_COMMAND_MARKER.toByte()
            out[i++] = (data.size + 2).toByte()
            out[i++] = ((command ushr 8) and 0xFF).toByte()
            out[i++] = (command and 0xFF).toByte()
        } else {
            out[i++] = command.toByte()
            out[i++] = data.size.toByte()
        }
        data.copyInto(out, i); i += data.size
        // 校验和：从 delim 开始异或到校验字节前的字节。
        var sum = 0
        // The XOR starts at index preamble, which is the delimiter, so the preamble bytes are
        // excluded from the checksum.
        for (k in preamble until i) sum = sum xor (out[k].toInt() and 0xFF)
        out[i] = sum.toByte()
        return out
    }

    // ---------- 解析请求 ----------

    class RequestFrame(
        val delimiter: Int,
        val address: ByteArray,
        val command: Int,
        val data: ByteArray,
        val raw: ByteArray,
        /** delim 之前连续的 0xFF preamble 字节数（最多统计 64 个） */
        val preambleCount: Int = 0
    ) {
        val isLong get() = (delimiter and 0x80) != 0
    }

    data class RequestParse(
        val frame: RequestFrame?,
        val nextOffset: Int,
        val needMore: Boolean
    )

    /**
     * Finds the first request delimiter at or after from and validates the frame there. The
     * frame's bytes are copied out, so the caller may later drop consumed bytes from buffer.
     */
    fun parseNextRequest(buffer: ByteArray, from: Int): RequestParse {
        var i = from
        while (i < buffer.size) {
            val b = buffer[i].toInt() and 0xFF
            if (b == DELIM_SHORT_REQUEST || b == DELIM_LONG_REQUEST) break
            i++
        }
        /**
         * With no delimiter found, the whole scanned range is reported as consumed and needMore is
         * false.
         */
        if (i < 0 || i >= buffer.size) return RequestParse(null, buffer.size, false)

        val delim = buffer[i].toInt() and 0xFF
        val isLong = (delim and 0x80) != 0
        var idx = i + 1
        val addrEnd = idx + if (isLong) 5 else 1
        /**
         * The command and length bytes must both be present, otherwise the result asks for more
         * and keeps the offset on this delimiter.
         */
        if (addrEnd + 1 >= buffer.size) return RequestParse(null, i, true)

        val addr = buffer.copyOfRange(idx, addrEnd); idx = addrEnd
        var cmd = buffer[idx].toInt() and 0xFF
        val extended = cmd == EXTENDED_COMMAND_MARKER; idx++
        val dataLen = buffer[idx].toInt() and 0xFF; idx++
        val minDataLen = if (extended) 2 else 0
        /**
         * An extended frame shorter than its two command bytes is treated as a false delimiter,
         * and scanning resumes one byte later.
         */
        if (dataLen < minDataLen) return RequestParse(null, i + 1, false)

        val dataEnd = idx + dataLen
        /**
         * The checksum byte at dataEnd must exist before the frame can be checked.
         */
        if (dataEnd >= buffer.size) return RequestParse(null, i, true)

        var sum = 0
        for (k in i until dataEnd) sum = sum xor (buffer[k].toInt() and 0xFF)
        /**
         * On a mismatch, only the delimiter byte is skipped, so a real delimiter inside the
         * rejected bytes can still be found.
         */
        if (sum != (buffer[dataEnd].toInt() and 0xFF)) {
            return RequestParse(null, i + 1, false)
        }

        if (extended) {
            // The real command is read big-endian from the first two data bytes, and those bytes
            // are then excluded from data.
            cmd = ((buffer[idx].toInt() and 0xFF) shl 8) or (buffer[idx + 1].toInt() and 0xFF)
            idx += 2
        }
        val data = buffer.copyOfRange(idx, dataEnd)
        val raw = buffer.copyOfRange(i, dataEnd + 1)
        // 统计 delim 之前的 preamble 0xFF 字节数（最多 64 防异常）
        var preCount = 0
        var scan = i - 1
        /**
         * The scan walks backwards, possibly past from, and stops at the first non-0xFF byte or at
         * 64.
         */
        while (scan >= 0 && (buffer[scan].toInt() and 0xFF) == 0xFF && preCount < 64) {
            preCount++; scan--
        }
        return RequestParse(
            RequestFrame(delim, addr, cmd, data, raw, preambleCount = preCount),
            dataEnd + 1,
            false
        )
    }

    // ---------- 构造响应 ----------

    fun buildResponse(
        command: Int,
        payload: ByteArray,
        responseCode: Int,
        deviceStatus: Int,
        address: ByteArray,
        preamble: Int
    ): ByteArray? {
        // The address length alone decides between a short and a long response.
        if (address.size != 1 &&
            address.size != 5) return null
        val useLong = address.size == 5
        val extended = command > 0xFF
        val cmdFieldBytes = if (extended) 2 else 0
        // The length counts the two status bytes, so a 3-byte non-extended payload gives 5.
        val dataLen = 2 + cmdFieldBytes + payload.size
        if (dataLen > 255) return null

        val totalLen = preamble + 1 + address.size + 1 + 1 + dataLen + 1
        val out = ByteArray(totalLen)
        var i = 0
        repeat(preamble) { out[i++] = 0xFF.toByte() }
        out[i++] = (if (useLong) DELIM_LONG_RESPONSE else DELIM_SHORT_RESPONSE).toByte()
        address.copyInto(out, i); i += address.size
        if (extended) {
            out[i++] = EXTENDED_COMMAND_MARKER.toByte()
            out[i++] = dataLen.toByte()
        } else {
            out[i++] = command.toByte()
            out[i++] = dataLen.toByte()
        }
        // The status bytes are written before the extended command bytes, which is the order
        // parseNextFrame reads them in.
        out[i++] = responseCode.toByte()
        out[i++] = deviceStatus.toByte()
        if (extended) {
            out[i++] = ((command ushr 8) and 0xFF).toByte()
            out[i++] = (command and 0xFF).toByte()
        }
        payload.copyInto(out, i); i += payload.size
        var sum = 0
        for (k in preamble until i) sum = sum xor (out[k].toInt() and 0xFF)
        out[i] = sum.toByte()
        return out
    }

    // ---------- Master ← Slave：解析响应 ----------

    data class FrameParse(
        val result: DdTransportResult?,
        val nextOffset: Int,
        val needMore: Boolean
    )

    /**
     * Like parseNextRequest, but it only accepts a response for expectedCommand and returns its
     * payload, response code and device status.
     */
    fun parseNextFrame(buffer: ByteArray, from: Int, expectedCommand: Int): FrameParse {
        var i = from
        while (i < buffer.size) {
            val b = buffer[i].toInt() and 0xFF
            if (b == DELIM_SHORT_RESPONSE || b == DELIM_LONG_RESPONSE) break
            i++
        }
        /**
         * Unlike the request parser, running out of buffer here is reported as needMore.
         */
        if (i < 0 || i >= buffer.size) return FrameParse(null, buffer.size, true)

        val delim = buffer[i].toInt() and 0xFF
        val isLong = (delim and 0x80) != 0
        var idx = i + 1
        val addrEnd = idx + if (isLong) 5 else 1
        /**
         * The command and length bytes plus at least one following byte must be present.
         */
        if (addrEnd + 2 >= buffer.size) return FrameParse(null, i, true)
        idx = addrEnd

        val usesExtendedRequest = expectedCommand > 0xFF
        // extended command 的响应：命令字节为 0x1F，真实命令号在两个状态字节之后（高字节在前）。
        val respCmdByte = buffer[idx].toInt() and 0xFF
        /**
         * For extended requests, only the 0x1F marker is compared here. The full command number is
         * checked after the checksum passes.
         */
        val cmdMatched = when {
            usesExtendedRequest -> respCmdByte == EXTENDED_COMMAND_MARKER
            else -> respCmdByte == (expectedCommand and 0xFF)
        }
        val dataLen = buffer[idx + 1].toInt() and 0xFF
        val statusEnd = idx + 2 + dataLen
        if (statusEnd >= buffer.size) {
            // An incomplete frame whose command byte does not match is not waited for. Only its
            // delimiter is skipped.
            return if (!cmdMatched) FrameParse(null, i + 1, false) else FrameParse(null, i, true)
        }

        var sum = 0
        for (k in i until statusEnd) sum = sum xor (buffer[k].toInt() and 0xFF)
        val minDataLen = 2 + if (usesExtendedRequest) 2 else 0
        /**
         * The frame needs at least two status bytes, plus two command bytes when extended.
         */
        if (dataLen < minDataLen || sum != (buffer[statusEnd].toInt() and 0xFF)) {
            return FrameParse(null, i + 1, false)
        }
        /**
         * A valid frame for another command is skipped in full, including its checksum byte.
         */
        if (!cmdMatched) return FrameParse(null, statusEnd + 1, false)

        val rspCode = buffer[idx + 2].toInt() and 0xFF
        val devStatus = buffer[idx + 3].toInt() and 0xFF
        val extendedMarkerOffset = idx + 4
        /**
         * Example: non-extended with dataLen 5 gives a 3-byte payload starting at idx+4. Extended
         * with dataLen 7 gives 3 bytes starting at idx+6.
         */
        val (dataOffset, payloadLen) = if (usesExtendedRequest) {
            val m = ((buffer[extendedMarkerOffset].toInt() and 0xFF) shl 8) or
                    (buffer[extendedMarkerOffset + 1].toInt() and 0xFF)
            if (m != expectedCommand) {
                return FrameParse(null, statusEnd + 1, false)
            }
            (extendedMarkerOffset + 2) to (dataLen - 4)
        } else {
            (idx + 4) to (dataLen - 2)
        }
        val payload = buffer.copyOfRange(dataOffset, dataOffset + payloadLen)
        return FrameParse(
            DdTransportResult(payload, rspCode, devStatus),
            statusEnd + 1,
            false
        )
    }

    // ---------- 通用工具 ----------

    fun toHex(bytes: ByteArray, limit: Int = bytes.size): String {
        val n = minOf(bytes.size, limit)
        // Each byte takes two hex digits, and a space goes between bytes, so n bytes need n*3-1
        // characters; n=0 clamps to 0.
        val sb = StringBuilder(maxOf(0, n * 3 - 1))
        for (i in 0 until n) {
            if (i > 0) sb.append(' ')
            val v = bytes[i].toInt() and 0xFF
            sb.append("0123456789ABCDEF"[v ushr 4])
            sb.append("0123456789ABCDEF"[v and 0xF])
        }
        return sb.toString()
    }
}
