package com.quamevan.dd

/** 属性 VALUE（标量）的分支：当前分支取值 [node]。 */
data class CondValueBranch<T>(
    val sectionTrue: Boolean? = null,
    val whenExpr: List<ExprToken>? = null,
    val isDefault: Boolean = false,
    /** 本分支的值。 */
    val node: CondValue<T>? = null,
)
