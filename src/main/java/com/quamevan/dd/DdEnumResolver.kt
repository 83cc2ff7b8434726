/*
 * Flattens enum chunks into the entries valid for the current variable store. Direct runs are
 * copied, and conditional chunks choose a branch through DdCondition. A branch that carries a
 * nested conditional is resolved recursively in place of its own enums. When a condition names a
 * variable absent from the store the choice cannot be made, so every branch is appended rather
 * than none. The collected list is then deduplicated by value.
 */
package com.quamevan.dd

/**
 * Resolves conditional enum values.
 *
 * Walks the whole chunk sequence and appends whichever enum runs are valid
 * for the current variable state.
 */
object DdEnumResolver {

    /** Resolve chunks into enumeration entries. */
    fun resolve(chunks: List<EnumChunk>, store: DdVariableStore): List<VariableEnum> {
        val selected = mutableListOf<VariableEnum>()
        chunks.forEach { append(it, store, selected) }
        return dedup(selected)
    }

    private fun append(chunk: EnumChunk, store: DdVariableStore, out: MutableList<VariableEnum>) {
        when (chunk) {
            is EnumChunk.Direct -> out += chunk.enums
            is EnumChunk.Conditional -> appendConditional(chunk, store, out)
        }
    }

    private fun appendConditional(
        chunk: EnumChunk.Conditional,
        store: DdVariableStore,
        out: MutableList<VariableEnum>,
    ) {
        when (chunk.kind) {
            // DIRECT tests nothing: only the first branch is used, and an empty branch list adds
            // nothing.
            CondKind.DIRECT -> chunk.branches.firstOrNull()?.let { appendBranch(it, store, out) }
            CondKind.IF -> {
                if (hasMissingRefs(chunk.expr, store)) {
                    chunk.branches.forEach { appendBranch(it, store, out) }
                    return
                }
                // An unresolved truth counts as false, and a branch with a null section flag is
                // the fallback; e.g. truth false with branches [true, null] picks the null one.
                val truth = DdCondition.truthValue(chunk.expr, store) ?: false
                val branch = chunk.branches.firstOrNull { it.sectionTrue == truth }
                    ?: chunk.branches.firstOrNull { it.sectionTrue == null }
                branch?.let { appendBranch(it, store, out) }
            }
            CondKind.SELECT -> {
                val exprResolved = !hasMissingRefs(chunk.expr, store)
                var whenMissing = false
                var matched: EnumBranch? = null
                var defaultBranch: EnumBranch? = null
                if (exprResolved) {
                    for (branch in chunk.branches) {
                        if (branch.whenExpr == null) {
                            // Branches without a WHEN never match; only the first default among
                            // them is kept.
                            if (branch.isDefault && defaultBranch == null) defaultBranch = branch
                            continue
                        }
                        if (hasMissingRefs(branch.whenExpr, store)) {
                            // A WHEN that cannot be evaluated is skipped but recorded, since it
                            // might have matched.
                            whenMissing = true
                            continue
                        }
                        if (DdCondition.selectMatches(chunk.expr, branch.whenExpr, store)) {
                            matched = branch
                            break
                        }
                    }
                }
                val branch = matched ?: defaultBranch
                // A real match is always used, but the default only when no WHEN was skipped; e.g.
                // WHENs [missing, 3], selector 5 and a default append every branch. A selector
                // that cannot be evaluated leaves both null and also appends all.
                if (branch != null && (!whenMissing || branch !== defaultBranch)) {
                    appendBranch(branch, store, out)
                } else {
                    // Undecidable selection: append every branch.
                    chunk.branches.forEach { appendBranch(it, store, out) }
                }
            }
        }
    }

    private fun appendBranch(branch: EnumBranch, store: DdVariableStore, out: MutableList<VariableEnum>) {
        val nested = branch.child
        if (nested != null) appendConditional(nested, store, out) else out += branch.enums
    }

    /** True when a variable reference token (kind 24 or 27) points at a variable missing from [store]. */
    private fun hasMissingRefs(tokens: List<ExprToken>, store: DdVariableStore): Boolean =
        tokens.any { token ->
            (token.kind == 24 || token.kind == 27) &&
                store.get(token.varId) == null
        }

    /** Keep enum runs unique by numeric value so later branches cannot duplicate rows already shown. */
    private fun dedup(items: List<VariableEnum>): List<VariableEnum> {
        if (items.size <= 1) return items
        val out = mutableListOf<VariableEnum>()
        val indexByValue = HashMap<Any, Int>()
        for (item in items) {
            // Each value keeps the slot of its first appearance, e.g. [1 blank, 2 'A', 1 'B']
            // becomes [1 'B', 2 'A'].
            val existingIndex = indexByValue[item.value]
            if (existingIndex == null) {
                indexByValue[item.value] = out.size
                out += item
            } else if (out[existingIndex].desc.isEmpty() && item.desc.isNotEmpty()) {
                // Prefer a later entry with a description over an earlier one without.
                out[existingIndex] = item
            }
        }
        return out
    }
}
