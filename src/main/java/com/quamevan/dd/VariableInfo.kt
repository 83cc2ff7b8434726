/*
 * Holds one variable's metadata as an immutable data class: identity, text, type, enums, optional
 * conditional values and action lists keyed by name. Flags and edit-action lists are derived from
 * classBits and actions on each read, and withDisplayFormat returns a changed copy.
 */
package com.quamevan.dd

/**
 * handlingAnyWritable defaults to writableHint, and a default classBits of 0 makes both isDynamic
 * and isLocal false.
 */
data class VariableInfo(
    val id: Int,
    val name: String,
    val label: String,
    val help: String,
    val type: String,
    val size: Int,
    val unit: String,
    val handling: Long,
    val writableHint: Boolean,
    val handlingCondition: CondVal? = null,
    val enums: List<VariableEnum>,
    val rangeText: String  = "",
    val displayFormat: String = "",
    val displayFormatNode: FormatNode? = null,
    val timeScale: Int     = -1,
    val indexArrayId: Int  = 0,
    val scalingExpr: List<ExprToken>? = null,
    val scalingCond: CondValue<List<ExprToken>>? = null,
    val unitCond: CondValue<String>? = null,
    val editFormatCond: CondValue<String>? = null,
    val classCond: CondValue<Long>? = null,
    val validity: CondVal? = null,
    val enumCondition: CondVal? = null,
    val enumSections: List<EnumSection> = emptyList(),
    val enumSelector: List<ExprToken>? = null,
    val enumCases: List<EnumCase> = emptyList(),
    val enumChunks: List<EnumChunk> = emptyList(),
    val defaultValue: Double? = null,
    val minValue:     Double? = null,
    val maxValue:     Double? = null,
    val handlingAnyWritable: Boolean = writableHint,
    val classBits: Long = 0,
    // Action lists keyed by name.
    val actions: Map<String, List<Long>> = emptyMap(),
    val actionConds: Map<String, CondValue<List<Long>>> = emptyMap(),
) {
    // PRE_EDIT/POST_EDIT lists are read from [actions]; a missing entry yields an empty list.
    val preEditActions: List<Long> get() = actions["PRE_EDIT_ACTIONS"] ?: emptyList()
    val postEditActions: List<Long> get() = actions["POST_EDIT_ACTIONS"] ?: emptyList()
    /**
     * Tests bit 1 (mask 2); for classBits 0x1002 both this and isLocal are true.
     */
    val isDynamic: Boolean get() = (classBits and (1L shl 1)) != 0L
    /**
     * Tests bit 12 (mask 4096).
     */
    val isLocal: Boolean get() = (classBits and (1L shl 12)) != 0L
    /**
     * Every other field, including displayFormatNode, keeps its current value in the copy.
     */
    fun withDisplayFormat(format: String): VariableInfo = copy(displayFormat = format)
}
