/*
 * Runs DD methods through DdMethodSession on a NativeMethodVm, with a transport that echoes
 * requests and a UI handler that answers from a lambda; both record what they were asked. The
 * generic package is unpacked from an xdd file, and the own package is read from the test resource
 * folder holding dd/method/dd.xml. Each run opens its VM in use, so the VM is closed once execute
 * returns. The checks cover the status, the command 40 payloads, the UI requests in order and the
 * values left in session.store.
 */
package com.quamevan.dd.method

import com.quamevan.dd.DdMethodSession
import com.quamevan.dd.DdTextLoader
import com.quamevan.dd.DdTransport
import com.quamevan.dd.DdTransportResult
import com.quamevan.dd.FileDdPackage
import com.quamevan.dd.XddReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer

/** DD methods run by DdMethodSession on the native VM (the ddvm stand-in). */
class NativeMethodVmTest {
    /** Answers each command with its request as reply data and records the requests. */
    private class Echo : DdTransport {
        /**
         * Bytes are kept as lists, so recorded requests compare by content in assertEquals, where
         * arrays would compare by identity.
         */
        val sent = ArrayList<Pair<Int, List<Byte>>>()
        override fun transact(command: Int, request: ByteArray): DdTransportResult {
            sent += command to request.toList()
            // The reply data equals the request, so a command 40 carrying 12.5 reads back 12.5.
            return DdTransportResult(request)
        }
    }

    /** Answers each UI request with [answer] and records the requests. */
    private class Ui(private val answer: (MethodUiRequest) -> MethodUiResult) : DdMethodUiHandler {
        /**
         * Requests are kept in arrival order; acks and single() below rely on that order.
         */
        val requests = ArrayList<MethodUiRequest>()
        override fun handle(request: MethodUiRequest): MethodUiResult {
            requests += request
            return answer(request)
        }
    }

    /**
     * The generic universal-device package, shared by the loop-test and abort tests.
     */
    private val generic = XddReader.unpack(File("target/assets/xdd/000026/0080/0702.xdd").readBytes(), "000026.0080.0702")
    /**
     * The folder holding the dd.xml resource; the !! fails the class setup if the resource is
     * missing.
     */
    private val own = FileDdPackage(File(javaClass.getResource("/dd/method/dd.xml")!!.toURI()).parentFile)

    /**
     * Loads the package's model in English and binds the transport and UI to a new session.
     */
    private fun session(pkg: com.quamevan.dd.DdPackage, transport: DdTransport?, ui: DdMethodUiHandler) =
        DdMethodSession(DdTextLoader.loadModel(pkg, "en"), transport = transport, uiHandler = ui, pkg = pkg)

    /**
     * Four big-endian bytes, as ByteBuffer writes them, so float(0f) is four zero bytes.
     */
    private fun float(value: Float) = ByteBuffer.allocate(4).putFloat(value).array().toList()

    /**
     * Texts of the Acknowledge requests only, in the order the method raised them.
     */
    private fun acks(ui: Ui) = ui.requests.filterIsInstance<MethodUiRequest.Acknowledge>().map { String(it.text) }

    @Test
    fun loopTestSendsTheChosenCurrentAndAcknowledgesWithItsValue() {
        val transport = Echo()
        // Any Input request gets "12.5"; every other request gets Ok.
        val ui = Ui { if (it is MethodUiRequest.Input) MethodUiResult.Input("12.5".toByteArray()) else MethodUiResult.Ok }
        val session = session(generic, transport, ui)
        val result = NativeMethodVm().use { session.execute(it, 1200) }
        assertEquals(InterpreterStatus.OK, result.status)
        // Exactly two command 40 requests: first the entered 12.5, then 0.
        assertEquals(listOf(40 to float(12.5f), 40 to float(0f)), transport.sent.filter { it.first == 40 })
        assertEquals(349L, (ui.requests.first() as MethodUiRequest.Input).itemId)
        assertEquals(listOf("Loop current fixed at 12.500 mA. Check the reference meter.",
            "Loop current returned to normal (0.000 mA)."), acks(ui))
        // Item 349 is left at 0.0, the value of the second command 40.
        assertEquals(0.0, session.store.get(349)?.floatValue)
    }

    @Test
    fun abortFromTheUiOrTheSessionEndsTheMethod() {
        val transport = Echo()
        val cancel = session(generic, transport, Ui { MethodUiResult.Aborted })
        // An Aborted answer to the first UI request ends method 1200 before any command 40 is
        // sent.
        assertEquals(InterpreterStatus.ABORTED, NativeMethodVm().use { cancel.execute(it, 1200) }.status)
        assertTrue(transport.sent.none { it.first == 40 })

        // lateinit lets the UI lambda reach the session that is created after it.
        lateinit var running: DdMethodSession
        val ui = Ui {
            // Aborting from inside the first acknowledge lets the method send one command 40 and
            // raise one acknowledge, then stop.
            if (it is MethodUiRequest.Acknowledge) running.requestAbort()
            if (it is MethodUiRequest.Input) MethodUiResult.Input("4".toByteArray()) else MethodUiResult.Ok
        }
        running = session(generic, transport, ui)
        assertEquals(InterpreterStatus.ABORTED, NativeMethodVm().use { running.execute(it, 1200) }.status)
        assertEquals(1, acks(ui).size)
        // The transport is shared with the first run, which sent no command 40, so this count
        // covers the second run only.
        assertEquals(1, transport.sent.count { it.first == 40 })
    }

    @Test
    fun methodWithoutSourceIsInvalid() {
        // No transport is given, because method 402 of the own package has no source and ends as
        // INVALID.
        val session = session(own, null, Ui { MethodUiResult.Ok })
        assertEquals(InterpreterStatus.INVALID, NativeMethodVm().use { session.execute(it, 402) }.status)
    }

    @Test
    fun menuDisplayOpensTheMethodMenuAndStoresTheSelection() {
        // Every request is answered by choosing entry 1, and the test asserts that item 1001
        // receives that value.
        val ui = Ui { MethodUiResult.Selected(1) }
        val session = session(own, null, ui)
        assertEquals(InterpreterStatus.OK, NativeMethodVm().use { session.execute(it, 401) }.status)
        // single() also checks that the method raised one UI request and no other.
        val menu = ui.requests.single() as MethodUiRequest.Menu
        assertEquals(101L, menu.menuId)
        assertEquals(2, menu.buttonCount)
        assertEquals("Pick a page", menu.methodLabel)
        assertEquals(listOf("Damping"), menu.methodMenu!!.items().map { it.label })
        assertEquals(1L, session.store.get(1001)?.intValue)
    }
}
