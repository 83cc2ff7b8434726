/*
 * Tests how DdMenuSession formats stored values and turns typed text back into stored values and
 * write commands. Each test builds a session on a small DD written to a temporary folder. Its
 * transport records every command number with its request bytes and echoes the request back as the
 * reply.
 */
package com.quamevan.dd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Display formats and the edit path of DdMenuSession that the menu screen's edits rest on. */
class DdMenuSessionEditTest {
    @get:Rule val tmp = TemporaryFolder()

    private val sent = ArrayList<Pair<Int, List<Byte>>>()

    private fun session(): DdMenuSession {
        File(tmp.root, "dd.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?>
<DD><DEVICE_KEY>00F1E0.E0A1.0302</DEVICE_KEY>
  <VARIABLES>
    <VARIABLE id="1010" name="mode" type="vT_Unsigned" format="%o" label="mode"/>
    <VARIABLE id="1011" name="span" type="vT_Integer" size="2" scaling="0.01" format="%.2f" label="span"/>
    <VARIABLE id="1012" name="trim" type="vT_Unsigned" label="trim">
      <POST_EDIT_ACTIONS><METHOD ref="400"/></POST_EDIT_ACTIONS>
    </VARIABLE>
  </VARIABLES>
  <COMMANDS>
    <COMMAND id="5001" name="write_span" number="130" operation="cmdOpWrite">
      <TRANSACTION number="0"><REQUEST><DATA ref="1011"/></REQUEST><REPLY><DATA ref="1011"/></REPLY></TRANSACTION>
    </COMMAND>
    <COMMAND id="5002" name="write_trim" number="131" operation="cmdOpWrite">
      <TRANSACTION number="0"><REQUEST><DATA ref="1012"/></REQUEST><REPLY><DATA ref="1012"/></REPLY></TRANSACTION>
    </COMMAND>
  </COMMANDS>
  <MENUS><MENU id="100" name="root" label="root" root="true"><ITEMS><ITEM ref="1010"/><ITEM ref="1011"/><ITEM ref="1012"/></ITEMS></MENU></MENUS>
  <METHODS><METHOD id="400" name="check" label="check"><BODY>abort();</BODY></METHOD></METHODS>
</DD>""")
        val transport = object : DdTransport {
            override fun transact(command: Int, request: ByteArray): DdTransportResult {
                sent += command to request.toList()
                return DdTransportResult(request)
            }
        }
        return DdMenuSession(tmp.root, "en", transport)
    }

    @Test
    fun octalFormatAndScaledIntegerTypedBackAsShown() {
        val s = session()
        // writeIntSilent stores raw values. The %o format of mode shows 8 as octal 10, and the
        // 0.01 scaling of span shows raw 1234 as 12.34.
        s.store.writeIntSilent(1010, 8)
        s.store.writeIntSilent(1011, 1234)
        assertEquals("10", s.valueText(1010))
        assertEquals("12.34", s.valueText(1011))
        // 12.5 divided by the 0.01 scaling is raw 1250, hex 04E2, which write_span (command 130)
        // sends as two big-endian bytes. 0 is the success result, as opposed to the -9 below.
        assertEquals(0, s.writeText(1011, "12.5"))
        assertEquals(130 to listOf<Byte>(0x04, 0xE2.toByte()), sent.last())
        assertEquals("12.50", s.valueText(1011))
    }

    @Test
    fun failedPostEditRollsTheValueBackAndLeavesNothingToSend() {
        val s = session()
        // With the edit-action runner failing, the post-edit method of trim makes writeText return
        // -9, restore 5 and leave trim not dirty, so write_trim (131) is never sent.
        s.setEditActionRunner { _, _ -> false }
        s.store.writeIntSilent(1012, 5)
        assertEquals(-9, s.writeText(1012, "7"))
        assertEquals("5", s.valueText(1012))
        assertFalse(s.store.isDirty(1012))
        s.setEditActionRunner { _, _ -> true }
        s.store.writeIntSilent(1011, 100)
        assertEquals(0, s.writeText(1011, "2"))
        // Only the span write reached the transport.
        assertEquals(listOf(130), sent.map { it.first })
    }
}
