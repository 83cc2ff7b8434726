/*
 * Item content is either direct menu entries or a conditional; each branch holds further chunks,
 * so chunks nest into a tree.
 */
package com.quamevan.dd

sealed class ItemChunk {
    data class Direct(val items: List<MenuEntry>) : ItemChunk()
    data class Conditional(
        val kind: CondKind,
        val expr: List<ExprToken>,
        val branches: List<ItemBranch>,
    ) : ItemChunk()
}
