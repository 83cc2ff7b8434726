/*
 * Serves one canned chat completion from the JDK's HttpServer and runs NluInterpreter on it
 * through a DeepSeekClient with no retries. The pack holds three variables, keyed by kind and id,
 * so the tests can check how the cards in the reply are accepted or rejected against it. They
 * cover unknown and read-only ids, enum text, numbers sent as strings, and null arrays.
 */
package com.quamevan.ddnlu

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NluInterpreterTest {

    /**
     * Variable 10 is writable with unit "s", 11 is a writable enum of 7 and 12, and 12 is
     * read-only because writable is left unset.
     */
    private val pack = PromptPack(
        "dev", "zh", "根", "M 1 根", "h",
        listOf(
            PackEntry(ObjectKind.VARIABLE, 10, "阻尼", "根", writable = true, unit = "s"),
            PackEntry(ObjectKind.VARIABLE, 11, "单位", "根", writable = true, enums = listOf(EnumItem(7, "bar"), EnumItem(12, "kPa"))),
            PackEntry(ObjectKind.VARIABLE, 12, "主变量", "根"),
        ).associateBy { it.kind to it.id },
        emptyMap(), 3
    )

    /** Serves one chat completion whose content is [answer], and interprets a question with it. */
    private fun interpret(answer: String): NluResult {
        // Port 0 picks a free port; the client reads it back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Replies to any request with choices[0].message.content set to answer and finish_reason
        // "stop".
        server.createContext("/chat/completions") { ex ->
            val body = JsonObject().apply {
                add("choices", com.google.gson.JsonArray().apply {
                    add(JsonObject().apply {
                        add("message", JsonObject().apply { addProperty("content", answer) })
                        addProperty("finish_reason", "stop")
                    })
                })
            }.toString().toByteArray()
            // The exact body length is sent, so the client receives a fixed-length body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // maxRetries = 0 keeps the client to the single served answer.
            val client = DeepSeekClient(NluSettings("k", "http://127.0.0.1:${server.address.port}", maxRetries = 0))
            return NluInterpreter(client).interpret(pack, "q")
        } finally {
            // Stops the server even if interpret throws, so each call frees its port.
            server.stop(0)
        }
    }

    @Test
    fun cardsAreValidatedAgainstThePack() {
        val r = interpret("""{"intent":"write","cards":[
            {"kind":"read","variableId":99},
            {"kind":"write","variableId":12,"value":{"number":5}},
            {"kind":"write","variableId":11,"value":{"text":"KPA"}},
            {"kind":"write","variableId":11,"value":{"text":"psi"}},
            {"kind":"write","variableId":10,"value":{"number":"2.5"}}]}""")
        // Rejections keep the reply's order: an id not in the pack, a write to read-only 12, and
        // enum text "psi" matching no item.
        assertEquals(listOf(99 to "菜单中没有这个变量 ID", 12 to "变量是只读(主变量)", 11 to "文本“psi”匹配不到枚举（单位）"),
            r.rejected.map { it.id to it.reason })
        // "KPA" is accepted as the enum item "kPa", with number and enum value 12, so text
        // matching ignores case. The string "2.5" becomes 2.5 with the unit "s" and no enum value.
        assertEquals(listOf(
            NluCard.Write("单位", "根", 11, "kPa", 12.0, "", "", 12),
            NluCard.Write("阻尼", "根", 10, "2.5", 2.5, "s", "", null),
        ), r.cards)
        assertEquals("write", r.intent)
    }

    @Test
    fun nullCardsAndOptionsReadAsNone() {
        // A null cards array and null clarify options read as empty rather than failing.
        val r = interpret("""{"intent":"clarify","cards":null,"clarify":{"question":"哪个单位?","options":null}}""")
        assertTrue(r.cards.isEmpty())
        assertEquals("哪个单位?", r.clarify!!.question)
    }
}
