/*
 * Runs one device command transaction from start to finish. send looks up the command's operation
 * class to choose which variables drive read or write actions, runs the PRE actions, and
 * prefetches missing request inputs through DdVariableReader, which is handed this runtime. It
 * then encodes the request and sends it through whichever transport call the transport's
 * interfaces allow. Finally it decodes the reply into the store, runs the POST actions and clears
 * dirty flags for write commands. An atomic failure counter, a per-thread prefetch flag and a
 * concurrent reply-size cache are shared across calls, and the transport and action runner may be
 * set after construction.
 */
package com.quamevan.dd

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * 纯 Kotlin 运行时事务执行器。
 *
 * 单一 [send] 入口完成一次命令事务：编码请求字节流 -> 经传输层收发 -> [applyReply] 解码并回填变量仓库
 * -> 清除写事务请求项的脏标，并在事务前后驱动变量的 PRE/POST 动作。
 *
 * 编解码委托无状态的 [DdTextLoader]，变量读取委托 [DdVariableReader]。
 *
 * @param model  本设备的 DD 模型。
 * @param store  变量仓库。
 * @param transport 传输层 [DdTransport]。可为空，构造后再经 setter 置入。
 * @param verbose 本设备的 DD 调试日志开关。
 */
class DdTransactionRuntime @JvmOverloads constructor(
    val model: DdModel,
    val store: DdVariableStore = DdVariableStore(),
    @Volatile var transport: DdTransport? = null,
    private val verbose: Boolean = false,
) {
    // 连续通讯失败计数（无设备/适配器不可用/无应答）；收到应答即清零。
    private val commFailures = AtomicInteger(0)
    /**
     * This only increments when there is no transport, the link is unavailable, or transact
     * returns null or throws. It is reset by any received reply, including one with a nonzero
     * ResponseCode.
     */
    val commFailureCount: Int get() = commFailures.get()

    // 依赖值抓取进行中标志（按线程），防止抓取过程再次触发抓取。
    private val prefetching: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    // 变量动作的执行器，构造后置入；未置入时为 [DdEditActionRunner.NONE]。
    @Volatile private var actionRunner: DdEditActionRunner = DdEditActionRunner.NONE
    fun setActionRunner(runner: DdEditActionRunner?) {
        // A null runner is replaced by NONE, so runActions never has to null-check actionRunner.
        actionRunner = runner ?: DdEditActionRunner.NONE
    }

    // 取变量在 [tag] 下的动作方法 id 列表，经 [DdModel.actionsFor] 即时求值。
    private fun actionList(info: VariableInfo?, tag: String): List<Long> {
        if (info == null) return emptyList()
        return model.actionsFor(info, tag, store)
    }

    /**
     * 运行一拍动作。[ids] 为本拍读/写的变量 id 集；对每项取 [tag] 下的方法列表，逐个经 [actionRunner] 运行，
     * 运行异常视作失败。某变量首个动作失败后跳过其余动作。返回失败变量 id 集。
     */
    private fun runActions(kind: String, ids: Collection<Int>, tag: String): Set<Int> {
        // The LinkedHashSet removes duplicates and keeps failed ids in the order they were
        // visited.
        val failed = LinkedHashSet<Int>()
        for (id in ids) {
            // Ids that have no VariableInfo in the model are skipped silently.
            val varInfo = model.variables[id] ?: continue
            val methodIds = actionList(varInfo, tag)
            if (methodIds.isEmpty()) continue
            for (methodId in methodIds) {
                // A method id of 0 is skipped rather than run.
                if (methodId == 0L) continue
                val ok = try {
                    actionRunner.run(methodId, id)
                } catch (ex: Throwable) {
                    DdLog.w("$kind 动作异常 item=$id method=$methodId: $ex"); false
                }
                // The break only stops the current variable's remaining methods; later variables
                // still run. For example, with ids [5, 7], if 5's first method fails then 5 is
                // recorded and 7's actions still execute.
                if (!ok) { DdLog.w("$kind 动作失败 item=$id method=$methodId"); failed.add(id); break }
            }
        }
        return failed
    }

    // 按 (command, transaction) 缓存预期应答字节数（[DdTextLoader.estimateReplyBytes]）；无法推算时缓存 -1。
    private val replySizeCache = ConcurrentHashMap<Long, Int>()
    private fun expectedReplyBytes(command: Int, transaction: Int): Int {
        // Command goes in the high 32 bits and transaction in the low 32; the mask stops a
        // negative transaction from sign-extending over the command bits. For example, command 3
        // with transaction 1 gives 0x0000000300000001.
        val key = (command.toLong() shl 32) or (transaction.toLong() and 0xFFFFFFFFL)
        replySizeCache[key]?.let { return it }
        // A null estimate is stored as -1 so it is not recomputed on every send.
        val est = DdTextLoader.estimateReplyBytes(model, command.toLong(), transaction.toLong()) ?: -1
        // putIfAbsent makes concurrent first callers all return whichever value was stored first.
        return replySizeCache.putIfAbsent(key, est) ?: est
    }

    /** 编码本事务请求帧负载，委托 [DdTextLoader.encodeRequest]；[indexOverrides] 为请求项的索引重定向。 */
    @JvmOverloads
    fun encodeRequest(command: Int, transaction: Int, indexOverrides: Map<Int, Int> = emptyMap()): ByteArray? {
        DdTextLoader.encodeRequest(model, command, transaction, store.values, indexOverrides)?.let { return it }
        // cmd48 无法编码时以空帧发送。
        if (command == 48) return ByteArray(0)
        // For commands other than 48, a null here makes send return -3.
        return null
    }

    /**
     * Masking with 0xFF prints negative bytes as two digits, so -1 becomes "FF".
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    /** 解码应答帧并回填变量仓库。 */
    fun applyReply(command: Int, transaction: Int, data: ByteArray): Boolean = DdTextLoader.applyReply(model, command, transaction, data, store)

    /**
     * 把帧级 ResponseCode/DeviceStatus 经 [DdVariableStore.writeIntSilent] 写入变量 150/151（仅当模型中存在该变量）。
     */
    private fun backfillFrameStatus(response: DdTransportResult) {
        // If the model does not declare 150 or 151, that value is dropped.
        if (150 in model.variables) store.writeIntSilent(150, response.responseCode.toLong())
        if (151 in model.variables) store.writeIntSilent(151, response.deviceStatus.toLong())
    }

    /**
     * 下发一个命令事务。按命令操作类别求出读项与写项，事务前运行 PRE 动作（失败则不下发、返 -10），
     * 应答解码成功后运行 POST 动作（失败返 -10）。
     *
     * 返回 0 为成功；-3 无设备/适配器不在/请求无法编码；-4 无应答或依赖值缺失；-6 ResponseCode 非零；
     * -10 动作失败。
     *
     * @param status [0]ResponseCode、[2]DeviceStatus。
     * @param moreStatus cmd48 的附加状态。
     * @param moreInfo 附加信息。
     * @param moreInfoSize 附加信息实际长度。
     */
    @JvmOverloads
    fun send(
        command: Int,
        transaction: Int,
        status: ByteArray,
        moreStatus: ByteArray,
        moreInfo: ByteArray,
        moreInfoSize: IntArray,
        indexOverrides: Map<Int, Int> = emptyMap(),
    ): Int {
        // 先清出参，各失败出口早返时也不留旧内容。
        status.fill(0)
        moreStatus.fill(0)
        moreInfo.fill(0)
        // Callers must pass moreInfoSize with at least one element and status with at least three,
        // because status[2] is written later; cmd48 also needs moreStatus of at least three.
        moreInfoSize[0] = 0
        // The volatile field is read once into a local, so a concurrent setter cannot swap the
        // transport partway through a transaction.
        val transport = this.transport ?: run {
            commFailures.incrementAndGet()
            if (verbose) DdLog.w("method tx cmd=$command trans=$transaction 无设备(-3)")
            return -3
        }
        if (transport is DdLinkAware && !transport.isLinkAvailable) {
            commFailures.incrementAndGet()
            if (verbose) DdLog.w("method tx cmd=$command trans=$transaction 适配器不在(-3)")
            return -3
        }
        // A command entry that lists this transaction is preferred; otherwise the first entry with
        // the command number is used. If neither exists, opClass is null and no actions run.
        val opClass = model.commands.firstOrNull { cmd -> cmd.number == command.toLong() && cmd.transactions.any { it.number == transaction.toLong() } }?.operation
            ?: model.commands.firstOrNull { it.number == command.toLong() }?.operation
        // 按操作类别求出驱动读动作与写动作的变量集。
        var readIds: Set<Int> = emptySet()
        var writeIds: Set<Int> = emptySet()
        // Any other operation class leaves both sets empty, so no actions run. In every branch at
        // most one of readIds and writeIds is non-empty.
        when (opClass) {
            "cmdOpRead" -> readIds = DdTextLoader.replyVariableIds(model, command.toLong(), transaction.toLong(), store.values)
            "cmdOpWrite" -> writeIds = DdTextLoader.requestVariableIds(model, command.toLong(), transaction.toLong(), store.values)
            "cmdOpCmdCmd" -> {
                // 仅有应答项时按读处理，仅有请求项时按写处理，两者皆有时不运行动作。
                val replyIds = DdTextLoader.replyVariableIds(model, command.toLong(), transaction.toLong(), store.values)
                val requestIds = DdTextLoader.requestVariableIds(model, command.toLong(), transaction.toLong(), store.values)
                // For example, cmdOpCmdCmd with reply ids {10} and no request ids is treated as a
                // read of 10.
                if (requestIds.isEmpty()) readIds = replyIds
                else if (replyIds.isEmpty()) writeIds = requestIds
            }
        }
        if (runActions("PRE_READ", readIds, "PRE_READ_ACTIONS").isNotEmpty()) return -10
        if (runActions("PRE_WRITE", writeIds, "PRE_WRITE_ACTIONS").isNotEmpty()) return -10
        // 依赖值抓取：读入解析请求所需且尚未取得的变量。
        val prefetchFailure = ensureRequestInputs(command, transaction)
        // At this point PRE actions have already run, so a -4 here follows side effects they may
        // have made.
        if (prefetchFailure != 0) return prefetchFailure
        // This is checked after prefetching because the inputs just read may be what makes the
        // request resolvable.
        if (!DdTextLoader.isRequestEncodable(model, command, transaction, store.values)) {
            if (verbose) DdLog.w("method tx cmd=$command trans=$transaction 请求项无法解析(-3)")
            return -3
        }
        val requestBytes = encodeRequest(command, transaction, indexOverrides) ?: run {
            if (verbose) DdLog.w("method tx cmd=$command trans=$transaction 编码失败(-3)")
            return -3
        }
        // The value is -1 when no estimate exists.
        val expectedBytes = expectedReplyBytes(command, transaction)
        val receipt: DdTransportResult? = try {
            when {
                // Write commands use transactWrite when supported, passing the expected size only
                // if the transport is also DdReplySizeAware, and -1 otherwise.
                opClass == "cmdOpWrite" && transport is DdWriteAware && transport is DdReplySizeAware ->
                    transport.transactWrite(command, requestBytes, expectedBytes)
                opClass == "cmdOpWrite" && transport is DdWriteAware ->
                    transport.transactWrite(command, requestBytes, -1)
                transport is DdReplySizeAware -> transport.transact(command, requestBytes, expectedBytes)
                else -> transport.transact(command, requestBytes)
            }
        } catch (_: Exception) {
            // 传输异常按无应答处理
            null
        }
        // Thrown transport exceptions were mapped to null above, so they take this same -4 path
        // and count as a failure.
        if (receipt == null) {
            commFailures.incrementAndGet()
            if (verbose) DdLog.w("method tx cmd=$command trans=$transaction 无应答(-4)")
            return -4
        }
        commFailures.set(0) // 有应答（含报文级否定）即视作通道通；清空失败计数

        // toByte keeps only the low 8 bits; status[1] stays zero from the fill.
        status[0] = receipt.responseCode.toByte()
        status[2] = receipt.deviceStatus.toByte()
        // Frame status is written back even when ResponseCode is nonzero.
        backfillFrameStatus(receipt)
        if (verbose) DdLog.i("method tx cmd=$command trans=$transaction req=${toHex(requestBytes)} resp=${receipt.responseCode} devStatus=${receipt.deviceStatus} data=${receipt.data.size}B ${toHex(receipt.data)}")

        // cmd48：附加状态与应答负载原样写回调用方。
        if (command == 48) {
            moreStatus[0] = receipt.responseCode.toByte()
            moreStatus[1] = 0
            moreStatus[2] = receipt.deviceStatus.toByte()
            // The copy is truncated to the caller's buffer and happens before the ResponseCode
            // check, so cmd48 callers receive the data even on -6.
            val copyMoreInfo = minOf(receipt.data.size, moreInfo.size)
            System.arraycopy(receipt.data, 0, moreInfo, 0, copyMoreInfo)
            moreInfoSize[0] = copyMoreInfo
        }
        // Returning here skips decoding, POST actions, dirty clearing and the command-3 update, so
        // written variables stay dirty.
        if (receipt.responseCode != 0) return -6

        // A false decode skips the POST actions but still continues to clean marking and returns
        // 0.
        val replyDecoded = applyReply(command, transaction, receipt.data)
        if (replyDecoded) {
            val failed = runActions("POST_READ", readIds, "POST_READ_ACTIONS")
            if (failed.isNotEmpty()) {
                // 动作失败的变量从仓库移除，标记为未读。
                for (id in failed) store.remove(id)
                DdLog.w("POST_READ 动作失败，变量标记未读: $failed")
                return -10
            }
            // Returning here skips markRequestVariablesClean, so the written variables keep their
            // dirty flags.
            if (runActions("POST_WRITE", writeIds, "POST_WRITE_ACTIONS").isNotEmpty()) {
                DdLog.w("POST_WRITE 动作失败，变量标记未写入")
                return -10
            }
        }
        markRequestVariablesClean(command, transaction)
        if (command == 3) DdUniversalValues.updateFromCommand3(receipt.data)
        // On success, moreInfoSize ends up reflecting this copy, truncated to the caller's buffer.
        val resultMoreInfo = receipt.moreInfo
        val copySize = minOf(resultMoreInfo.size, moreInfo.size)
        System.arraycopy(resultMoreInfo, 0, moreInfo, 0, copySize)
        moreInfoSize[0] = copySize
        return 0
    }

    /**
     * 请求编码前读入尚未取得的依赖变量。[requestedTransaction] 为负时取该命令的最小事务号。
     * 抓取期间保留脏变量的当前值，抓取后写回。仍有缺失时返回 -4。
     */
    private fun ensureRequestInputs(command: Int, requestedTransaction: Int): Int {
        // A nested send issued from DdVariableReader.read on this thread returns 0 here without
        // prefetching again.
        if (prefetching.get()) return 0 // 防递归（依赖值抓取本身不再触发依赖抓取）
        val cmdInfo = model.commands.firstOrNull { it.number == command.toLong() } ?: return 0
        // With no requested transaction and no transactions defined for the command, there is
        // nothing to check.
        val trans = if (requestedTransaction >= 0) requestedTransaction else cmdInfo.transactions.minByOrNull { it.number }?.number?.toInt() ?: return 0
        val inputs = DdTextLoader.requestInputIds(model, command, trans, store.values)
        val missing = inputs.filter { store.get(it) == null }
        if (missing.isEmpty()) return 0
        prefetching.set(true)
        try {
            // Dirty values are snapshotted because the reads below can overwrite them with device
            // values. For example, if variable 12 was edited to 5 and the device reports 3,
            // store.set puts 5 back.
            val snap = LinkedHashMap<Int, DecodedVariable>()
            for (id in store.dirtyIds()) {
                val variable = store.get(id)
                if (variable != null) snap[id] = variable
            }
            for (id in missing) DdVariableReader.read(model, this, store, id)
            for ((_, value) in snap) store.set(value)
        } finally {
            // The finally block clears the flag even if a read throws, so later sends on this
            // thread can prefetch again.
            prefetching.set(false)
        }
        // Missing ids are rechecked after the snapshot is restored; any id that is still absent
        // fails the whole send.
        val stillMissing = missing.filter { store.get(it) == null }
        if (stillMissing.isNotEmpty()) {
            if (verbose) DdLog.w("method tx cmd=$command tr=$trans 依赖值缺失 $stillMissing(-4)")
            return -4
        }
        return 0
    }

    /**
     * 写事务成功后清除本事务全部请求变量的脏标。
     */
    private fun markRequestVariablesClean(command: Int, transaction: Int) {
        if (transaction < 0) return
        val cmdInfo = model.commands.firstOrNull { it.number == command.toLong() } ?: return
        // This uses the first entry with the command number, unlike send, which prefers the entry
        // that lists the transaction.
        if (cmdInfo.operation != "cmdOpWrite") return // 只清写事务
        val ids = try {
            DdTextLoader.requestVariableIds(model, command.toLong(), transaction.toLong(), store.values)
        } catch (_: Exception) { return }
        if (ids.isEmpty()) return
        store.markClean(ids)
        if (verbose) DdLog.i("method tx cmd=$command trans=$transaction 写回成功，清脏 vars=$ids")
    }
}
