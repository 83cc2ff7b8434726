/*
 * Runs the program's main entry as a HART slave on a free loopback TCP port, on a daemon thread,
 * with standard input swapped for a pipe that the test writes console lines into. The test
 * connects a TcpChannel, reads command 0 through an unaddressed HartLink, then builds the long
 * address from that reply. It checks that command 3 returns zeros, and that a console "set" line
 * later shows up in command 3's PV bytes.
 */
package com.quamevan.dd.hart.slave

import com.quamevan.dd.hart.DdLinkChannel
import com.quamevan.dd.hart.DdLinkProfile
import com.quamevan.dd.hart.HartFrameCodec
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
        /**
         * With a 20 ms read timeout, read below returns 0 instead of blocking when nothing has
         * arrived.
         */
        private val socket = Socket("127.0.0.1", port).apply { soTimeout = 20 }

        override fun isAvailable() = !socket.isClosed
        override fun write(bytes: ByteArray, timeoutMs: Int) = socket.getOutputStream().run { write(bytes); flush() }
        override fun read(buf: ByteArray): Int =
            try { socket.getInputStream().read(buf) } catch (_: SocketTimeoutException) { 0 }
        override fun sleepMs(ms: Long) = Thread.sleep(ms)
        override fun nowMs() = System.currentTimeMillis()
        override fun clearReceiveBuffer() {
            val input = socket.getInputStream()
            // Only skips bytes already received; anything arriving after available() reads zero is
            // kept.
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
                // The slave starts on another thread, so a refused connection is retried every 50
                // ms for up to 20 s before the exception is rethrown.
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }

    private fun processValues(link: HartLink) = link.transact(3, ByteArray(0), 24, 800, background = false)!!.data

    /** Command 3's reply: loop current, then unit and value of PV, SV, TV and QV. */
    private fun processValues(pv: Float) = ByteBuffer.allocate(24).putFloat(5, pv).array()

    @Test
    fun slaveStartedFromTheCommandLineServesHartLinkOverTcp() {
        // Binds port 0 to learn a free port, then closes the socket so that the slave can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val console = PipedOutputStream()
        // Set before main runs, so the slave's console reads what is written to console below.
        System.setIn(PipedInputStream(console))
        thread(isDaemon = true) {
            main(arrayOf("--slave", "--dd", "target/xdd-work/0702", "--tcp", "127.0.0.1:$port", "-q"))
        }
        val channel = connect(port)
        try {
            val id = HartLink(channel, 0, null).transact(0, ByteArray(0), -1, 1000, background = false)!!.data
            assertEquals("FE 00 80 05 07 07 07 08 00 66 77 88 05 00 00 00 00 00 26 00 00 00", HartFrameCodec.toHex(id))

            // Addressed as a master addresses it after command 0: manufacturer, device type, device id.
            val link = HartLink(channel, 0, byteArrayOf((0x80 or (id[18].toInt() and 0x3F)).toByte(), id[2], id[9], id[10], id[11]))
            // The address's first byte keeps the low six bits of reply byte 18 and sets the top
            // bit: a byte of 0xE6 gives 0xA6.
            assertArrayEquals(processValues(0f), processValues(link))

            console.write("set 301 30.25\n".toByteArray())
            console.flush()
            val deadline = System.currentTimeMillis() + 5_000
            var values = processValues(link)
            // The console line is applied on the slave's thread, so command 3 is repeated until
            // bytes 5 to 8 hold 30.25 or 5 s pass; the assert then reports the last reply.
            while (!values.contentEquals(processValues(30.25f)) && System.currentTimeMillis() < deadline) {
                values = processValues(link)
            }
            assertArrayEquals(processValues(30.25f), values)
        } finally {
            console.close()
        }
    }
}
