/*
 * Builds a prompt pack from a device description (an unpacked directory or an .xdd archive), sends
 * Chinese questions through NluInterpreter, and prints the cards that come back. main works in a
 * fixed order: parse flags, optionally tee stdout to a log, resolve the DD, build the pack, then
 * run one of three modes. The modes are an interactive REPL, a dry run that checks expectations
 * against the pack only, or a batch run that scores each answer and totals latency, tokens and
 * estimated cost. Exit code 2 means bad input, 1 means errors or missing expectations, and 0 means
 * success.
 */
package com.quamevan.ddnlu

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * Printed for :help, ? or help inside runRepl; trimIndent keeps the two-space indent of the
 * command lines because the heading line has none.
 */
private val REPL_HELP = """
交互命令：
  :quit / :q / exit   退出
  :help               显示本帮助
  :pack               打印当前设备 Pack
  :raw                切换是否打印模型原始 JSON
直接输入中文问题后回车，就会看到卡片。
""".trimIndent()

fun main(args: Array<String>) {
    // Wraps stdout in an autoflushing UTF-8 stream so Chinese text is encoded as UTF-8 whatever
    // the platform default charset is.
    System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8"))
    val opts = parseArgs(args)
    opts.log?.let { log ->
        log.absoluteFile.parentFile?.mkdirs()
        // 控制台输出同时写入日志文件
        val tee = TeeOutputStream(FileOutputStream(FileDescriptor.out), FileOutputStream(log.absoluteFile))
        // This replaces the stream set just above; the log file is opened without append, so each
        // run overwrites it.
        System.setOut(PrintStream(tee, true, "UTF-8"))
    }
    // Help is checked after the log is set up, so usage text also reaches the log, and before any
    // DD lookup, so --help works without a DD.
    if (opts.help) {
        printUsage()
        exitProcess(0)
    }

    // A suite's dd path wins over --dd, --dir and the positional argument, which are consulted
    // only when there is no suite or the suite has no dd.
    val suite = opts.suite?.let { loadSuite(resolvePath(it.path)) }
    val suiteDd = suite?.dd
    val ddDir = if (suiteDd != null) {
        resolveDd(suiteDd)
    } else {
        val dir = opts.dir
        if (dir == null) {
            System.err.println("缺少 DD（--dd / --dir / --suite，或位置参数）")
            printUsage()
            exitProcess(2)
        }
        resolveDd(dir.path)
    }
    // Same precedence for the language: loadSuite turns a blank lang into null, so only a
    // non-blank suite lang overrides --lang.
    val lang = suite?.lang ?: opts.lang

    // Any exception from pack building ends the run with code 2, before an API key is ever needed.
    val pack = try {
        PromptPackBuilder.build(ddDir, lang)
    } catch (e: Exception) {
        System.err.println("构建 Pack 失败：${e.message}")
        exitProcess(2)
    }

    // Suite questions come first, then --question ones with no expectation; --limit keeps the
    // first n of this combined list, e.g. a 10-question suite plus 2 -q with --limit 11 drops the
    // last -q.
    var questions = ArrayList<SuiteQuestion>()
    suite?.questions?.let { questions.addAll(it) }
    opts.questions.forEach { questions.add(SuiteQuestion(it, null)) }
    if (opts.limit > 0) questions = ArrayList(questions.take(opts.limit))

    printPackSummary(ddDir, pack)
    opts.dumpPack?.let { f ->
        f.parentFile?.mkdirs()
        f.writeText(pack.text)
        println("Pack 已写入：${f.absolutePath}（${pack.text.length} 字符，约 ${pack.tokenEstimate} tokens，hash=${pack.hash.take(12)}…）")
    }
    if (opts.showPack) {
        println()
        println(pack.text)
        println()
    }

    // The REPL is handled before the empty-question check, so it runs with no suite or questions,
    // and it exits without printing the batch summary.
    if (opts.repl) {
        if (opts.dryRun) {
            System.err.println("--repl 需要真实调用 API，不能和 --dry-run 一起用")
            exitProcess(2)
        }
        if (questions.isNotEmpty()) {
            println("注意：--repl 模式忽略 --suite/--question 里的固定问题，改为交互输入。")
        }
        // Settings, and so the API key, are loaded only in modes that call the API, so a dry run
        // works without any key.
        val settings = loadSettings(opts)
        val client = DeepSeekClient(settings)
        val interpreter = NluInterpreter(client)
        println()
        println("模型：${settings.model} @ ${settings.baseUrl}；thinking=disabled；json_mode=true")
        runRepl(pack, interpreter, opts)
        exitProcess(0)
    }

    if (questions.isEmpty()) {
        println("没有要跑的问题。用 --question 或 --suite 提供，或加 --repl 进入交互模式。")
        exitProcess(0)
    }

    // Questions without an expectation, or with unsupported, count as present because checkExpect
    // returns true for them; the exit code is 1 if any expectation is missing from the pack.
    if (opts.dryRun) {
        println()
        println("dry-run：检查问题与清单的对应关系（不调用 API）")
        var missing = 0
        questions.forEachIndexed { idx, item ->
            val ok = checkExpect(pack, item.expect)
            if (!ok) missing++
            println("  [${idx + 1}] ${item.q}")
            val expect = item.expect
            if (expect == null) {
                println("      期望：未设置")
            } else {
                println("      期望：${describeExpect(expect)} → ${if (ok) "✓ 清单内存在" else "✗ 清单内不存在"}")
            }
        }
        println()
        // With 5 questions and 1 missing this prints 4/5; questions without expectations are
        // included in both numbers.
        println("dry-run 完成：${questions.size - missing}/${questions.size} 条期望在清单内")
        exitProcess(if (missing == 0) 0 else 1)
    }

    val settings = loadSettings(opts)
    val client = DeepSeekClient(settings)
    val interpreter = NluInterpreter(client)
    println()
    println("模型：${settings.model} @ ${settings.baseUrl}；thinking=disabled；json_mode=true；temperature=${settings.temperature}")
    println()

    // Accumulators for the summary; latencies collect only answered questions, so failed calls do
    // not pull the average down.
    val latencies = ArrayList<Long>()
    val records = ArrayList<JsonObject>()
    var rejectedCount = 0
    var expectedCount = 0
    var hitCount = 0
    var errors = 0
    var promptTokens = 0
    var cacheMissTokens = 0
    var cacheHitTokens = 0
    var completionTokens = 0

    questions.forEachIndexed { idx, item ->
        println("=".repeat(72))
        println("Q${idx + 1}/${questions.size}  用户：${item.q}")
        println("-".repeat(72))
        // An exception counts as one error and yields a null result, and the loop goes on to the
        // next question.
        val result = try {
            interpreter.interpret(pack, item.q)
        } catch (e: Exception) {
            errors++
            println("[失败] ${e.message}")
            // The stack trace is shown only with --show-raw and only when the exception wraps a
            // cause.
            if (opts.showRaw && e.cause != null) e.printStackTrace()
            null
        }
        if (result != null) {
            printResult(result, opts.showRaw)
            latencies += result.latencyMs
            result.usage?.let { u ->
                promptTokens += u.promptTokens
                completionTokens += u.completionTokens
                cacheHitTokens += u.cacheHitTokens
                cacheMissTokens += u.cacheMissTokens
            }
            rejectedCount += result.rejected.size
            // An answer with intent error also counts as an error; a question adds at most one
            // error, either here or through the exception, never both.
            if (result.intent == "error") errors++
        }
        val expect = item.expect
        // Without an expectation pass is false, but such questions are not counted in
        // expectedCount, so they do not lower the hit rate; their record still says pass=false.
        val pass = result != null && expect != null && score(result, expect)
        if (expect != null) {
            expectedCount++
            if (pass) hitCount++
            println("期望：${describeExpect(expect)} → ${if (pass) "✓ 命中" else "✗ 未命中"}")
        }
        println()
        records += recordJson(item, result, pass)
    }

    // With no answered questions both the average and the maximum are zero.
    val avgLatency = if (latencies.isEmpty()) 0.0 else latencies.average()
    val maxLatency = latencies.maxOrNull() ?: 0L
    // 按每百万 token 的单价估算
    val missCost = cacheMissTokens / 1e6 * 0.15
    val hitCost = cacheHitTokens / 1e6 * 0.003
    val outCost = completionTokens / 1e6 * 0.6

    println("=".repeat(72))
    println("汇总")
    println("  问题：${questions.size}；错误：$errors；拒绝卡片：$rejectedCount")
    if (expectedCount > 0) {
        println("  期望命中：$hitCount/$expectedCount")
    }
    println("  延迟：平均 ${"%.2f".format(avgLatency / 1000.0)}s，最大 ${"%.2f".format(maxLatency / 1000.0)}s")
    println("  tokens：prompt=$promptTokens（cache hit=$cacheHitTokens, miss=$cacheMissTokens），completion=$completionTokens")
    // The dollar sign is escaped so Kotlin does not read it as a string template.
    println("  估算成本（flash off-peak）：\$" + "%.6f".format(hitCost + missCost + outCost))

    // Records are written only after every question has finished, one JSON object per line, and
    // the file is overwritten.
    opts.out?.let { out ->
        out.parentFile?.mkdirs()
        out.bufferedWriter(Charsets.UTF_8).use { w ->
            records.forEach {
                w.write(it.toString())
                w.newLine()
            }
        }
        println("  逐条结果：${out.absolutePath}")
    }
    // Exit code 1 follows from any error even if every expectation hit; missed expectations alone
    // leave the code at 0.
    exitProcess(if (errors > 0) 1 else 0)
}

/**
 * Walks args with one shared index, and next consumes the argument after a value-taking flag,
 * dying with code 2 if the flag is last. A single positional argument is taken as the DD path. It
 * dies if --dd came before it, while a later --dd simply overwrites it.
 */
private fun parseArgs(args: Array<String>): CliOptions {
    val o = CliOptions()
    var i = 0
    fun next(flag: String): String {
        if (i + 1 >= args.size) die("参数 $flag 缺少值")
        // Pre-increment moves i onto the value, so the i++ at the end of the loop steps past it.
        return args[++i]
    }
    while (i < args.size) {
        when (val a = args[i]) {
            "--dir", "--dd" -> o.dir = File(next(a))
            "--suite" -> o.suite = File(next(a))
            "-q", "--question" -> o.questions.add(next(a))
            "--lang" -> o.lang = next(a)
            "--api-key" -> o.apiKey = next(a)
            "--model" -> o.model = next(a)
            "--base-url" -> o.baseUrl = next(a)
            "--config" -> o.config = File(next(a))
            "--temperature" -> o.temperature = next(a).toDoubleOrNull() ?: die("temperature 不是数字")
            "--max-tokens" -> o.maxTokens = next(a).toIntOrNull() ?: die("max-tokens 不是整数")
            "--timeout" -> o.timeout = next(a).toLongOrNull() ?: die("timeout 不是整数")
            "--dry-run" -> o.dryRun = true
            "--repl", "-i" -> o.repl = true
            "--dump-pack" -> o.dumpPack = File(next(a))
            "--show-pack" -> o.showPack = true
            "--show-raw" -> o.showRaw = true
            "--out" -> o.out = File(next(a))
            "--log" -> o.log = File(next(a))
            "--limit" -> o.limit = next(a).toIntOrNull() ?: die("limit 不是整数")
            "--help", "-h" -> o.help = true
            else -> {
                if (a.startsWith("-")) die("未知参数：$a")
                if (o.dir != null) die("多余的参数：$a")
                o.dir = File(a)
            }
        }
        i++
    }
    return o
}

/**
 * The defaults listed here are text only; nothing parses this string.
 */
private fun printUsage() = println("""
用法：
  mvn -q compile exec:java -Dexec.mainClass=com.quamevan.ddnlu.NluCliKt -Dexec.args="--suite tools/ddnlu/questions/000026_0080_0702.json"

常用参数：
  --dir, --dd <DD>        解压目录，或 .xdd 路径
  --suite <json>          问题集（含 dd 路径、语种、问题、期望）
  -q, --question <文本>   单条问题，可重复
  --lang <zh|en>          默认 zh
  --dry-run               只构建 Pack、校验问题期望，不调 API
  --repl, -i              交互模式：输入一个问题，看到一张/一组卡片
  --dump-pack <文件>      导出最终 Pack 文本
  --show-pack             直接打印 Pack
  --show-raw              打印模型原始 JSON
  --out <jsonl>           逐条结果写入 JSONL
  --log <txt>             同时把控制台输出写入 UTF-8 文件（防 Windows 乱码）
  --api-key <key>         默认读 DEEPSEEK_API_KEY 或 tools/ddtranslate/config.json
  --model <name>          默认 deepseek-flash
  --base-url <url>        默认 https://api.deepseek.com
  --temperature <n>       默认 0.1
  --max-tokens <n>        默认 2000
  --timeout <秒>          默认 120
  --limit <n>             只跑前 n 条
""".trimIndent())

/** 解析模型设置：复用 ddtranslate 的配置来源。 */
private fun loadSettings(opts: CliOptions): NluSettings {
    // Key precedence is --api-key, then the two environment variables in the order shown, then
    // api_key from the config JSON. An environment variable set to an empty string stops the
    // search and then fails the blank check with code 2.
    val fileCfg = loadConfigJson(opts.config)
    val apiKey = opts.apiKey
        ?: System.getenv("DEEPSEEK_API_KEY")
        ?: System.getenv("OPENAI_API_KEY")
        ?: fileCfg?.strOr("api_key")
        ?: ""
    if (apiKey.isBlank()) {
        die("没有 API Key。用 --api-key、环境变量 DEEPSEEK_API_KEY，或在 tools/ddtranslate/config.json 里填 api_key。")
    }
    // A blank base_url in the config falls through to the built-in default.
    val baseUrl = opts.baseUrl
        ?: fileCfg?.strOr("base_url")?.takeIf { it.isNotBlank() }
        ?: "https://api.deepseek.com"
    // A config model is kept only if it has the required prefix and is not the one excluded name,
    // otherwise the built-in default applies; --model is taken as given with no such filter.
    val model = opts.model
        ?: fileCfg?.strOr("model")?.takeIf { it.startsWith("deepseek-") && it != "deepseek-chat" }
        ?: "deepseek-flash"
    return NluSettings(apiKey, baseUrl, model, opts.temperature, opts.maxTokens, opts.timeout)
}

/**
 * A relative --config goes through resolvePath, and with no --config the file is looked up under
 * the repo root. A missing file, a read failure, or JSON that is not an object gives null, so
 * settings fall back to flags and environment.
 */
private fun loadConfigJson(explicit: File?): JsonObject? {
    val file = explicit?.let { if (it.isAbsolute) it else resolvePath(it.path) }
        ?: repoRoot()?.resolve("tools/ddtranslate/config.json")
    if (file == null || !file.isFile) return null
    return runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull()
}

// ===== 问题集 =====

private fun loadSuite(file: File): Suite {
    // A missing suite file ends the run with code 2.
    if (!file.isFile) die("问题集不存在：${file.absolutePath}")
    val root = JsonParser.parseString(file.readText()).asJsonObject
    // Each q defaults to empty when absent, expect is parsed only when it is a JSON object, and a
    // missing questions array gives an empty list.
    val questions = root.getAsJsonArray("questions")?.map { el ->
        val o = el.asJsonObject
        SuiteQuestion(
            q = o.strOr("q"),
            expect = o.objOrNull("expect")?.parseExpect()
        )
    } ?: emptyList()
    // Blank dd or lang become null, so main falls back to the command-line values.
    return Suite(root.strOr("dd").takeIf { it.isNotBlank() }, root.strOr("lang").takeIf { it.isNotBlank() }, questions)
}

/**
 * Recursive: anyOf entries that are objects become nested Expects and other entries are dropped,
 * while a non-integer id becomes null through intOrNull.
 */
private fun JsonObject.parseExpect(): Expect = Expect(
    kind = strOr("kind").takeIf { it.isNotBlank() },
    id = intOrNull("id"),
    anyOf = getAsJsonArray("anyOf")?.mapNotNull { if (it.isJsonObject) it.asJsonObject.parseExpect() else null }
        ?: emptyList()
)

// ===== DD 路径解析 =====

private fun resolveDd(raw: String): File {
    // Tries the path as given first, then, only when it is relative, under the repo root, its xdd
    // and xdd-pack subfolders, and the working directory. A directory counts only if it holds
    // dd.xml, while an archive is extracted. Across candidates an unpacked directory beats an
    // archive, even when the archive comes earlier in the list.
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) {
        System.err.println("缺少 DD 路径")
        exitProcess(2)
    }

    val direct = File(trimmed)
    if (direct.isDirectory && File(direct, "dd.xml").isFile) return direct
    if (direct.isFile && XddExtractor.isXdd(direct)) {
        println("解包 .xdd：${direct.path}")
        return XddExtractor.extract(direct)
    }

    val candidates = ArrayList<File>()
    if (!direct.isAbsolute) {
        repoRoot()?.let { root ->
            candidates += File(root, trimmed)
            candidates += File(root, "xdd/$trimmed")
            candidates += File(root, "xdd-pack/$trimmed")
        }
        candidates += File(System.getProperty("user.dir"), trimmed)
    }

    candidates.firstOrNull { it.isDirectory && File(it, "dd.xml").isFile }?.let { return it }
    candidates.firstOrNull { it.isFile && XddExtractor.isXdd(it) }?.let {
        println("解包 .xdd：${it.path}")
        return XddExtractor.extract(it)
    }

    System.err.println("找不到 DD：$trimmed")
    System.err.println("请给 xdd 路径，例如：")
    System.err.println("  --dd target/xdd-work/0702")
    System.err.println("  --dd target/assets/xdd/000026/0080/0702.xdd")
    exitProcess(2)
}

/**
 * Returns the first candidate that exists. When none does, it returns the repo-root one if there
 * is a root, else the plain relative path, so callers may get a File that does not exist.
 */
private fun resolvePath(path: String): File {
    val direct = File(path)
    if (direct.isAbsolute) return direct
    val candidates = ArrayList<File>()
    repoRoot()?.let { candidates += File(it, path) }
    candidates += File(path)
    candidates += File(System.getProperty("user.dir"), path)
    return candidates.firstOrNull { it.exists() } ?: candidates.first()
}

/**
 * The repo root is the nearest ancestor of the working directory that holds pom.xml.
 */
private fun repoRoot(): File? {
    // Returns null when no ancestor up to the filesystem root has pom.xml, which turns off every
    // repo-relative lookup.
    var dir: File? = File(System.getProperty("user.dir")).absoluteFile
    while (dir != null) {
        if (File(dir, "pom.xml").isFile) return dir
        dir = dir.parentFile
    }
    return null
}

private fun printPackSummary(dir: File, pack: PromptPack) {
    // Variable, method and edit counts come from pack.entries filtered by kind, while the menu
    // count comes from the separate menus collection.
    val vars = pack.entries.values.filter { it.kind == ObjectKind.VARIABLE }
    println("DD：${dir.absolutePath}")
    println("device=${pack.deviceKey}  lang=${pack.lang}  root=${pack.rootLabel}")
    println("菜单 ${pack.menus.size}；变量 ${vars.size}（可写 ${vars.count { it.writable }}）；" +
            "方法 ${pack.entries.values.count { it.kind == ObjectKind.METHOD }}；" +
            "编辑项 ${pack.entries.values.count { it.kind == ObjectKind.EDIT }}")
    println("Pack：${pack.text.length} 字符，约 ${pack.tokenEstimate} tokens，hash=${pack.hash.take(16)}…")
}

// ===== 期望匹配 =====

private fun checkExpect(pack: PromptPack, expect: Expect?): Boolean {
    // Used by the dry run to confirm only that the expected target exists in the pack. An
    // expectation with no kind or no id is accepted and an unknown kind fails. Read and write both
    // map to variables, and navigate maps to menus.
    if (expect == null) return true
    if (expect.kind == "unsupported") return true           // 特例：要求零卡片，单独处理
    // anyOf takes precedence over kind and id on the same object, and any one alternative that
    // exists is enough.
    if (expect.anyOf.isNotEmpty()) return expect.anyOf.any { checkExpect(pack, it) }
    val kind = expect.kind ?: return true
    val id = expect.id ?: return true
    val objKind = when (kind.lowercase()) {
        "variable", "read", "write" -> ObjectKind.VARIABLE
        "method" -> ObjectKind.METHOD
        "edit" -> ObjectKind.EDIT
        "menu", "navigate" -> ObjectKind.MENU
        else -> return false
    }
    return pack.entry(objKind, id) != null
}

/**
 * Example: kind write with id 12 gives write:12, and no kind and no id gives ?.
 */
private fun describeExpect(expect: Expect): String {
    if (expect.kind == "unsupported") return "不返回卡片（unsupported）"
    if (expect.anyOf.isNotEmpty()) return "任一：" + expect.anyOf.joinToString(" 或 ") { describeExpect(it) }
    return "${expect.kind ?: "?"}${expect.id?.let { ":$it" } ?: ""}"
}

/**
 * Scores the model's answer. Unsupported passes only with zero cards; otherwise one matching card
 * or clarify option is enough. With no kind any answer passes, and with no id any card of the
 * right kind does.
 */
private fun score(result: NluResult, expect: Expect): Boolean {
    if (expect.kind == "unsupported") return result.cards.isEmpty()
    if (expect.anyOf.isNotEmpty()) return expect.anyOf.any { score(result, it) }
    val kind = expect.kind ?: return true
    val id = expect.id
    val k = kind.lowercase()
    if (result.cards.any { cardMatches(k, id, it) }) return true
    // 澄清里同样认
    return result.clarify?.options?.any {
        // A null id compares nothing, so any option of the right kind counts.
        optionMatches(k, it.kind) && (id == null || it.id == id)
    } == true
}

/**
 * Option kinds are stricter than card kinds: a variable expectation matches write and variable
 * options but not read ones, whereas cardMatches lets variable match read cards.
 */
private fun optionMatches(k: String, optKind: String?): Boolean = when (k) {
    "variable", "write" -> optKind == "write" || optKind == "variable"
    "method" -> optKind == "method"
    "edit" -> optKind == "edit"
    "menu", "navigate" -> optKind == "navigate" || optKind == "menu"
    "read" -> optKind == "read"
    else -> false
}

private fun cardMatches(k: String, id: Int?, card: NluCard): Boolean {
    // The when yields the card's ID when the card type fits k and -1 otherwise; e.g. k=menu with a
    // Navigate card of menuId 7 gives 7, which matches id 7 or a null id.
    val cardKind = when (card) {
        is NluCard.Write -> if (k == "write" || k == "variable") card.variableId else -1
        is NluCard.Read -> if (k == "read" || k == "variable") card.variableId else -1
        is NluCard.Method -> if (k == "method") card.methodId else -1
        is NluCard.Navigate -> if (k == "navigate" || k == "menu") card.menuId else -1
        is NluCard.Edit -> if (k == "edit") card.editId else -1
    }
    // A negative ID is treated as no match, so such a card never passes.
    if (cardKind < 0) return false
    return id == null || cardKind == id
}

// ===== 交互模式 =====

private fun runRepl(pack: PromptPack, interpreter: NluInterpreter, opts: CliOptions) {
    // Reads lines until end of input, a read error or a quit word, and matches commands
    // case-insensitively after trimming. A failed interpret prints its message and continues, so
    // one bad question does not end the session.
    println()
    println("交互模式：输入问题回车；:quit 退出，:help 帮助，:pack 查看清单，:raw 切换原始 JSON。")
    val reader = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
    while (true) {
        print("> ")
        // print does not end a line, so flush makes the prompt appear before readLine blocks.
        System.out.flush()
        val line = try { reader.readLine() } catch (e: Exception) { null } ?: break
        val q = line.trim()
        if (q.isEmpty()) continue
        when (q.lowercase()) {
            "q", ":q", "exit", "quit", ":quit" -> break
            ":help", "?", "help" -> println(REPL_HELP)
            ":pack" -> println(pack.text)
            ":raw" -> {
                // Toggles the shared options object, so the setting holds for later questions in
                // the session.
                opts.showRaw = !opts.showRaw
                println("原始 JSON：" + if (opts.showRaw) "开" else "关")
            }
            else -> {
                println("-".repeat(72))
                val r = try {
                    interpreter.interpret(pack, q)
                } catch (e: Exception) {
                    println("[失败] ${e.message}")
                    println()
                    continue
                }
                printResult(r, opts.showRaw)
                println()
            }
        }
    }
    println("退出。")
}

// ===== 输出格式化 =====

private fun printResult(r: NluResult, showRaw: Boolean) {
    if (r.message.isNotBlank()) println("说明：${r.message}")
    // An error intent prints only its warnings, plus the raw JSON when raw output is on, then
    // returns before cards, usage and latency.
    when (r.intent) {
        "error" -> {
            r.warnings.forEach { println("  [错误] $it") }
            if (showRaw) println("原始输出：${r.rawJson}")
            return
        }
    }

    r.cards.forEach { card ->
        when (card) {
            is NluCard.Write -> {
                val unit = if (card.unit.isNotBlank()) " ${card.unit}" else ""
                println("  [写入] ${card.label} = ${card.valueText}$unit" +
                        (card.enumValue?.let { "（枚举值 $it）" } ?: ""))
                println("         变量 ID：${card.variableId} ｜ 路径：${card.path}")
                println("         点击 → 确认后写入（APP 负责类型/范围校验）")
            }
            is NluCard.Read -> {
                println("  [读取] ${card.label}")
                println("         变量 ID：${card.variableId} ｜ 路径：${card.path}")
                println("         当前值由 APP 实时读取后显示")
            }
            is NluCard.Method -> {
                println("  [执行] ${card.label}")
                println("         方法 ID：${card.methodId} ｜ 路径：${card.path}")
                // Help text is cut to 160 characters.
                if (card.help.isNotBlank()) println("         说明：${card.help.take(160)}")
                println("         点击 → 确认 → 进入现有方法流程")
            }
            is NluCard.Navigate -> {
                println("  [打开] ${card.label}")
                println("         菜单 ID：${card.menuId} ｜ 路径：${card.path}")
            }
            is NluCard.Edit -> {
                println("  [打开] ${card.label}（编辑项）")
                println("         编辑项 ID：${card.editId} ｜ 路径：${card.path}")
            }
        }
    }

    r.clarify?.let { cl ->
        println("  [请选择] ${cl.question}")
        cl.options.forEachIndexed { i, o ->
            val kindZh = when (o.kind) {
                "write" -> "写入"; "read" -> "读取"; "method" -> "执行"
                "navigate" -> "打开菜单"; "edit" -> "打开编辑"; else -> o.kind
            }
            println("    ${i + 1}. [$kindZh] ${o.label}  (ID ${o.id}，路径：${o.path})")
        }
    }

    // The no-actions note is skipped for unsupported, where an empty answer is expected.
    if (r.cards.isEmpty() && r.clarify == null && r.intent != "unsupported") {
        println("  [无可执行项]")
    }
    r.rejected.forEach { rj ->
        println("  [拒绝] ${rj.kind} ${rj.id ?: ""}：${rj.reason}")
    }
    r.warnings.forEach { println("  [校验] $it") }

    val usage = r.usage
    // Latency is in milliseconds, e.g. 1234 prints as 1.23s.
    val sec = "%.2f".format(r.latencyMs / 1000.0)
    if (usage != null) {
        println("  耗时 ${sec}s；prompt=${usage.promptTokens}（cache hit=${usage.cacheHitTokens}, miss=${usage.cacheMissTokens}）" +
                "，completion=${usage.completionTokens}")
    } else {
        println("  耗时 ${sec}s")
    }
    if (showRaw) println("原始 JSON：${r.rawJson}")
}

private fun recordJson(item: SuiteQuestion, result: NluResult?, pass: Boolean): JsonObject {
    // q, the expectation text (empty when none) and pass are always present. A failed call adds
    // only error=true. Otherwise intent, message, latency, cards, clarify (only when present), the
    // rejected list and the raw model output follow.
    val o = JsonObject()
    o.addProperty("q", item.q)
    item.expect?.let { o.addProperty("expect", describeExpect(it)) } ?: o.addProperty("expect", "")
    o.addProperty("pass", pass)
    if (result == null) {
        o.addProperty("error", true)
        return o
    }
    o.addProperty("intent", result.intent)
    o.addProperty("message", result.message)
    o.addProperty("latency_ms", result.latencyMs)
    result.usage?.let { u -> o.add("usage", usageJson(u)) }
    o.add("cards", JsonArray().also { arr -> result.cards.forEach { arr.add(cardJson(it)) } })
    result.clarify?.let { cl ->
        o.add("clarify", JsonObject().apply {
            addProperty("question", cl.question)
            add("options", JsonArray().also { arr ->
                cl.options.forEach { opt ->
                    arr.add(JsonObject().apply {
                        addProperty("kind", opt.kind)
                        addProperty("id", opt.id)
                        addProperty("label", opt.label)
                        addProperty("path", opt.path)
                    })
                }
            })
        })
    }
    o.add("rejected", JsonArray().also { arr ->
        result.rejected.forEach { r ->
            arr.add(JsonObject().apply {
                addProperty("kind", r.kind)
                // The id key is left out rather than written as null.
                if (r.id != null) addProperty("id", r.id)
                addProperty("reason", r.reason)
            })
        }
    })
    o.addProperty("raw", result.rawJson)
    return o
}

private fun usageJson(u: Usage): JsonObject = JsonObject().apply {
    // Keys here are snake_case, unlike the camelCase ID keys written by cardJson.
    addProperty("prompt_tokens", u.promptTokens)
    addProperty("completion_tokens", u.completionTokens)
    addProperty("total_tokens", u.totalTokens)
    addProperty("prompt_cache_hit_tokens", u.cacheHitTokens)
    addProperty("prompt_cache_miss_tokens", u.cacheMissTokens)
}

private fun cardJson(c: NluCard): JsonObject = JsonObject().apply {
    // Each card gets a kind string plus an ID key named after its type, so readers pick the key by
    // kind. Only Write carries a nested value object, and its number appears only when valueNumber
    // is set.
    when (c) {
        is NluCard.Write -> {
            addProperty("kind", "write")
            addProperty("variableId", c.variableId)
            addProperty("label", c.label)
            addProperty("path", c.path)
            add("value", JsonObject().apply {
                addProperty("text", c.valueText)
                if (c.valueNumber != null) addProperty("number", c.valueNumber)
                addProperty("unit", c.unit)
            })
            c.enumValue?.let { addProperty("enumValue", it) }
        }
        is NluCard.Read -> {
            addProperty("kind", "read")
            addProperty("variableId", c.variableId)
            addProperty("label", c.label)
            addProperty("path", c.path)
        }
        is NluCard.Method -> {
            addProperty("kind", "method")
            addProperty("methodId", c.methodId)
            addProperty("label", c.label)
            addProperty("path", c.path)
        }
        is NluCard.Navigate -> {
            addProperty("kind", "navigate")
            addProperty("menuId", c.menuId)
            addProperty("label", c.label)
            addProperty("path", c.path)
        }
        is NluCard.Edit -> {
            addProperty("kind", "edit")
            addProperty("editId", c.editId)
            addProperty("label", c.label)
            addProperty("path", c.path)
        }
    }
}

// ===== JSON 小工具 =====

private fun JsonObject.strOr(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asString }.getOrDefault("") } ?: ""
/**
 * strOr gives an empty string for a missing, null or non-convertible value, and intOrNull likewise
 * gives null, e.g. an id of "abc" becomes null.
 */
private fun JsonObject.intOrNull(key: String): Int? = get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
/**
 * Returns null for arrays and primitives as well as for a missing or null value.
 */
private fun JsonObject.objOrNull(key: String): JsonObject? = get(key)?.takeIf { !it.isJsonNull && it.isJsonObject }?.asJsonObject

/**
 * Returns Nothing, so it can end an elvis chain such as toIntOrNull() ?: die(...) and still
 * type-check; the exit code is 2.
 */
private fun die(message: String): Nothing {
    System.err.println(message)
    exitProcess(2)
}
