/*
 * Wraps a MethodHost so that every callback the native VM makes runs inside safe, and any thrown
 * failure becomes a fixed fallback value instead of leaving the method. Value, lookup and command
 * calls forward their arguments unchanged. The ui calls build a MethodUiRequest, pass it to
 * host.ui and turn the MethodUiResult into UI_OK, UI_ABORTED or UI_ERROR, filling the caller's
 * out-arrays only on success. The adapter keeps no state besides the wrapped host.
 */
package com.quamevan.dd.method

/** Adapts a [MethodHost] to the native callback interface; host failures are logged and mapped to error values. */
internal class NativeMethodHostAdapter(private val host: MethodHost) : NativeMethodHost {
    override fun readVar(itemId: Long, out: LongArray): Int = safe(HOST_ERROR) { host.readVar(itemId, out) }
    override fun readVarBytes(itemId: Long): ByteArray? = safe(null) { host.readVarBytes(itemId) }
    override fun formatVar(itemId: Long): ByteArray? = safe(null) { host.formatVar(itemId) }
    override fun formatNamed(name: ByteArray, maxLen: Int): ByteArray? =
        safe(null) { host.formatNamed(name, maxLen) }
    override fun readVarIntArray(itemId: Long): IntArray? = safe(null) { host.readVarIntArray(itemId) }
    override fun readVarLongArray(itemId: Long): LongArray? = safe(null) { host.readVarLongArray(itemId) }
    override fun readVarDoubleArray(itemId: Long): DoubleArray? = safe(null) { host.readVarDoubleArray(itemId) }

    override fun writeVar(itemId: Long, type: Int, i64: Long, dbl: Double): Int =
        safe(HOST_ERROR) { host.writeVar(itemId, type, i64, dbl) }
    override fun writeVarBytes(itemId: Long, value: ByteArray): Int =
        safe(HOST_ERROR) { host.writeVarBytes(itemId, value) }
    override fun writeVarIntArray(itemId: Long, value: IntArray): Int =
        safe(HOST_ERROR) { host.writeVarIntArray(itemId, value) }
    override fun writeVarLongArray(itemId: Long, value: LongArray): Int =
        safe(HOST_ERROR) { host.writeVarLongArray(itemId, value) }
    override fun writeVarDoubleArray(itemId: Long, value: DoubleArray): Int =
        safe(HOST_ERROR) { host.writeVarDoubleArray(itemId, value) }

    /**
     * A failed lookup yields 0L rather than a status code, because the return value is the
     * resolved reference itself.
     */
    override fun resolveRef(kind: Int, itemId: Long, index: Int): Long =
        safe(0L) { host.resolveRef(kind, itemId, index) }

    /**
     * Unlike the other byte lookups, a failure here yields an empty array, not null, while a null
     * from the host still passes through unchanged.
     */
    override fun dictionaryString(dictId: Long, maxLen: Int): ByteArray? =
        safe(ByteArray(0)) { host.dictionaryString(dictId, maxLen) }

    override fun send(command: Int, transaction: Int, status: ByteArray, moreStatus: ByteArray, moreInfo: ByteArray, moreInfoSize: IntArray): Int =
        safe(HOST_ERROR) { host.send(command, transaction, status, moreStatus, moreInfo, moreInfoSize) }

    override fun methodSource(methodId: Long): ByteArray? = safe(null) { host.methodSource(methodId) }
    override fun resolveName(name: ByteArray, out: LongArray): Int =
        safe(HOST_ERROR) { host.resolveName(name, out) }
    override fun saveValues(): Int = safe(HOST_ERROR) { host.saveValues() }
    override fun responseCodeString(command: Int, code: Int, maxLen: Int): ByteArray? =
        safe(null) { host.responseCodeString(command, code, maxLen) }
    override fun abortText(command: Int, code: Int, maxLen: Int): ByteArray? =
        safe(null) { host.abortText(command, code, maxLen) }
    override fun enumString(itemId: Long, value: Int, maxLen: Int): ByteArray? =
        safe(null) { host.enumString(itemId, value, maxLen) }

    override fun uiAcknowledge(text: ByteArray, itemIds: LongArray): Int = safe(UI_ERROR) { resultCode(host.ui(MethodUiRequest.Acknowledge(text, itemIds))) }
    override fun uiMessage(text: ByteArray, dialogType: Int, abortOnly: Boolean, dynamic: Boolean, itemIds: LongArray, delayMillis: Int): Int =
        safe(UI_ERROR) { resultCode(host.ui(MethodUiRequest.Message(text, dialogType, abortOnly, dynamic, itemIds, delayMillis))) }
    override fun uiSelect(text: ByteArray, itemIds: LongArray, choices: ByteArray, selectionOut: IntArray): Int =
        safe(UI_ERROR) { host.ui(MethodUiRequest.Select(text, itemIds, choices)).let { result ->
            when (result) { is MethodUiResult.Selected -> { selectionOut[0] = result.index; UI_OK }; MethodUiResult.Aborted -> UI_ABORTED; else -> UI_ERROR }
        } }
    override fun uiInput(title: ByteArray, text: ByteArray, itemId: Long, itemIds: LongArray, initialValue: ByteArray, valueType: Int, valueOut: ByteArray, valueLenOut: IntArray): Int =
        safe(UI_ERROR) { host.ui(MethodUiRequest.Input(title, text, itemId, initialValue, valueType = valueType, itemIds = itemIds)).let { result ->
            when (result) { is MethodUiResult.Input -> { result.value.copyInto(valueOut, 0, 0, minOf(result.value.size, valueOut.size)); valueLenOut[0] = minOf(result.value.size, valueOut.size); UI_OK }; MethodUiResult.Aborted -> UI_ABORTED; else -> UI_ERROR }
        } }
    override fun uiMenu(menuId: Long, buttonCount: Int, buttonText: ByteArray, selectionOut: IntArray): Int =
        safe(UI_ERROR) { host.ui(MethodUiRequest.Menu(menuId, buttonCount, buttonText)).let { result ->
            when (result) { is MethodUiResult.Selected -> { selectionOut[0] = result.index; UI_OK }; MethodUiResult.Aborted -> UI_ABORTED; else -> UI_ERROR }
        } }
    /**
     * A failing host reads as no abort requested, so the failure by itself does not stop
     * execution.
     */
    override fun isAbortRequested(): Boolean = safe(false) { host.isAbortRequested() }

    /**
     * The acknowledge and message dialogs use this mapping, and any reply other than Aborted
     * counts as success. The when lists all four cases with no else, so adding a MethodUiResult
     * case breaks compilation here until it is mapped.
     */
    private fun resultCode(result: MethodUiResult): Int = when (result) {
        MethodUiResult.Ok -> UI_OK
        MethodUiResult.Aborted -> UI_ABORTED
        is MethodUiResult.Selected, is MethodUiResult.Input -> UI_OK
    }

    /**
     * Catches Throwable, so Errors as well as exceptions are logged with only their message and
     * replaced by default. Because the function is inline, the block runs without an extra lambda
     * object.
     */
    private inline fun <T> safe(default: T, block: () -> T): T =
        try { block() } catch (error: Throwable) {
            System.err.println("[ddvm] host callback failed: ${error.message}")
            default
        }

    companion object {
        private const val OK = 0
        private const val HOST_ERROR = -1
        /**
         * Unlike the host codes, the UI codes are not private, so other code can compare against
         * them.
         */
        const val UI_OK = 0
        const val UI_ERROR = -1
        /**
         * This is returned whenever the host answers Aborted. It stays distinct from UI_OK and
         * UI_ERROR so the caller can tell an abort from a failure.
         */
        const val UI_ABORTED = 243
    }
}
