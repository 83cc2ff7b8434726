/*
 * Possible answers to a UI request: ok, aborted, a selected index, or input bytes.
 */
package com.quamevan.dd.method

sealed interface MethodUiResult {
    data object Ok : MethodUiResult
    data object Aborted : MethodUiResult
    data class Selected(val index: Int) : MethodUiResult
    data class Input(val value: ByteArray) : MethodUiResult
}
