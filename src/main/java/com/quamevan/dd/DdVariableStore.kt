package com.quamevan.dd

import java.util.concurrent.CopyOnWriteArrayList

class DdVariableStore {
    val values = LinkedHashMap<Int, DecodedVariable>()
    private val dirty = LinkedHashSet<Int>()
    private val stale = LinkedHashSet<Int>()
    /**
     * Copy-on-write lists let listeners add or remove themselves during a notification;
     * addIfAbsent ignores a second registration of the same lambda instance.
     */
    private val changeListeners = CopyOnWriteArrayList<((Int) -> Unit)>()
    private val cleanListeners = CopyOnWriteArrayList<((Int) -> Unit)>()

    fun addChangeListener(listener: (Int) -> Unit) { changeListeners.addIfAbsent(listener) }
    fun removeChangeListener(listener: (Int) -> Unit) { changeListeners.remove(listener) }

    fun addCleanListener(listener: (Int) -> Unit) { cleanListeners.addIfAbsent(listener) }
    fun removeCleanListener(listener: (Int) -> Unit) { cleanListeners.remove(listener) }

    /**
     * Each listener runs inside the caller's lock, and runCatching swallows its exceptions so one
     * failing listener neither skips the rest nor aborts the mutation.
     */
    private fun notifyChanged(itemId: Int) { changeListeners.forEach { runCatching { it(itemId) } } }
    private fun notifyCleaned(itemId: Int) { cleanListeners.forEach { runCatching { it(itemId) } } }

    // Dirty tracking for the write path.
    @Synchronized fun isDirty(itemId: Int): Boolean = itemId in dirty
    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    @Synchronized fun dirtyIds(): List<Int> = dirty.toList()

    @Synchronized
    fun markClean(itemId: Int) {
        // Clean listeners fire only for ids that were actually dirty, so repeated calls notify
        // once.
        if (dirty.remove(itemId)) notifyCleaned(itemId)
    }

    @Synchronized
    fun markClean(itemIds: Collection<Int>) {
        for (id in itemIds) {
            if (dirty.remove(id)) notifyCleaned(id)
        }
    }

    // Drop all pending local edits without writing them.
    @Synchronized
    fun clearDirty() {
        // Ids are copied first so every listener runs after the set is already empty.
        val ids = dirty.toList()
        dirty.clear()
        for (id in ids) notifyCleaned(id)
    }

    // Variables flagged as stale; a new value set for a variable clears its flag.
    @Synchronized fun isStale(itemId: Int): Boolean = itemId in stale

    @Synchronized
    fun markStale(itemId: Int) { stale.add(itemId) }

    @Synchronized
    fun markStale(itemIds: Collection<Int>) { stale.addAll(itemIds) }

    @Synchronized
    fun clearStale(itemIds: Collection<Int>) { stale.removeAll(itemIds.toSet()) }

    @Synchronized
    fun clearStale() { stale.clear() }

    @Synchronized
    operator fun get(itemId: Int): DecodedVariable? = values[itemId]

    @Synchronized
    fun set(value: DecodedVariable) {
        values[value.id] = value
        // A new value supersedes any earlier stale mark for this variable.
        stale.remove(value.id)
        notifyChanged(value.id)
    }

    // Remove a variable entirely.
    @Synchronized
    fun remove(itemId: Int): DecodedVariable? {
        val removed = values.remove(itemId)
        // Dirty and stale flags for the id are kept.
        if (removed != null) notifyChanged(itemId)
        return removed
    }

    @Synchronized
    fun clear() {
        // Leaves dirty and stale flags untouched and sends no change notifications.
        values.clear()
    }

    @Synchronized
    fun snapshot(): List<DecodedVariable> = values.values.toList()

    @Synchronized
    fun snapshotValues(): Map<Int, DecodedVariable> = LinkedHashMap(values)

    // Stage a pending local edit; always marks the variable dirty, even when no value was stored for it yet.
    @Synchronized
    fun writeInt(itemId: Int, value: Long): Boolean {
        // Unlike set, the write methods leave any stale flag in place.
        dirty.add(itemId)
        val existing = values[itemId]
        // An existing entry keeps its name, type and size; otherwise a placeholder with empty name and
        // type and size 0 is created. floatValue mirrors the long, e.g. 3 gives 3.0, and longs beyond
        // 2^53 round.
        values[itemId] = existing?.copy(rawType = "isIntConst", intValue = value, floatValue = value.toDouble(), stringValue = null)
            ?: DecodedVariable(
                id = itemId,
                name = "",
                varType = "",
                varSize = 0,
                rawType = "isIntConst",
                intValue = value,
                floatValue = value.toDouble(),
                stringValue = null,
            )
        notifyChanged(itemId)
        return true
    }

    @Synchronized
    fun writeFloat(itemId: Int, value: Double): Boolean {
        dirty.add(itemId)
        val existing = values[itemId]
        // A new float placeholder gets size 4, unlike the int placeholder's 0.
        values[itemId] = existing?.copy(rawType = "isFloatConst", intValue = null, floatValue = value, stringValue = null)
            ?: DecodedVariable(
                id = itemId,
                name = "",
                varType = "",
                varSize = 4,
                rawType = "isFloatConst",
                intValue = null,
                floatValue = value,
                stringValue = null,
            )
        notifyChanged(itemId)
        return true
    }

    // Update the local value without marking it dirty; writeInt is the variant that stages an edit.
    @Synchronized
    fun writeIntSilent(itemId: Int, value: Long): Boolean {
        // Change listeners still fire here; only the dirty flag and clean listeners are skipped.
        val existing = values[itemId]
        values[itemId] = existing?.copy(rawType = "isIntConst", intValue = value, floatValue = value.toDouble(), stringValue = null)
            ?: DecodedVariable(
                id = itemId,
                name = "",
                varType = "",
                varSize = 0,
                rawType = "isIntConst",
                intValue = value,
                floatValue = value.toDouble(),
                stringValue = null,
            )
        notifyChanged(itemId)
        return true
    }

    @Synchronized
    fun writeString(itemId: Int, text: String): Boolean {
        dirty.add(itemId)
        val existing = values[itemId]
        values[itemId] = existing?.copy(rawType = "isString", stringValue = text, intValue = null, floatValue = null)
            ?: DecodedVariable(
                id = itemId,
                name = "",
                varType = "",
                varSize = text.length,
                rawType = "isString",
                intValue = null,
                floatValue = null,
                stringValue = text,
            )
        notifyChanged(itemId)
        return true
    }
}
