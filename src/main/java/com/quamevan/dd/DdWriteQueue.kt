package com.quamevan.dd

class DdWriteQueue(
    private val model: DdModel,
    private val store: DdVariableStore,
) {
    // Group dirty variables into one batch per command/transaction, ordered by command then transaction.
    // The batch only records which variables to send; variables without a write ref are skipped.
    fun pending(): List<DdWriteBatch> {
        // Insertion order keeps each batch's ids in dirty-set order.
        val groups = LinkedHashMap<CommandTxRef, MutableList<Int>>()
        for (varId in store.dirtyIds()) {
            // Skipped ids stay dirty and reappear in every later call.
            val ref = writeRef(varId) ?: continue
            groups.getOrPut(ref) { mutableListOf() }.add(varId)
        }
        return groups
            .entries
            .sortedWith(compareBy<Map.Entry<CommandTxRef, MutableList<Int>>>({ it.key.command }, { it.key.transaction }))
            .map { DdWriteBatch(it.key.command, it.key.transaction, it.value) }
    }

    fun writeRefFor(varId: Int): CommandTxRef? = writeRef(varId)

    private fun writeRef(varId: Int): CommandTxRef? {
        // Prefer the model's explicit write refs; otherwise use the lowest write command and its lowest
        // transaction number (-1 when none is known).
        val refs = model.writeRefs[varId]
        if (!refs.isNullOrEmpty()) return refs.minWithOrNull(compareBy({ it.command }, { it.transaction })) ?: refs.first()

        val commandId = model.writeCommands[varId]?.minOrNull() ?: return null
        val tx = model.commands
            .firstOrNull { it.number == commandId }
            ?.transactions
            ?.minByOrNull { it.number }
            ?.number
            ?: -1L
        return CommandTxRef(commandId, tx)
    }

    // Dirty variables with no known write command.
    val unsupported: List<Int>
        get() = store.dirtyIds().filter { model.writeCommands[it].isNullOrEmpty() }

    // Clear the dirty state of the sent variables.
    fun markSent(batch: DdWriteBatch) {
        // Ids that are no longer dirty are ignored and trigger no clean notification.
        store.markClean(batch.itemIds)
    }

    fun markSent(itemIds: Collection<Int>) {
        store.markClean(itemIds)
    }
}
