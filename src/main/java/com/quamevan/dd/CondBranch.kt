/*
 * Describes one CondVal branch; every field is optional, and child lets branches nest.
 */
package com.quamevan.dd

data class CondBranch(
    val sectionTrue: Boolean? = null,
    val whenExpr: List<ExprToken>? = null,
    val isDefault: Boolean = false,
    val value: Long? = null,
    val child: CondVal? = null,
)
