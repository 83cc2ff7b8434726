/*
 * Declares the callbacks that NativeMethodVm hands to the native execute call through
 * NativeMethodHostAdapter. They cover variable reads and writes, reference and name lookup,
 * command sends, dialogs, abort polling and text lookups. Most calls return an Int status and pass
 * results back through arrays the caller supplies, while the lookup calls return a nullable array.
 */
package com.quamevan.dd.method

internal interface NativeMethodHost {
    /**
     * The value goes into out rather than being returned, and the Int is only the status.
     */
    fun readVar(itemId: Long, out: LongArray): Int
    fun writeVar(itemId: Long, type: Int, i64: Long, dbl: Double): Int
    fun resolveRef(kind: Int, itemId: Long, index: Int): Long
    fun send(command: Int, transaction: Int, status: ByteArray, moreStatus: ByteArray, moreInfo: ByteArray, moreInfoSize: IntArray): Int
    fun uiAcknowledge(text: ByteArray, itemIds: LongArray): Int
    fun uiSelect(text: ByteArray, itemIds: LongArray, choices: ByteArray, selectionOut: IntArray): Int
    fun uiInput(title: ByteArray, text: ByteArray, itemId: Long, itemIds: LongArray, initialValue: ByteArray, valueType: Int, valueOut: ByteArray, valueLenOut: IntArray): Int
    fun uiMenu(menuId: Long, buttonCount: Int, buttonText: ByteArray, selectionOut: IntArray): Int
    /**
     * The delayMillis default of 0 is declared here and overrides inherit it, since Kotlin does
     * not let an override redeclare a default.
     */
    fun uiMessage(text: ByteArray, dialogType: Int, abortOnly: Boolean, dynamic: Boolean, itemIds: LongArray, delayMillis: Int = 0): Int
    fun isAbortRequested(): Boolean
    fun readVarBytes(itemId: Long): ByteArray?
    fun formatVar(itemId: Long): ByteArray?
    fun formatNamed(name: ByteArray, maxLen: Int): ByteArray? = null
    fun readVarIntArray(itemId: Long): IntArray?
    fun readVarLongArray(itemId: Long): LongArray?
    fun readVarDoubleArray(itemId: Long): DoubleArray?
    fun writeVarBytes(itemId: Long, value: ByteArray): Int
    fun writeVarIntArray(itemId: Long, value: IntArray): Int
    fun writeVarLongArray(itemId: Long, value: LongArray): Int
    fun writeVarDoubleArray(itemId: Long, value: DoubleArray): Int
    fun dictionaryString(dictId: Long, maxLen: Int): ByteArray?

    fun methodSource(methodId: Long): ByteArray?
    fun resolveName(name: ByteArray, out: LongArray): Int
    fun saveValues(): Int

    fun responseCodeString(command: Int, code: Int, maxLen: Int): ByteArray?

    fun abortText(command: Int, code: Int, maxLen: Int): ByteArray?
    fun enumString(itemId: Long, value: Int, maxLen: Int): ByteArray?
}
