/*
 * Runs the generic xdd files from the build output through the whole chain: verify and extract,
 * render the menu tree, then load the model and decode a command 0 reply whose length and expected
 * values change with the revision. It then runs a DdMenuSession on 0702 against a transport that
 * answers by command number. The path is relative, so the tests need the working directory in
 * which the build left target/assets.
 */
package com.quamevan.dd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer

/** The generic DD packages that the build packs into the app's assets (target/assets/xdd/000026/0080). */
class GenericXddTest {
    @get:Rule val tmp = TemporaryFolder()

    private val dir = File("target/assets/xdd/000026/0080")

    @Test
    fun eachPackageVerifiesUnpacksRendersAndReadsItsCommand0() {
        for (stem in listOf("0305", "0405", "0505", "0602", "0702")) {
            val xdd = File(dir, "$stem.xdd")
            val extracted = File(tmp.root, stem)
            // verify and extract must return the same value for each package, with the stem as the
            // failure message.
            assertEquals(stem, XddReader.verify(xdd), XddReader.extract(xdd, extracted))
            val tree = DdEngineFacade.menuTree(extracted.path, "en")
            for (label in listOf("Online", "PV", "Device information", "Settings", "Tag, descriptor and date", "Loop test")) {
                assertTrue("$stem: $label in\n$tree", tree.contains(label))
            }
            // The same command 0 reply read by each revision's layout.
            val revision = stem.substring(0, 2).toInt()
            val model = DdTextLoader.loadModel(XddReader.unpack(xdd.readBytes(), stem), "en")
            val store = DdVariableStore()
            assertTrue(stem, DdTextLoader.applyReply(model, 0, -1, command0(revision), store))
            // Variables 153 to 161 come from command0's bytes. 154 and 159 expect different values
            // by revision, and 161 reads 11 22 33 as one number.
            assertEquals(stem, revision.toLong(), store.get(156)?.intValue)
            assertEquals(stem, 0x26L, store.get(153)?.intValue)
            assertEquals(stem, if (revision >= 7) 0x2680L else 0x80L, store.get(154)?.intValue)
            assertEquals(stem, if (revision >= 5) 1L else 9L, store.get(159)?.intValue)
            assertEquals(stem, 0x112233L, store.get(161)?.intValue)
        }
    }

    @Test
    fun sessionOn0702InitializesAndShowsRootMenuWithValues() {
        val pkg = XddReader.unpack(File(dir, "0702.xdd").readBytes(), "000026.0080.0702")
        val sent = mutableListOf<Int>()
        val transport = object : DdTransport {
            override fun transact(command: Int, request: ByteArray): DdTransportResult {
                sent += command
                // Replies depend on the command number alone, and commands without a case get 25
                // zero bytes.
                val data = when (command) {
                    0, 11 -> command0(7)
                    // bytes(12) is a single byte of value 12, not twelve zero bytes; the same
                    // holds for bytes(32) and bytes(250).
                    1 -> bytes(12) + float(12.5f)
                    2 -> float(8f) + float(25f)
                    3 -> float(8f) + bytes(12) + float(12.5f) + bytes(32) + float(21.5f) + bytes(250) + float(0f) +
                        bytes(250) + float(0f)
                    else -> ByteArray(25)
                }
                return DdTransportResult(data)
            }
        }
        val session = DdMenuSession(pkg, "en", transport)
        session.initialize(object : DdInitProgress { override fun onProgress(done: Int, total: Int) {} })
        // Initialization must send at least these commands; order and repeats are not checked.
        assertTrue(sent.toString(), sent.containsAll(listOf(15, 13, 48, 2, 7, 16, 9, 11, 12, 14)))
        session.refreshValues()
        val items = session.items().associateBy { it.label }
        // PV and SV show three decimals and percent of range two.
        assertEquals("12.500", items.getValue("PV").value)
        assertEquals("kPa", items.getValue("PV").unit)
        assertEquals("21.500", items.getValue("SV").value)
        assertEquals("8.000", items.getValue("Loop current").value)
        assertEquals("25.00", items.getValue("Percent of range").value)
        assertEquals(DdItemType.MENU, items.getValue("Device information").type)
        assertEquals(DdItemType.METHOD, items.getValue("Loop test").type)
    }

    /** Command 0 data as a device of that universal revision sends it: 12 bytes, 17 from revision 6, 22 from 7. */
    private fun command0(revision: Int) = bytes(254, 0x26, 0x80, 5, revision, 1, 1, 0x09, 0, 0x11, 0x22, 0x33,
        5, 8, 0, 1, 0, 0x00, 0x26, 0x00, 0x26, 1).copyOf(if (revision >= 7) 22 else if (revision == 6) 17 else 12)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun float(value: Float) = ByteBuffer.allocate(4).putFloat(value).array()
}
