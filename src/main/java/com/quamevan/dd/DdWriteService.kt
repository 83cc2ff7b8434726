/*
 * Prepares and sends variable writes through command transactions. prepareIndexedWrites goes
 * through the dirty variables and gets each one's command and transaction from DdWriteQueue. It
 * then sets the index variable that selects the array element holding that variable. ensureInputs
 * reads any request inputs that are not cached and restores dirty values afterwards, and send
 * passes the batch to the runtime. refreshUpdates rereads the variables listed as dependents of a
 * given variable.
 */
package com.quamevan.dd

/**
 * 写入流程服务.
 */
class DdWriteService(
    private val model: DdModel,
    private val store: DdVariableStore,
    private val runtime: DdTransactionRuntime
) {

    /** 准备索引变量写入：通过 indexVar 选定包含目标变量的数组元素. */
    fun prepareIndexedWrite(command: Long, transaction: Long, varId: Int): Boolean {
        val cmd = model.commands.firstOrNull { it.number == command } ?: return false
        // A negative transaction means every transaction of the command is searched.
        val txs = if (transaction >= 0) cmd.transactions.filter { it.number == transaction } else cmd.transactions
        for (tx in txs) {
            var indexVar: Int? = null
            for (item in tx.request) {
                // If several items match, the last one sets indexVar.
                if (item.type == 2 && item.flags == 3 && item.refs.isNotEmpty()
                    && item.refs[0].type == 12) indexVar = item.refs[0].id
            }
            if (indexVar == null) continue
            for (item in tx.request) {
                if (item.refs.isEmpty()) continue
                val ref = item.refs.last()
                // Only an item whose last ref has type 1 counts as an array lookup in
                // model.arrays.
                if (ref.type != 1) continue
                val array = model.arrays[ref.id] ?: continue
                for (el in array.elements) {
                    if (el.refs.any { it.type == 12 && it.id == varId }) {
                        // The first element found in any searched transaction ends the whole
                        // search.
                        store.writeIntSilent(indexVar, el.index.toLong())
                        com.quamevan.dd.DdLog.i("write index: var=$varId -> elem ${el.index} indexVar=$indexVar")
                        return true
                    }
                }
            }
        }
        return false
    }

    fun prepareIndexedWrites() {
        for (id in store.dirtyIds()) {
            // Variables without a write ref are skipped, and the Boolean result is ignored.
            val ref = DdWriteQueue(model, store).writeRefFor(id) ?: continue
            prepareIndexedWrite(ref.command, ref.transaction, id)
        }
    }

    fun ensureInputs(batch: DdWriteBatch): Int {
        val transactionId = if (batch.transaction >= 0) {
            batch.transaction
        } else {
            // A negative transaction falls back to the lowest-numbered transaction of the command.
            // An unknown command, or one with no transactions, returns 0 without reading.
            model.commands.firstOrNull { it.number == batch.command }
                ?.transactions?.minByOrNull { it.number }?.number ?: return 0
        }

        val inputIds = LinkedHashSet(
            DdTextLoader.requestInputIds(model, batch.command, transactionId, store.values)
        )

        // 只读取 request.inputs 里未缓存的变量，保留本轮要发送的 dirty 参数.
        val pending = inputIds.filter { store.get(it) == null }
        if (pending.isEmpty()) return 0
        // Pending vars are grouped by read ref and only the first var of each group is read. For
        // example, if vars 5 and 7 share ref R, only 5 is read.
        val targets = pending.mapNotNull { varId ->
            DdVariableReader.readRef(model, varId)?.let { varId to it }
        }.toMap().entries.groupBy { it.value }.mapValues { it.value.first().key }
        if (targets.isEmpty()) return 0

        // Dirty values are saved before reading because reads can replace them. They are written
        // back afterwards so the values to be sent are kept.
        val localDirty = store.dirtyIds().mapNotNull { id ->
            store.get(id)?.let { id to it }
        }.toMap()
        for ((_, varId) in targets) {
            DdVariableReader.read(model, runtime, store, varId)
        }
        for ((id, variable) in localDirty) {
            store.set(variable)
        }
        pending.forEach { varId ->
            if (store.get(varId) == null) {
                // 关键输入读取失败时停止组包发送.
                DdLog.w("write 依赖值读取失败 var=$varId cmd=${batch.command} tr=${batch.transaction}")
                // Returns -4 for the first pending var that is still missing after the reads.
                return -4
            }
        }
        return 0
    }

    fun send(
        batch: DdWriteBatch,
        status: ByteArray,
        moreStatus: ByteArray,
        moreInfo: ByteArray,
        moreInfoSize: IntArray
    ): Int = runtime.send(
        batch.command.toInt(), batch.transaction.toInt(),
        status, moreStatus, moreInfo, moreInfoSize
    )

    /**
     * Returns only those dependents whose reread returned true. The var itself is skipped, and the
     * result is empty when it has no refresh relation.
     */
    fun refreshUpdates(varId: Int): List<Int> {
        val dependents = model.refreshRelations[varId] ?: return emptyList()
        val changed = mutableListOf<Int>()
        for (id in dependents) {
            if (id == varId) continue
            if (DdVariableReader.read(model, runtime, store, id)) changed += id
        }
        return changed
    }
}
