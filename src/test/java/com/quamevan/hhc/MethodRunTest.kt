package com.quamevan.hhc

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quamevan.dd.main
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Methods of the generic DD run from the device menu against the virtual slave over TCP. Runs in a
 * JVM of its own, as each test class does (pom: reuseForks), since libddvm loads into one classloader per JVM.
 */
@RunWith(RobolectricTestRunner::class)
class MethodRunTest {
    private val console = PipedOutputStream()
    private val slaveOut = ByteArrayOutputStream()
    private val stdout = System.out
    private lateinit var menu: DdMenuActivity

    /** Slave from its command line on 127.0.0.1, the TCP adapter on it, the generic device menu. */
    @Before
    fun openDeviceMenu() {
        val port = ServerSocket(0).use { it.localPort }
        System.setIn(PipedInputStream(console))
        thread(isDaemon = true) { main(arrayOf("--slave", "--dd", "target/xdd-work/0702", "--tcp", "127.0.0.1:$port", "-q")) }
        until("slave listening") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        System.setOut(PrintStream(slaveOut, true))
        TcpHartAdapter.connectAsync("127.0.0.1", port, null)
        until("TCP adapter connected") { TcpHartAdapter.getDefault().isConnected }
        val intent = Intent(RuntimeEnvironment.getApplication(), DdMenuActivity::class.java)
            .putExtra("title", "Virtual device").putExtra("connectType", Device.DeviceType.VIRTUAL_XMTR)
            .putExtra("ddName", "COMMON").putExtra("pollAddr", 0).putExtra("mfg", 0x26).putExtra("devType", 0x80)
            .putExtra("devRev", 7).putExtra("universalRev", 7).putExtra("uid", byteArrayOf(0x66, 0x77, 0x88.toByte()))
        menu = Robolectric.buildActivity(DdMenuActivity::class.java, intent).setup().get()
        until("root menu") { rows().contains("Loop test") }
    }

    @After
    fun restore() {
        System.setOut(stdout)
        TcpHartAdapter.getDefault().disconnect()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The slave's REPL: one command, its printed answer. */
    private fun slave(command: String): String {
        slaveOut.reset()
        console.write("$command\n".toByteArray())
        console.flush()
        until("slave answer to $command") { slaveOut.toString().contains("slave> ") }
        return slaveOut.toString()
    }

    private fun list() = menu.findViewById<ListView>(R.id.listView)!!
    private fun rows() = (0 until list().adapter.count).map { (list().adapter.getItem(it) as DdMenuItem).label }
    private fun tap(label: String) = list().performItemClick(null, rows().indexOf(label), 0)

    private fun texts(view: View): String = when (view) {
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }
        is TextView -> view.text.toString()
        else -> ""
    }

    /** Waits for the showing dialog whose texts hold [text]. */
    private fun dialog(text: String): AlertDialog {
        var shown: Dialog? = null
        until("dialog \"$text\"") {
            shown = ShadowDialog.getLatestDialog()
            shown?.isShowing == true && texts(shown!!.window!!.decorView).contains(text)
        }
        return shown as AlertDialog
    }

    private fun AlertDialog.press(which: Int) {
        shadowOf(Looper.getMainLooper()).idle() // its OnShowListener binds some buttons
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    /** Taps the method's row, as a user does again while the page is busy reading, and confirms. */
    private fun runMethod(label: String) {
        val ask = "Run method \"$label\"?"
        until("confirm dialog") {
            val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && texts(it.window!!.decorView).contains(ask) }
            if (shown == null) tap(label)
            shown != null
        }
        dialog(ask).press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun loopTestRunsFromItsRowAndReachesTheSlave() {
        runMethod("Loop test")
        val input = dialog("Enter the loop current to fix (mA)")
        input.findViewById<EditText>(R.id.edit_input)!!.setText("12.5")
        input.press(DialogInterface.BUTTON_POSITIVE)
        dialog("Loop current fixed at 12.500 mA. Check the reference meter.").press(DialogInterface.BUTTON_POSITIVE)
        dialog("Loop current returned to normal (0.000 mA).").press(DialogInterface.BUTTON_POSITIVE)
        until("success toast") { toast() == "Method \"Loop test\" completed" }
        val log = slave("log 200")
        assertTrue(log, log.contains(Regex("cmd=40\\S* .*req=41 48 00 00")))
        assertTrue(log, log.contains(Regex("cmd=40\\S* .*req=00 00 00 00")))
        assertEquals("0.000", HhcNative.getVarValue(349))
    }

    @Test
    fun abortInADialogEndsTheMethodAsAborted() {
        runMethod("Loop test")
        dialog("Enter the loop current to fix (mA)").press(DialogInterface.BUTTON_NEGATIVE)
        // Ended: the row starts the method again (a running one is refused with a toast).
        until("method ended") {
            tap("Loop test")
            ShadowDialog.getLatestDialog().let { it.isShowing && texts(it.window!!.decorView).contains("Run method") }
        }
        assertFalse(slave("log 200").contains("cmd=40"))
        assertFalse(toast().orEmpty().contains("completed"))
    }

    @Test
    fun methodMenuEditsAVariableThenReturnsToTheDeviceMenu() {
        runMethod("Configure loop")
        var page: MethodMenuFragment? = null
        until("method menu") {
            page = menu.supportFragmentManager.findFragmentByTag("method_menu") as MethodMenuFragment?
            page?.view?.let { texts(it).contains("Message") } == true
        }
        val pageList = page!!.requireView().findViewById<ListView>(R.id.list_method_menu)!!
        val message = (0 until pageList.adapter.count).first { (pageList.adapter.getItem(it) as DdMenuItem).label == "Message" }
        pageList.performItemClick(null, message, 0)
        val edit = dialog("Message")
        edit.findViewById<EditText>(R.id.edit_input)!!.setText("METHOD MENU EDIT")
        edit.press(DialogInterface.BUTTON_POSITIVE)
        until("edited value on the page") { texts(page!!.requireView()).contains("METHOD MENU EDIT") }
        // The device menu underneath keeps its own page while HhcNative holds the method menu's session,
        // through a few rounds of its 300 ms busy poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(rows().contains("Loop test"))

        val buttons = page!!.requireView().findViewById<ViewGroup>(R.id.toolbar_method_menu)!!
        fun find(group: ViewGroup, text: String): Button? = (0 until group.childCount).map { group.getChildAt(it) }
            .firstNotNullOfOrNull { if (it is Button && it.text == text) it else (it as? ViewGroup)?.let { g -> find(g, text) } }
        find(buttons, "Done")!!.performClick()
        val select = dialog("Loop current mode")
        (0 until 2).map { select.findViewById<RadioButton>(it)!! }.first { it.text == "Enabled" }.performClick()
        select.press(DialogInterface.BUTTON_POSITIVE)
        dialog("Loop current mode is now Enabled.").press(DialogInterface.BUTTON_POSITIVE)
        until("success toast") { toast() == "Method \"Configure loop\" completed" }
        assertTrue(menu.supportFragmentManager.findFragmentByTag("method_menu") == null)
        assertTrue(rows().contains("Loop test"))
        // The method writes its values back when it ends: the edit and the selection reach the slave.
        until("values written") { slave("get 324").contains("METHOD MENU EDIT") && slave("get 328").contains("intValue=1") }
        assertEquals("Enabled", HhcNative.getVarValue(328))
    }
}
