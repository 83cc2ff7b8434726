/*
 * Callbacks a MethodVm's execute receives as host: UI requests, command sending, method source
 * lookup, name and reference resolution, typed variable reads and writes, string lookups, value
 * saving and an abort check.
 */
package com.quamevan.dd.method

interface MethodHost {
    fun ui(request: MethodUiRequest): MethodUiResult

    /**
     * Returns an Int status; the array arguments are mutable, so the host can fill them, such as
     * moreInfoSize, for the caller.
     */
    fun send(
        command: Int,
        transaction: Int,
        status: ByteArray,
        moreStatus: ByteArray,
        moreInfo: ByteArray,
        moreInfoSize: IntArray
    ): Int

    fun methodSource(methodId: Long): ByteArray?

    fun resolveName(name: ByteArray, out: LongArray): Int

    fun resolveRef(kind: Int, itemId: Long, index: Int): Long

    fun readVar(itemId: Long, out: LongArray): Int

    fun writeVar(itemId: Long, type: Int, i64: Long, dbl: Double): Int

    fun readVarBytes(itemId: Long): ByteArray?

    fun readVarIntArray(itemId: Long): IntArray?

    fun readVarLongArray(itemId: Long): LongArray?

    fun readVarDoubleArray(itemId: Long): DoubleArray?

    fun writeVarBytes(itemId: Long, value: ByteArray): Int

    fun writeVarIntArray(itemId: Long, value: IntArray): Int

    fun writeVarLongArray(itemId: Long, value: LongArray): Int

    fun writeVarDoubleArray(itemId: Long, value: DoubleArray): Int

    fun dictionaryString(dictId: Long, maxLen: Int): ByteArray

    /**
     * Each lookup from here through abortText returns null unless overridden, so callers must cope
     * with a missing string.
     */
    fun formatVar(itemId: Long): ByteArray? = null

    fun formatNamed(name: ByteArray, maxLen: Int): ByteArray? = null

    fun enumString(itemId: Long, value: Int, maxLen: Int): ByteArray? = null

    fun responseCodeString(command: Int, code: Int, maxLen: Int): ByteArray? = null

    fun abortText(command: Int, code: Int, maxLen: Int): ByteArray? = null

    /**
     * Returns 0 unless an implementation overrides it.
     */
    fun saveValues(): Int = 0

    fun isAbortRequested(): Boolean
}
