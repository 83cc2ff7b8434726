package com.quamevan.dd.hart

import java.util.concurrent.ConcurrentLinkedQueue

/** A test peer on a virtual clock: [answer] turns each written frame into the chunks read back. */
class ScriptedChannel(private val answer: (ByteArray) -> List<ByteArray> = { emptyList() }) : DdLinkChannel {
    val written = ArrayList<ByteArray>()
    val incoming = ConcurrentLinkedQueue<ByteArray>()
    @Volatile var now = 1_000L

    override fun isAvailable() = true
    override fun write(bytes: ByteArray, timeoutMs: Int) {
        written += bytes
        incoming.addAll(answer(bytes))
    }
    override fun read(buf: ByteArray): Int {
        val chunk = incoming.poll() ?: return 0
        chunk.copyInto(buf)
        return chunk.size
    }
    override fun sleepMs(ms: Long) {
        now += ms
        Thread.yield()
    }
    override fun nowMs() = now
    override fun clearReceiveBuffer() = incoming.clear()
    override fun linkProfile() = DdLinkProfile.BYTE_STREAM
}

/** A frame without preambles: delimiter, address, command, length, data and the XOR check byte. */
fun hartFrame(delimiter: Int, address: ByteArray, command: Int, data: ByteArray): ByteArray {
    val body = byteArrayOf(delimiter.toByte()) + address + byteArrayOf(command.toByte(), data.size.toByte()) + data
    return body + body.fold(0) { sum, b -> sum xor (b.toInt() and 0xFF) }.toByte()
}
