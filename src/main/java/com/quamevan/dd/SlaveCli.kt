/*
 * Runs a command-line virtual HART slave. run parses the flags, loads the DD model from a
 * directory, builds a SlaveIdentity and a SlaveDeviceConfig, and creates the one HartSlave that
 * every later step uses. Raw request bytes reach that slave along two paths: the TCP connection
 * threads started by startTcp, and the REPL tx command. Both call slave.feed while holding lock.
 * Replies are written back to the socket or printed. The transaction and ignored-frame callbacks
 * print a line unless showFrames is false. run must assign slave before startTcp or repl runs,
 * since slave is lateinit.
 */
package com.quamevan.dd

import com.quamevan.dd.hart.HartFrameCodec
import com.quamevan.dd.hart.slave.DdTextLoaderCodec
import com.quamevan.dd.hart.slave.HartSlave
import com.quamevan.dd.hart.slave.IgnoredFrame
import com.quamevan.dd.hart.slave.SlaveDeviceConfig
import com.quamevan.dd.hart.slave.SlaveIdentity
import com.quamevan.dd.hart.slave.SlaveIgnoredFrameListener
import com.quamevan.dd.hart.slave.SlaveListener
import com.quamevan.dd.hart.slave.SlaveTransactionRecord
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.nio.charset.Charset
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * HART 虚拟从站命令行调试工具：装载一个 DD 的变量模型作为从站，
 * 通过 TCP 端口收 HART 原始字节、原样回送应答，
 * 并在控制台打印事务日志。
 *
 * 用法：
 *   --slave --dd <DD目录> [--tcp [host:]port] [--uid <hex6>] [--addr <长地址hex10>]
 *           [--poll N] [--preamble N] [--urev N] [--delay ms] [--quiet|-q]
 *
 * 运行中 REPL：
 *   list [n] | get <id> | set <id> <值> | tx <hex> | log [n] | quiet | quit
 */
object SlaveCli {
    /**
     * Assigned once in run before startTcp or repl is called; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var slave: HartSlave
    /**
     * Shared by the TCP connection threads and the REPL, which all call slave.feed or change its values.
     */
    private val lock = Any()
    /**
     * Starts true, is cleared by --quiet or -q, and is flipped by the REPL quiet command; it gates
     * only the two listener print functions.
     */
    private var showFrames = true
    /**
     * One charset serves both the replaced stdout/stderr streams and the REPL stdin reader, so
     * text that is typed and text that is printed use the same code page.
     */
    private var consoleCharset: Charset = Charsets.UTF_8

    /** 入口：[args] 为 --slave 之后的参数。 */
    fun run(args: List<String>) {
        // The streams are re-encoded before the arguments are parsed, so even usage errors are
        // printed in the detected console charset.
        consoleCharset = detectConsoleCharset()
        System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, consoleCharset))
        System.setErr(PrintStream(FileOutputStream(FileDescriptor.err), true, consoleCharset))
        // port stays -1 unless --tcp is given, and any value not above zero means no TCP listener
        // is started later.
        var port = -1
        var host = "0.0.0.0"
        var uid = "667788"
        var pollAddress = 0
        var urev = 0
        var delay = 200
        var addrHex: String? = null
        var preamble = 5
        var ddDir: File? = null
        var index = 0
        // Each flag that takes a value consumes it with ++index, and the shared index += 1 then
        // steps past it. A missing or non-numeric value ends the process through usage.
        while (index < args.size) {
            when (val arg = args[index]) {
                "--dd" -> { ddDir = File(args.getOrNull(++index) ?: usage("--dd 缺少目录")) }
                "--tcp" -> {
                    val value = args.getOrNull(++index) ?: usage("--tcp 缺少端口")
                    val parts = value.split(':')
                    if (parts.size == 2) {
                        host = parts[0]
                        port = parts[1].toIntOrNull() ?: usage("端口不对：$value")
                    } else {
                        port = value.toIntOrNull() ?: usage("端口不对：$value")
                    }
                }
                "--uid" -> { uid = args.getOrNull(++index) ?: usage("--uid 缺少值") }
                "--addr" -> { addrHex = args.getOrNull(++index) ?: usage("--addr 缺少地址") }
                "--poll" -> { pollAddress = args.getOrNull(++index)?.toIntOrNull() ?: usage("--poll 缺少数字") }
                "--urev" -> { urev = args.getOrNull(++index)?.toIntOrNull() ?: usage("--urev 缺少数字") }
                "--preamble" -> { preamble = args.getOrNull(++index)?.toIntOrNull() ?: usage("--preamble 缺少数字") }
                "--delay" -> { delay = args.getOrNull(++index)?.toIntOrNull() ?: usage("--delay 缺少毫秒数") }
                "--quiet", "-q" -> showFrames = false
                else -> usage("未知参数：$arg")
            }
            index += 1
        }
        val dir = ddDir ?: usage("必须指定 --dd <DD目录>")
        // Only the presence of dd.xml is checked here; the actual loading happens below.
        if (!File(dir, "dd.xml").isFile) usage("$dir 下没有 dd.xml")

        val t0 = System.currentTimeMillis()
        // Each boot line carries the milliseconds elapsed since t0, so slow loading steps are
        // visible in the output.
        fun bootLog(message: String) = println("[启动 +${System.currentTimeMillis() - t0} ms] $message")
        bootLog("装载 DD：${dir.absolutePath}")
        // The lambda passes the loader's progress messages to bootLog.
        val model = DdTextLoader.loadModel(FileDdPackage(dir), "en") { bootLog(it) }
        bootLog("模型就绪：命令 ${model.commands.size} 条，变量 ${model.variables.size} 个")
        // 身份：以 DD 声明的厂商/类型/版本为基础，UID 与通用修订号取命令行参数
        val modelIdentity = SlaveIdentity.fromModel(model.deviceIdentity, dir.absolutePath)
        // The UID must decode to exactly three bytes; the default 667788 gives 0x66 0x77 0x88.
        // Non-hex text, an odd length or any other byte count exits.
        val uidBytes = hexToBytesOrNull(uid)
        if (uidBytes == null || uidBytes.size != 3) usage("--uid 必须是 6 位十六进制")
        // When the model yields an identity, its manufacturer, type and both revisions are kept,
        // and only the UID and the universal revision come from the command line; otherwise
        // identity is null.
        val identity = modelIdentity?.let {
            SlaveIdentity(it.manufacturerId, it.deviceType, it.deviceRevision, it.ddRevision, uidBytes, urev)
        }
        // 没有身份时可由用户直接指定 10 位长地址
        val longAddress = addrHex?.let {
            val bytes = hexToBytesOrNull(it)
            if (bytes == null || bytes.size != 5) usage("--addr 必须是 10 位十六进制")
            bytes
        }
        // At least one of identity or an explicit long address is required; when both exist, both
        // go into the config.
        if (identity == null && longAddress == null) {
            usage("DD 里没有身份块、路径也解析不出设备身份，请用 --addr 指定 10 位十六进制长地址")
        }

        val loadedAt = System.currentTimeMillis()
        val config = SlaveDeviceConfig(
            longAddress = longAddress,
            pollingAddress = pollAddress,
            preambles = preamble,
            identity = identity,
            responseDelayMs = delay,
        )
        slave = HartSlave(
            model = model,
            config = config,
            codec = DdTextLoaderCodec,
            listener = SlaveListener { logTransaction(it) },
            ignoredListener = SlaveIgnoredFrameListener { logIgnored(it) },
        )
        // The long address is read back from slave.config after construction, so it shows the
        // address the slave actually holds.
        bootLog("从站初始化完成（${System.currentTimeMillis() - loadedAt} ms）：HART ${slave.universalRevision}，" +
            "长地址 ${HartFrameCodec.toHex(slave.config.longAddress)}")

        println("虚拟从站已装载：${dir.absolutePath}")
        println("  命令 ${model.commands.size} 条，变量 ${model.variables.size} 个")
        if (identity != null) {
            println("  身份：厂商 0x%04X / 类型 0x%04X / 设备版本 %d / DD 版本 %d / UID %s".format(
                identity.manufacturerId, identity.deviceType, identity.deviceRevision, identity.ddRevision, uid))
        } else {
            println("  身份：未从路径解析（命令 0 仍按 DD 声明应答）")
        }
        println("  长地址 ${HartFrameCodec.toHex(slave.config.longAddress)}，轮询地址 $pollAddress，前导 $preamble")

        // Port 0 or the default -1 skips the listener, which leaves the REPL tx command as the
        // only input.
        if (port > 0) {
            bootLog("开始监听 TCP $host:$port")
            val tServer = System.currentTimeMillis()
            startTcp(host, port)
            bootLog("TCP 监听完成（${System.currentTimeMillis() - tServer} ms），等待主站连接")
        } else {
            println("  未指定 --tcp，只接受 REPL 的 tx 注入")
        }
        bootLog("从站就绪，总耗时 ${System.currentTimeMillis() - t0} ms")
        // repl blocks the main thread. The accept and connection threads are daemons, so returning
        // from repl lets the JVM exit.
        repl()
    }

    /**
     * Binds the socket on the calling thread, so a bind failure exits with status 2 before the
     * REPL starts. Clients are then accepted on a daemon thread, with one more daemon thread per
     * connection.
     */
    private fun startTcp(host: String, port: Int) {
        val server = try {
            ServerSocket(port, 8, InetAddress.getByName(host))
        } catch (e: Exception) {
            System.err.println("TCP 监听失败：$host:$port（${e.message}）")
            System.err.println("常见原因：端口已被占用（另一个虚拟从站/CLI 还在运行）。")
            exitProcess(2)
        }
        val ips = localIpv4()
        println("  TCP 监听 $host:$port${if (ips.isEmpty()) "" else "（本机 ${ips.joinToString(", ")}）"}；收到 HART 原始字节，原样回送应答")
        thread(isDaemon = true, name = "slave-tcp-accept") {
            while (!server.isClosed) {
                // A failed accept ends the accept loop for good, while connections that are
                // already open keep running.
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "slave-tcp-${socket.port}") {
                    socket.use {
                        val input = it.getInputStream()
                        val output = it.getOutputStream()
                        // Each read passes whatever arrived, up to 2048 bytes, straight to feed;
                        // this loop does not look for frame boundaries.
                        val buffer = ByteArray(2048)
                        while (true) {
                            // A read exception is treated like end of stream, and use then closes
                            // the socket.
                            val n = try { input.read(buffer) } catch (_: Exception) { -1 }
                            if (n < 0) break
                            if (n == 0) continue
                            val replies: List<ByteArray>
                            val delay: Int
                            // feed and the delay lookup run together under lock. copyOf(n) hands
                            // the slave exactly the bytes read, in an array that later reads do
                            // not overwrite.
                            synchronized(lock) {
                                replies = slave.feed(buffer.copyOf(n), System.currentTimeMillis())
                                delay = slave.config.responseDelayMs
                            }
                            // The sleep happens outside the lock, so other connections and the
                            // REPL are not held up. With the default 200, replies leave about 200
                            // ms after feed returns, and nothing sleeps when there is no reply.
                            if (replies.isNotEmpty() && delay > 0) {
                                // The interrupt flag is restored, and the replies are still
                                // written.
                                try { Thread.sleep(delay.toLong()) } catch (_: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                }
                            }
                            // Each reply is written and flushed separately, in the order that feed
                            // returned them.
                            replies.forEach { reply ->
                                output.write(reply)
                                output.flush()
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- 终端编码探测 ----

    private fun detectConsoleCharset(): Charset {
        // A non-blank environment setting wins; if its charset name is unknown, UTF-8 is used
        // instead of failing.
        System.getenv("HHC_CONSOLE_ENCODING")?.takeIf { it.isNotBlank() }?.let {
            return runCatching { Charset.forName(it) }.getOrDefault(Charsets.UTF_8)
        }
        // Every non-Windows system gets UTF-8.
        val windows = (System.getProperty("os.name") ?: "").lowercase().contains("win")
        if (!windows) return Charsets.UTF_8
        val cp = try {
            // On Windows the active code page is read from the chcp output by taking the first run
            // of 3 to 5 digits; output ending in 936 gives cp 936.
            val process = ProcessBuilder("cmd", "/c", "chcp")
                .redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor()
            Regex("(\\d{3,5})").find(out)?.groupValues?.get(1)?.toIntOrNull()
        } catch (_: Exception) {
            null
        }
        // Listed code pages map to named charsets. Any other number is tried as cpNNN (1252
        // becomes cp1252), with GBK as the fallback. If chcp could not be run or parsed, the
        // sun.jnu.encoding property is tried, again falling back to GBK.
        return when (cp) {
            65001 -> Charsets.UTF_8
            936 -> Charset.forName("GBK")
            950 -> Charset.forName("Big5")
            932 -> Charset.forName("Shift_JIS")
            949 -> Charset.forName("EUC-KR")
            null -> runCatching { Charset.forName(System.getProperty("sun.jnu.encoding") ?: "GBK") }
                .getOrDefault(Charset.forName("GBK"))
            else -> runCatching { Charset.forName("cp$cp") }.getOrDefault(Charset.forName("GBK"))
        }
    }

    /**
     * Collects the distinct IPv4 addresses of interfaces that are up and not loopback, only for
     * the listening message; any exception gives an empty list.
     */
    private fun localIpv4(): List<String> = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .distinct()
    } catch (_: Exception) {
        emptyList()
    }

    // ---- REPL ----

    private fun repl() {
        // stdin is decoded with the same charset as the output, so typed non-ASCII text, such as a
        // string given to set, arrives intact.
        val reader = BufferedReader(InputStreamReader(System.`in`, consoleCharset))
        println("输入 help 查看命令。")
        while (true) {
            print("slave> ")
            System.out.flush()
            // End of input returns null and leaves the loop, just as quit does.
            val line = reader.readLine()?.trim() ?: break
            // Splitting on whitespace runs and dropping empty tokens turns " set  5  1.5 " into
            // [set, 5, 1.5].
            val tokens = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (tokens.isEmpty()) continue
            // An exception from any command is printed and the prompt continues, so one bad
            // command does not stop the slave.
            try {
                when (tokens[0].lowercase()) {
                    "help", "?" -> printHelp()
                    "list" -> {
                        val limit = tokens.getOrNull(1)?.toIntOrNull() ?: 30
                        listVariables(limit)
                    }
                    "get" -> getVariable(tokens)
                    "set" -> setVariable(tokens)
                    "tx" -> {
                        // The remaining tokens are joined without separators, so "tx 82 01 02" and
                        // "tx 820102" feed the same bytes.
                        injectHex(tokens.drop(1).joinToString(""))
                    }
                    "log" -> {
                        val limit = tokens.getOrNull(1)?.toIntOrNull() ?: 15
                        printLog(limit)
                    }
                    "quiet" -> {
                        // This only toggles the listener printing; the history shown by log still
                        // comes from slave.transactions().
                        showFrames = !showFrames
                        println("帧日志 = $showFrames")
                    }
                    "quit", "exit", "q" -> return
                    else -> println("未知命令：${tokens[0]}（help 查看）")
                }
            } catch (e: Exception) {
                println("出错：${e.message}")
            }
        }
    }

    private fun printHelp() {
        println(
            """
            list [n]        列出前 n 个变量（默认 30）
            get <id>        查看变量值
            set <id> <v>    修改变量值（按 DD 类型自动选 int/float/string）
            log [n]         最近 n 条主站事务（默认 15）
            tx <hex>        注入一帧主站请求，例如：tx 82...（会回送应答并打印）
            quiet           开关每次事务的帧日志
            quit            退出
            """.trimIndent(),
        )
    }

    /**
     * Shows at most limit variables, in slave.variables() order, each with a value rendered
     * according to what the store holds.
     */
    private fun listVariables(limit: Int) {
        slave.variables().take(limit).forEach { variable ->
            val value = slave.store.get(variable.id)
            // A string value is quoted. A float value is shown only for vT_FloatgPt or vT_Double;
            // otherwise the integer value is shown, or 0 if it is null. A variable with nothing
            // stored shows "-".
            val shown = when {
                value == null -> "-"
                value.stringValue != null -> "\"${value.stringValue}\""
                value.floatValue != null && (variable.type == "vT_FloatgPt" || variable.type == "vT_Double") ->
                    "${value.floatValue}"
                else -> "${value.intValue ?: 0}"
            }
            println("${variable.id}\t${variable.name}\t${variable.type}/${variable.size}\t$shown")
        }
        // The total count is printed only when the list was cut short.
        if (slave.variables().size > limit) {
            println("... 共 ${slave.variables().size} 个")
        }
    }

    private fun getVariable(tokens: List<String>) {
        // A missing or non-numeric id prints usage, and the id must exist in the model before the
        // store is read.
        val id = tokens.getOrNull(1)?.toIntOrNull() ?: return println("用法：get <id>")
        val model = slave.model.variables[id] ?: return println("变量 $id 不在模型里")
        println("${model.name} (${model.type}/${model.size}) = ${slave.store.get(id)}")
    }

    private fun setVariable(tokens: List<String>) {
        val id = tokens.getOrNull(1)?.toIntOrNull() ?: return println("用法：set <id> <value>")
        // Everything after the id is rejoined with single spaces, so "set 12 Tank   A" stores
        // "Tank A".
        val text = tokens.drop(2).joinToString(" ")
        if (text.isEmpty()) return println("用法：set <id> <value>")
        val model = slave.model.variables[id] ?: return println("变量 $id 不在模型里")
        // The DD type picks the setter. String types take the text as it is, vT_Double and
        // vT_FloatgPt need a parseable double, and every other type needs a long. A parse failure
        // or a false result from the setter reports a format error.
        val ok = synchronized(lock) {
            when (model.type) {
                "vT_PackedAscii", "vT_VisibleString", "vT_EUC", "vT_Ascii", "vT_Password",
                "vT_OctetString" -> slave.setString(id, text)
                "vT_Double", "vT_FloatgPt" -> text.toDoubleOrNull()?.let { slave.setFloat(id, it) } ?: false
                else -> text.toLongOrNull()?.let { slave.setInt(id, it) } ?: false
            }
        }
        println(if (ok) "已设置 $id = $text" else "设置失败：值格式不对")
    }

    private fun injectHex(hex: String) {
        // Empty input, an odd digit count or non-hex text prints usage instead of feeding
        // anything.
        val frame = hexToBytesOrNull(hex) ?: return println("用法：tx <十六进制，可带空格>")
        println("→ ${HartFrameCodec.toHex(frame)}")
        // This uses the same lock as the TCP threads, but no response delay is applied and the
        // replies are printed rather than sent.
        val replies = synchronized(lock) { slave.feed(frame, System.currentTimeMillis()) }
        if (replies.isEmpty()) println("（无应答：地址不匹配或帧不完整）")
        replies.forEach { println("← ${HartFrameCodec.toHex(it)}") }
    }

    private fun printLog(limit: Int) {
        val records = slave.transactions()
        if (records.isEmpty()) {
            println("（还没有事务）")
            return
        }
        // takeLast keeps the final limit records in the order the list holds them.
        records.takeLast(limit).forEach {
            println(
                "#${it.sequence} cmd=${it.command}${if (it.commandName.isNotEmpty()) "(${it.commandName})" else ""}" +
                    " tr=${it.transaction} rc=${it.responseCode} req=${HartFrameCodec.toHex(it.requestData)}" +
                    " ret=${HartFrameCodec.toHex(it.replyData)}" +
                    (if (it.changedVariableIds.isNotEmpty()) " changed=${it.changedVariableIds}" else "") +
                    " ${it.note}",
            )
        }
    }

    /**
     * Callback for frames the slave reports as not addressed to it; it prints nothing while
     * showFrames is false.
     */
    private fun logIgnored(frame: IgnoredFrame) {
        if (!showFrames) return
        println("[${frame.atMs}] 忽略 cmd=${frame.command} addr=${HartFrameCodec.toHex(frame.address)}（非本机）")
    }

    /**
     * Listener for each transaction the slave records; it prints one line unless showFrames is
     * false.
     */
    private fun logTransaction(record: SlaveTransactionRecord) {
        if (!showFrames) return
        println(
            "[${record.atMs}] cmd=${record.command} ${if (record.commandName.isNotEmpty()) "(${record.commandName})" else ""}" +
                " tr=${record.transaction} rc=${record.responseCode} ${record.note}",
        )
    }

    // ---- 杂项 ----

    private fun hexToBytesOrNull(hex: String): ByteArray? {
        // Whitespace is removed first, so "AB CD" and "ABCD" both decode to two bytes.
        val text = hex.filterNot { it.isWhitespace() }
        // Empty or odd-length text yields null, which every caller treats as bad input.
        if (text.isEmpty() || text.length % 2 != 0) return null
        return ByteArray(text.length / 2) { i ->
            val high = Character.digit(text[i * 2], 16)
            val low = Character.digit(text[i * 2 + 1], 16)
            // The ByteArray initializer is inline, so this return leaves the whole function with
            // null at the first non-hex digit, as in "G1".
            if (high < 0 || low < 0) return null
            ((high shl 4) or low).toByte()
        }
    }

    /**
     * Returns Nothing, so callers can place it after ?: to end parsing. It prints the message and
     * a syntax line to stderr, then exits with status 2, the same status as a failed TCP bind.
     */
    private fun usage(message: String): Nothing {
        System.err.println(message)
        System.err.println(
            """用法：--slave --dd <DD目录> [--tcp [host:]port] [--addr 10位十六进制] [--poll 0..63] [--preamble 5] [--urev 5|6|7] [-q]""",
        )
        exitProcess(2)
    }
}

/** Starts the virtual slave; the arguments after `--slave` go to [SlaveCli.run]. */
fun main(args: Array<String>) = SlaveCli.run(args.dropWhile { it != "--slave" }.drop(1))
