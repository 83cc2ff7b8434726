/*
 * Expands item chunks into a flat list of menu entries for the current variable store. Direct
 * chunks add their items, while a conditional chunk chooses at most one branch. That branch's
 * chunks are expanded back through append, so conditions can nest to any depth. An undecidable
 * condition never adds every branch: IF reads it as false and SELECT simply finds no match.
 */
package com.quamevan.dd

/**
 * 菜单条目递归解析器。
 * 条件按当前 [DdVariableStore] 决议：IF 取真/假分支，SELECT 匹配 WhenExpr 或取 default。
 */
object DdItemResolver {

    /** 全量解析入口。 */
    fun resolve(chunks: List<ItemChunk>, store: DdVariableStore): List<MenuEntry> =
        ArrayList<MenuEntry>().also { append(chunks, store, it) }

    private fun append(chunks: List<ItemChunk>, store: DdVariableStore, out: MutableList<MenuEntry>) {
        for (c in chunks) when (c) {
            is ItemChunk.Direct -> out.addAll(c.items)
            is ItemChunk.Conditional -> appendConditional(c, store, out)
        }
    }

    private fun appendConditional(cond: ItemChunk.Conditional, store: DdVariableStore, out: MutableList<MenuEntry>) {
        when (cond.kind) {
            CondKind.DIRECT -> {
                val b = cond.branches.firstOrNull() ?: return
                append(b.chunks, store, out)
            }

            CondKind.IF -> {
                // If no branch carries the resulting flag, nothing is added; unlike the enum
                // resolver, a branch with a null flag is not used as a fallback.
                val truth = DdCondition.truthValue(cond.expr, store) ?: false
                val b = cond.branches.firstOrNull { it.sectionTrue == truth } ?: return
                append(b.chunks, store, out)
            }

            CondKind.SELECT -> {
                // 未命中且缺 default 时不追加任何条目。
                var matched: ItemBranch? = null
                for (b in cond.branches) {
                    // WHEN branches are tested in order and the first hit wins. A default is only
                    // taken when no WHEN branch matches.
                    val matches = b.whenExpr != null && DdCondition.selectMatches(cond.expr, b.whenExpr, store)
                    if (matches) {
                        matched = b
                        break
                    }
                }
                val b = matched ?: cond.branches.firstOrNull { it.whenExpr == null && it.isDefault } ?: return
                append(b.chunks, store, out)
            }
        }
    }
}
