package com.quamevan.dd

/** One flattened conditional section, in evaluation order. */
data class EnumSection(
    val whenTrue: Boolean?,
    val order:    Int,
    val enums:    List<VariableEnum>,
    val child:    CondVal? = null,            // a nested conditional
    val childSections: List<EnumSection> = emptyList()  // that conditional's own flattened body
)
