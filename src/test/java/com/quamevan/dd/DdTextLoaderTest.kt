/*
 * Checks DdTextLoader and the classes around it against the DD package in the resource folder
 * dd/basic. It covers menu tree text, a DdMenuSession driven through a scripted transport, the
 * same folder zipped and loaded as an xdd, and conditional menu items. It also covers enum and
 * unit lookup, request and reply encoding, and reply decoding with short data and response codes.
 * Script stands in for the device, while f and b build big-endian float bytes and raw byte arrays.
 */
package com.quamevan.dd

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DdTextLoaderTest {
    /**
     * The folder holding the resource dd.xml is the package root that the loader calls here read.
     */
    private val dir = File(javaClass.getResource("/dd/basic/dd.xml")!!.toURI()).parentFile
    private val model = DdTextLoader.loadModel(dir, "en")

    /** Answers each command with a fixed payload and records the requests. */
    private class Script(private val replies: Map<Int, ByteArray>, private val rc: Int = 0) : DdTransport {
        val sent = ArrayList<Pair<Int, List<Byte>>>()
        override fun transact(command: Int, request: ByteArray): DdTransportResult {
            sent += command to request.toList()
            // A command with no scripted reply gets an empty payload, and the same rc comes back
            // with every reply.
            return DdTransportResult(replies[command] ?: ByteArray(0), rc)
        }
    }

    private fun f(v: Float) = ByteBuffer.allocate(4).putFloat(v).array()
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun store(vararg values: Pair<Int, Long>) = DdVariableStore().apply { values.forEach { writeIntSilent(it.first, it.second) } }

    @Test
    fun menuTreeOfFolder() {
        val tree = DdEngineFacade.menuTree(dir.path, "en")
        // Menus appear as "label [id]" and items as "- label (KIND id)", with two more spaces of
        // indent per level.
        assertTrue(tree, tree.startsWith("Online [100]\n  - Primary value (VARIABLE 1002)\n  Setup [101]\n"))
        assertTrue(tree, tree.contains("    - Edit damping (EDIT_DISPLAY 300)\n"))
        // Using the i18n subfolder as the root gives an empty tree rather than throwing.
        assertEquals("", DdEngineFacade.menuTree(File(dir, "i18n").path, "en"))
    }

    @Test
    fun menuSessionReadsEntersAndWrites() {
        val t = Script(mapOf(
            1 to b(39) + f(12.5f), 15 to f(2f) + b(0x35), 16 to b(1), 9 to b(1, 0x01, 0x2C), 34 to b(7) + f(3.5f),
        ))
        val session = DdMenuSession(dir, "en", t)
        session.initialize(object : DdInitProgress { override fun onProgress(done: Int, total: Int) {} })
        // These are the first sends of each command during initialize, in order; distinct drops
        // the repeats.
        assertEquals(listOf(15, 13, 16, 9, 1), t.sent.map { it.first }.distinct())
        assertEquals("12.500", session.valueText(1002))
        assertEquals("mA", session.unitFor(1002))
        assertTrue(session.enter(1))
        assertEquals(listOf("PV unit", "Damping", "sensor_b", "Edit damping", "Show PV"), session.items().map { it.label })
        session.refreshValues()
        // Command 9's reply 1, 01, 2C puts 0x012C = 300 in 1012, and command 15's leading float
        // 2.0 gives damping 2.00.
        assertEquals("300", session.valueText(1012))
        assertEquals("2.00", session.valueText(1003))
        assertEquals(0, session.writeText(1003, "3.5"))
        // The new damping goes out on command 34 as the float 3.5, 40 60 00 00, behind the leading
        // 7.
        assertEquals(34 to b(7, 0x40, 0x60, 0, 0).toList(), t.sent.last())
    }

    @Test
    fun loadsXddWithTextsIdentityMethodsAndCommandRefs() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                dir.walk().filter { it.isFile }.forEach { z.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath)); z.write(it.readBytes()) }
            }
        }.toByteArray()
        // unpack takes the lowercase hex SHA-256 of the zip as text, followed by the zip bytes.
        // The zip is built here from every file of the folder, with forward-slash entry names.
        val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        val zh = DdTextLoader.loadModel(XddReader.unpack(sha.toByteArray() + zip, "basic"), "zh")
        assertEquals("设置", zh.objects[101]!!.label)
        // Menu 101 gets its zh text, while variable 1003 keeps the English label.
        assertEquals("Damping", zh.variables[1003]!!.label)
        assertEquals(DdDeviceIdentity(0xF1E0, 0xE0A1, 3, 2), zh.deviceIdentity)
        assertEquals("send(1); acknowledge(\"PV %{0}\", {pv});", String(zh.methods[400L]!!.source!!))
        assertEquals(setOf(CommandTxRef(9, 0)), zh.readRefs[1012])
        // Command 9 transaction 0 reads 1012 with index 0 set to 1, and 1010 has no command 9 read
        // ref.
        assertEquals(mapOf(CommandTxRef(9, 0) to mapOf(0 to 1)), zh.readIndexOverrides[1012])
        assertNull(zh.readRefs[1010]?.firstOrNull { it.command == 9L })
        assertEquals(setOf(34L), zh.writeCommands[1003])
        assertTrue(zh.variables[1003]!!.writableHint)
        assertFalse(zh.variables[1002]!!.writableHint)
    }

    @Test
    fun conditionalsFollowValues() {
        val setup = DdTextLoader.loadMenu(FileDdPackage(dir), "en", 101, emptyMap())!!
        fun ids(s: DdVariableStore) = DdItemResolver.resolve(setup.itemChunks!!, s).map { (it as MenuEntry.Leaf).ref.id }
        // 1003 shows only while 1001 is 39, and its validity expression gives the same answer for
        // the same stores.
        assertEquals(listOf(1001, 1003, 1011, 300, 400), ids(store(1001 to 39L)))
        assertEquals(listOf(1001, 1011, 300, 400), ids(store(1001 to 57L)))
        assertTrue(DdCondition.isValid(model.variables[1003]!!.validity!!, store(1001 to 39L)))
        assertFalse(DdCondition.isValid(model.variables[1003]!!.validity!!, store(1001 to 57L)))
        val indexed = DdTextLoader.loadMenu(FileDdPackage(dir), "en", 101, mapOf(1010 to 1L))!!
        assertEquals(1012, (indexed.items[2] as MenuEntry.Leaf).ref.id)
        // A DEFAULT listed before the matching CASE is taken only when no CASE matches.
        val leaves = DdItemResolver.resolve(setup.itemChunks!!, store(1001 to 39L))
        val case39 = listOf(ExprToken(22, intValue = 39))
        // leaves starts 1001, 1003, so the DEFAULT branch holds 1001 and the 39 case holds 1003.
        val select = ItemChunk.Conditional(CondKind.SELECT, listOf(ExprToken(24, varId = 1001)), listOf(
            ItemBranch(isDefault = true, chunks = listOf(ItemChunk.Direct(leaves.subList(0, 1)))),
            ItemBranch(whenExpr = case39, chunks = listOf(ItemChunk.Direct(leaves.subList(1, 2))))))
        assertEquals(listOf(1003), DdItemResolver.resolve(listOf(select), store(1001 to 39L)).map { (it as MenuEntry.Leaf).ref.id })
        // The same SELECT used as a validity condition counts as valid when 1001 is 39, where the
        // case's value 1 applies rather than the DEFAULT's 0.
        assertTrue(DdCondition.isValid(CondVal(CondKind.SELECT, select.expr,
            listOf(CondBranch(isDefault = true, value = 0), CondBranch(whenExpr = case39, value = 1))), store(1001 to 39L)))
    }

    @Test
    fun enumAndUnitLookup() {
        val session = DdMenuSession(dir, "en", Script(emptyMap()))
        // The decoded value 57 for 1001 drives both the enum text of 1001 and the unit shown for
        // 1002, while the unit of 1003 stays "s".
        session.applyValues(mapOf(1001 to DecodedVariable(1001, "pv_unit", "vT_Enumerated", 1, "isIntConst", 57, 57.0, null)))
        assertEquals(listOf("mA", "%"), model.enumsFor(1001, session.store).map { it.desc })
        assertEquals("%", session.valueText(1001))
        assertEquals("%", session.unitFor(1002))
        assertEquals("s", session.unitFor(1003))
    }

    @Test
    fun encodesRequestsAndReplies() {
        val values = store(1003 to 0L).apply { writeFloat(1003, 3.5); writeIntSilent(1010, 0); writeIntSilent(1005, 3); writeIntSilent(1006, 5) }.values
        assertArrayEquals(b(7, 0x40, 0x60, 0, 0), DdTextLoader.encodeRequest(model, 34, -1, values, emptyMap()))
        assertArrayEquals(b(1), DdTextLoader.encodeRequest(model, 9, 0, values, mapOf(0 to 1)))
        assertNull(DdTextLoader.encodeRequest(model, 9, 0, emptyMap(), emptyMap()))
        // Missing request values or an unknown command number give null, not a partial request.
        assertNull(DdTextLoader.encodeRequest(model, 99, 0, values, emptyMap()))
        val cmd15 = model.commands.first { it.number == 15L }.transactions[0]
        // 1005 = 3 and 1006 = 5 share one byte as nibbles, 0x35, after damping's float. The
        // estimate is those 4 + 1 = 5 bytes.
        assertArrayEquals(f(3.5f) + b(0x35), DdTextLoader.encodeReply(model, cmd15, values))
        assertEquals(5, DdTextLoader.estimateReplyBytes(model, 15, -1))
        val cmd13 = model.commands.first { it.number == 13L }.transactions[0]
        val tag = LinkedHashMap<Int, DecodedVariable>()
        // The tag is encoded lower-case. Decoding the reply layout, copied into the request slot
        // so decodeRequest can read it, uses 6 bytes (8 characters at 6 bits each) and gives the
        // text back upper-case.
        val packed = DdTextLoader.encodeReply(model, cmd13, mapOf(1007 to DecodedVariable(1007, "tag", "vT_PackedAscii", 8, "isString", null, null, "pt-101ab")))
        // eight characters in six bytes
        assertEquals(6, DdTextLoader.decodeRequest(model, cmd13.copy(request = cmd13.reply), packed, tag))
        assertEquals("PT-101AB", tag[1007]!!.stringValue)
    }

    @Test
    fun decodesRepliesShortRepliesAndResponseCodes() {
        val s = DdVariableStore()
        assertTrue(DdTextLoader.applyReply(model, 15, -1, f(2f) + b(0x35), s))
        assertEquals(listOf(2.0, 3.0, 5.0), listOf(s[1003]!!.floatValue, s[1005]!!.floatValue, s[1006]!!.floatValue))
        // FF FE read as a signed 16-bit value is -2.
        assertTrue(DdTextLoader.applyReply(model, 9, 0, b(1, 0xFF, 0xFE), s))
        assertEquals(-2L, s[1012]!!.intValue)
        val short = DdVariableStore()
        // Command 1 wants 1 + 4 bytes. With only 2, the enum byte is stored, the float is dropped
        // and applyReply returns false.
        assertFalse(DdTextLoader.applyReply(model, 1, 0, b(57, 0x41), short))
        assertEquals(57L, short[1001]!!.intValue)
        assertNull(short[1002])
        val runtime = DdTransactionRuntime(model, short, Script(mapOf(1 to b(39) + f(1f)), rc = 16))
        // Response code 16 makes send return -6. The code lands in variable 150 and the reply data
        // is not applied, since 1001 keeps 57 rather than the scripted 39.
        assertEquals(-6, runtime.send(1, -1, ByteArray(3), ByteArray(3), ByteArray(25), IntArray(1)))
        assertEquals(listOf(16L, 57L), listOf(short[150]!!.intValue, short[1001]!!.intValue))
        val text = DdMethodHost(model).responseCodeString(1, 16, 100)!!
        assertEquals("rc_busy (cmd=1, status=16)", String(text))
    }
}
