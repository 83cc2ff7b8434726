/*
 * Picks the command and transaction used to read a variable and sends that read through the
 * transaction runtime, passing any index overrides tied to that choice.
 */
package com.quamevan.dd

object DdVariableReader {
    fun readRef(model: DdModel, varId: Int): CommandTxRef? {
        val refs = model.readRefs[varId]
        if (!refs.isNullOrEmpty()) {
            // The lowest command wins, then the lowest transaction. A variable known only by
            // command gets transaction -1.
            return refs.minWithOrNull(compareBy(CommandTxRef::command, CommandTxRef::transaction))
                ?: refs.first()
        }
        val commands = model.readCommands[varId]
        if (!commands.isNullOrEmpty()) {
            val command = commands.minOrNull() ?: return null
            return CommandTxRef(command = command, transaction = -1L)
        }
        return null
    }

    fun indexOverrides(model: DdModel, varId: Int, ref: CommandTxRef?): Map<Int, Int> {
        if (ref == null) return emptyMap()
        // Overrides are looked up by variable and then by the exact ref chosen.
        return model.readIndexOverrides[varId]?.get(ref) ?: emptyMap()
    }

    fun read(model: DdModel, runtime: DdTransactionRuntime, store: DdVariableStore, varId: Int): Boolean {
        val ref = readRef(model, varId) ?: return false
        // Sends freshly zeroed buffers and counts only a return of 0 as success. The buffers are
        // not kept here.
        return runtime.send(
            ref.command.toInt(),
            ref.transaction.toInt(),
            ByteArray(3),
            ByteArray(3),
            ByteArray(25),
            IntArray(1),
            indexOverrides(model, varId, ref),
        ) == 0
    }
}
