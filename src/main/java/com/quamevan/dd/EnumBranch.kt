package com.quamevan.dd

/** A branch of a conditional enum chunk. */
data class EnumBranch(
    val sectionTrue:    Boolean?         = null,
    val whenExpr:       List<ExprToken>? = null,
    val isDefault:      Boolean          = false,
    val enums:          List<VariableEnum> = emptyList(),
    val child:          EnumChunk.Conditional? = null
)
