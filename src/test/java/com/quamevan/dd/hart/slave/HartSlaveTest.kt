/*
 * Checks HartSlave, which answers HART requests from a model loaded out of the built 0702 package.
 * It covers response codes for an unknown command and short write data, and command 6 storing into
 * the model's variables. It also covers which long and short addresses get answers, and frames
 * with bad check bytes or split across feeds. Ignored frames are collected through
 * ignoredListener, and each reply is parsed back with HartFrameCodec.
 */
package com.quamevan.dd.hart.slave

import com.quamevan.dd.DdTextLoader
import com.quamevan.dd.hart.HartFrameCodec
import com.quamevan.dd.hart.hartFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class HartSlaveTest {
    /**
     * The path is relative, so the build must have filled target/xdd-work/0702 first.
     */
    private val model = DdTextLoader.loadModel(File("target/xdd-work/0702"), "en")
    private val identity = SlaveIdentity.fromModel(model.deviceIdentity)!!
    private val address = identity.longAddress
    private val ignored = ArrayList<IgnoredFrame>()

    private fun slave(config: SlaveDeviceConfig = SlaveDeviceConfig(identity = identity)) =
        HartSlave(model, config, DdTextLoaderCodec, ignoredListener = { ignored += it })

    private fun request(command: Int, data: ByteArray = ByteArray(0), to: ByteArray = address) =
        HartFrameCodec.buildRequest(command, data, to, 0, 5)!!

    private fun shortRequest(polling: Int) = HartFrameCodec.buildRequest(0, ByteArray(0), null, polling, 5)!!

    /**
     * single() demands exactly one frame back from feed.
     */
    private fun reply(frames: List<ByteArray>, command: Int) = HartFrameCodec.parseNextFrame(frames.single(), 0, command).result!!

    @Test
    fun unknownCommandGetsResponseCode1() {
        val slave = slave()
        val result = reply(slave.feed(request(200), 0), 200)
        assertEquals(HartSlave.RC_UNDEFINED_COMMAND, result.responseCode)
        assertEquals(0, result.data.size)
        assertFalse(slave.transactions().single().ok)
    }

    @Test
    fun writeCommandDecodesItsRequestIntoTheStore() {
        val slave = slave()
        // Command 6 echoes its two request bytes, and the 4 lands in variable 162.
        assertArrayEquals(byteArrayOf(4, 0), reply(slave.feed(request(6, byteArrayOf(4, 0)), 0), 6).data)
        assertEquals(4L, slave.store.get(162)!!.intValue)
        assertEquals(listOf(162), slave.transactions().single().changedVariableIds)
        assertEquals(HartSlave.RC_TOO_FEW_DATA, reply(slave.feed(request(6), 0), 6).responseCode)
    }

    @Test
    fun addressRules() {
        val slave = slave()
        // Bit 7 of the first long-address byte is not compared.
        val primaryBitClear = address.copyOf().also { it[0] = (it[0].toInt() and 0x7F).toByte() }
        assertEquals(1, slave.feed(request(3, to = primaryBitClear), 0).size)
        val otherDevice = address.copyOf().also { it[4] = 0 }
        // Changing the last address byte makes the frame another device's, so there is no reply
        // and ignoredListener gets its address.
        assertTrue(slave.feed(request(3, to = otherDevice), 0).isEmpty())
        assertArrayEquals(otherDevice, ignored.single().address)

        assertEquals(1, slave.feed(shortRequest(0), 0).size)
        // Short requests are answered only at the slave's polling address, which is 0 at first.
        assertTrue(slave.feed(shortRequest(1), 0).isEmpty())
        // A short address with the burst bit gets no reply.
        assertTrue(slave.feed(hartFrame(0x02, byteArrayOf(0xC0.toByte()), 0, ByteArray(0)), 0).isEmpty())
        // Command 6 moves the polling address at once.
        slave.feed(request(6, byteArrayOf(1, 0)), 0)
        assertEquals(1, slave.feed(shortRequest(1), 0).size)
        assertTrue(slave.feed(shortRequest(0), 0).isEmpty())

        val longOnly = slave(SlaveDeviceConfig(identity = identity, acceptShortFrames = false))
        // With acceptShortFrames off, even polling address 0 is ignored.
        assertTrue(longOnly.feed(shortRequest(0), 0).isEmpty())
    }

    @Test
    fun badChecksumGetsNoReplyAndASplitFrameIsAnsweredWhenComplete() {
        val slave = slave()
        val bad = request(3).also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertTrue(slave.feed(bad, 0).isEmpty())
        val good = request(3)
        // The bad frame, then the good one cut after eight bytes, yield nothing until the rest
        // arrives, so the slave keeps the partial tail between feeds.
        assertTrue(slave.feed(bad + good.copyOf(8), 0).isEmpty())
        assertEquals(1, slave.feed(good.copyOfRange(8, good.size), 0).size)
        // Only the good frame counts as a transaction.
        assertEquals(1, slave.transactions().size)
    }
}
