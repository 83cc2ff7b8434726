/*
 * Runs method execution against either the caller's primary variable store (shared) or a private
 * store seeded from given values (sandbox). In shared mode writes land directly in the primary
 * store, so callers see them through forwarded change and clean listeners. In sandbox mode
 * listeners are never attached, and callers collect results afterwards through changedValues.
 * Instances come only from the two factory functions.
 */
package com.quamevan.dd

import java.util.function.IntConsumer

/**
 * Cache target for method execution.
 */
class MethodStore private constructor(
    val mode: MethodCacheMode,
    val store: DdVariableStore
) {
    /**
     * Holds the Kotlin wrapper so the same function object can later be removed from the store.
     */
    private var changeListener: ((Int) -> Unit)? = null
    private var cleanListener: ((Int) -> Unit)? = null

    fun attachChangeListener(listener: IntConsumer?) {
        // A null listener returns early and leaves any previously attached listener in place.
        if (mode != MethodCacheMode.SHARED || listener == null) return
        changeListener?.let { store.removeChangeListener(it) }
        changeListener = { id: Int -> listener.accept(id) }
        store.addChangeListener(changeListener!!)
    }

    fun attachCleanListener(listener: IntConsumer?) {
        if (mode != MethodCacheMode.SHARED || listener == null) return
        cleanListener?.let { store.removeCleanListener(it) }
        cleanListener = { id: Int -> listener.accept(id) }
        store.addCleanListener(cleanListener!!)
    }

    fun detachChangeListener() {
        changeListener?.let { store.removeChangeListener(it) }
        changeListener = null
        cleanListener?.let { store.removeCleanListener(it) }
        cleanListener = null
    }

    fun changedValues(): Map<Int, DecodedVariable> {
        if (mode == MethodCacheMode.SHARED) return emptyMap()
        val out = mutableMapOf<Int, DecodedVariable>()
        for (id in store.dirtyIds()) {
            val intId = id.toInt()
            store.get(intId)?.let { out[intId] = it }
        }
        return out
    }

    companion object {
        @JvmStatic
        fun shared(primary: DdVariableStore): MethodStore {
            return MethodStore(MethodCacheMode.SHARED, primary)
        }

        @JvmStatic
        fun sandbox(initialValues: Map<Int, DecodedVariable>?): MethodStore {
            val cache = DdVariableStore()
            initialValues?.values?.forEach { cache.set(it) }
            return MethodStore(MethodCacheMode.SANDBOX, cache)
        }
    }
}
