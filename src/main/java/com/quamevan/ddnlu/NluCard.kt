/*
 * Typed actions that an interpretation can offer: write, read, navigate, method or edit. Each
 * variant carries the pack entry's label and path plus its own ID. Write also holds the resolved
 * text, number, unit, type and matched enum value.
 */
package com.quamevan.ddnlu

sealed class NluCard {
    abstract val label: String
    abstract val path: String

    data class Write(
        override val label: String,
        override val path: String,
        val variableId: Int,
        val valueText: String,
        val valueNumber: Double?,
        val unit: String,
        val variableType: String,
        val enumValue: Int?,
    ) : NluCard()

    data class Read(override val label: String, override val path: String, val variableId: Int) : NluCard()
    data class Navigate(override val label: String, override val path: String, val menuId: Int) : NluCard()
    data class Method(override val label: String, override val path: String, val methodId: Int, val help: String) : NluCard()
    data class Edit(override val label: String, override val path: String, val editId: Int) : NluCard()
}
