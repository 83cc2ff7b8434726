package com.quamevan.dd.hart.slave

import com.quamevan.dd.hart.DdLinkChannel
import com.quamevan.dd.hart.DdLinkProfile
import com.quamevan.dd.hart.HartLink
import com.quamevan.dd.main
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class SlaveCliTest {
    /** A plain TCP [DdLinkChannel]: HART bytes to and from a socket, on the wall clock. */
    private class TcpChannel(port: Int) : DdLinkChannel {
        private val socket = Socket("127.0.0.1", port).apply { soTimeout = 20 }

        override fun isAvailable() = !socket.isClosed
        override fun write(bytes: ByteArray, timeoutMs: Int) = socket.getOutputStream().run { write(bytes); flush() }
        override fun read(buf: ByteArray): Int =
            try { socket.getInputStream().read(buf) } catch (_: SocketTimeoutException) { 0 }
        override fun sleepMs(ms: Long) = Thread.sleep(ms)
        override fun nowMs() = System.currentTimeMillis()
        override fun clearReceiveBuffer() {
            val input = socket.getInputStream()
            while (input.available() > 0) input.skip(input.available().toLong())
        }
        override fun linkProfile() = DdLinkProfile.BYTE_STREAM
    }

    private fun connect(port: Int): TcpChannel {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            try {
                return TcpChannel(port)
            } catch (e: ConnectException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }

    private fun processValues(link: HartLink) = link.transact(3, ByteArray(0), 9, 800, background = false)!!.data

    private fun processValues(current: Float, unit: Int, pv: Float) =
        ByteBuffer.allocate(9).putFloat(current).put(unit.toByte()).putFloat(pv).array()

    @Test
    fun slaveStartedFromTheCommandLineServesHartLinkOverTcp() {
        val port = ServerSocket(0).use { it.localPort }
        val console = PipedOutputStream()
        System.setIn(PipedInputStream(console))
        thread(isDaemon = true) {
            main(arrayOf("--slave", "--dd", "src/test/resources/dd/slave", "--tcp", "127.0.0.1:$port", "-q"))
        }
        val channel = connect(port)
        try {
            val id = HartLink(channel, 0, null).transact(0, ByteArray(0), -1, 1000, background = false)!!.data
            val expected = intArrayOf(254, 0x3E, 0x52, 5, 5, 2, 2, 1, 0, 0x66, 0x77, 0x88)
            assertArrayEquals(ByteArray(expected.size) { expected[it].toByte() }, id)

            // Addressed as a master addresses it after command 0: manufacturer, device type, device id.
            val link = HartLink(channel, 0, byteArrayOf((0x80 or (id[1].toInt() and 0x3F)).toByte(), id[2], id[9], id[10], id[11]))
            assertArrayEquals(processValues(12f, 32, 21.5f), processValues(link))

            console.write("set 1102 30.25\n".toByteArray())
            console.flush()
            val deadline = System.currentTimeMillis() + 5_000
            var values = processValues(link)
            while (!values.contentEquals(processValues(12f, 32, 30.25f)) && System.currentTimeMillis() < deadline) {
                values = processValues(link)
            }
            assertArrayEquals(processValues(12f, 32, 30.25f), values)
        } finally {
            console.close()
        }
    }
}
