package com.quamevan.dd

/** An enumeration case: its condition expression, its enums and its order. */
data class EnumCase(val whenExpr: List<ExprToken>, val enums: List<VariableEnum>, val order: Int = 0)
