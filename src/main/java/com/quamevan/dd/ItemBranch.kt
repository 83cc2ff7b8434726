/*
 * One branch of an item conditional; every field has a default, so ItemBranch() has no flag, no
 * expression, no default marker and no chunks.
 */
package com.quamevan.dd

data class ItemBranch(
    val sectionTrue: Boolean? = null,
    val whenExpr: List<ExprToken>? = null,
    val isDefault: Boolean = false,
    val chunks: List<ItemChunk> = emptyList(),
)
