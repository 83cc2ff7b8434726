/*
 * Immutable decoded frame with timing. It exposes the long-delimiter bit, a primary-request check
 * on bit 7 of the first address byte, and the effective command.
 */
package com.quamevan.dd.hart

class HartBusFrame(
    val kind: HartBusFrameKind,
    val delimiter: Int,
    val address: ByteArray,
    val command: Int,
    val data: ByteArray,
    val firstByteAtMs: Long,
    val completeAtMs: Long
) {

    val isLong: Boolean
        get() = delimiter and 0x80 != 0

    val isPrimaryRequest: Boolean
        get() = kind == HartBusFrameKind.REQUEST &&
            address.isNotEmpty() && (address[0].toInt() and 0x80) != 0

    val effectiveCommand: Int
        get() {
            // With command 31 on a request or response, the real command is two big-endian data
            // bytes, read after two leading bytes in responses. Response data 00 00 03 E8 gives
            // 1000; shorter data keeps 31.
            if (kind == HartBusFrameKind.BACK || command != 31) return command
            val offset = if (kind == HartBusFrameKind.RESPONSE) 2 else 0
            if (data.size < offset + 2) return command
            return ((data[offset].toInt() and 0xFF) shl 8) or
                (data[offset + 1].toInt() and 0xFF)
        }

    override fun toString(): String {
        return "HartBusFrame($kind cmd=$effectiveCommand addr=${HartFrameCodec.toHex(address)} " +
            "len=${data.size} at=$completeAtMs)"
    }
}
