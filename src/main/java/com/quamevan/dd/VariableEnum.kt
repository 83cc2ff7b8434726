package com.quamevan.dd

/**
 * Enum item.
 */
data class VariableEnum(
    val value: Int,
    val desc: String,
    val help: String,
    val unitVarId: Int = 0,
    val unitValue: Int = 0
)
