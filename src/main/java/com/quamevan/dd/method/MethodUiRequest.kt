/*
 * Defines the closed set of UI requests a method run can raise: acknowledgements, messages,
 * selections, value input and menus. Text travels as raw bytes, and item id arrays default to
 * empty.
 */
package com.quamevan.dd.method

import com.quamevan.dd.DdMenuSession
import com.quamevan.dd.VariableEnum

sealed interface MethodUiRequest {
    data class Acknowledge(val text: ByteArray, val itemIds: LongArray = longArrayOf()) : MethodUiRequest

    data class Message(
        val text: ByteArray,
        val dialogType: Int,
        val abortOnly: Boolean,
        val dynamic: Boolean,
        val itemIds: LongArray = longArrayOf(),
        val delayMillis: Int = 0,
    ) : MethodUiRequest

    data class Select(val text: ByteArray, val itemIds: LongArray, val choices: ByteArray) : MethodUiRequest

    /**
     * valueType defaults to 0, which no MethodValueType code matches, since those codes start at
     * 1.
     */
    data class Input(
        val title: ByteArray,
        val text: ByteArray,
        val itemId: Long,
        val initialValue: ByteArray,
        val enums: List<VariableEnum> = emptyList(),
        val valueType: Int = 0,
        val itemIds: LongArray = longArrayOf(),
    ) : MethodUiRequest

    /**
     * methodMenu is nullable and methodLabel defaults to empty.
     */
    data class Menu(
        val menuId: Long,
        val buttonCount: Int,
        val buttonText: ByteArray,
        val methodMenu: DdMenuSession? = null,
        val methodLabel: String = "",
    ) : MethodUiRequest
}
