/*
 * Starts NluCliKt in a child JVM with the test's classpath, because the command line ends with
 * exitProcess, and returns the exit code with the merged output. One test points the CLI at a
 * python chat API stub and reads the cards it writes as JSON lines. The other runs a dry-run suite
 * with one expectation absent from the pack and checks exit codes 1 and 2.
 */
package com.quamevan.ddnlu

import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Runs the command line as the README does, in its own JVM (it ends with exitProcess). */
class NluCliTest {
    private val dd = "src/test/resources/dd/basic"
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Exit code first and combined stdout and stderr second; the output is also used as the assert
     * message.
     */
    private fun cli(vararg args: String): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.quamevan.ddnlu.NluCliKt", *args)
            .redirectErrorStream(true).start()
        // The output is read fully before waitFor, so a child filling the pipe cannot block while
        // the test waits for it.
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        return p.waitFor() to out
    }

    @Test
    fun questionsAreAnsweredThroughTheChatApiIntoJsonl() {
        // The stub gets port 0, so the port comes from its first output line; stderr is discarded
        // so that it cannot fill a pipe.
        val stub = ProcessBuilder("python3", "stubs/chat_api.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // The port is taken from after the last colon of the first line.
            val port = stub.inputStream.bufferedReader().readLine().substringAfterLast(':')
            val out = tmp.newFile("out.jsonl")
            val (code, text) = cli("--dd", dd, "--lang", "en", "--base-url", "http://127.0.0.1:$port", "--api-key", "test",
                "-q", "read the primary value", "-q", "set damping to 2.5", "--out", out.path)
            assertEquals(text, 0, code)
            // One JSON line per question, in question order; only the first card of each line is
            // checked.
            val cards = out.readLines().map { JsonParser.parseString(it).asJsonObject.getAsJsonArray("cards")[0].asJsonObject }
            assertEquals(listOf("read" to 1002, "write" to 1003), cards.map { it["kind"].asString to it["variableId"].asInt })
            // A delta of 0.0 demands exactly 2.5.
            assertEquals(2.5, cards[1].getAsJsonObject("value")["number"].asDouble, 0.0)
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun dryRunExitsOneWhenAnExpectationIsNotInThePack() {
        val suite = tmp.newFile("suite.json")
        suite.writeText("""{"dd": "$dd", "lang": "en", "questions": [
            {"q": "a", "expect": {"kind": "read", "id": 1002}}, {"q": "b", "expect": {"kind": "method", "id": 999}}]}""")
        val (code, text) = cli("--dry-run", "--suite", suite.absolutePath)
        // Exit 1 with "1/2" in the output: one of the two expectations is met.
        assertEquals(text, 1, code)
        assertTrue(text, text.contains("1/2"))
        // A question with neither a DD nor a suite exits with 2.
        assertEquals(2, cli("-q", "x").first)
    }
}
