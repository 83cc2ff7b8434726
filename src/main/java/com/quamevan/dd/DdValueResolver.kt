/*
 * Evaluates a conditional value tree against the variable store and returns the leaf value it
 * reaches, recursing through nested branches. Direct nodes take the first branch that yields a
 * value. If nodes choose by the condition's truth. Select nodes take the first branch whose
 * when-expression matches, else the earliest default branch. Both direct and select fall back to
 * the first branch that yields a value.
 */
package com.quamevan.dd

object DdValueResolver {
    fun <T> resolve(node: CondValue<T>?, store: DdVariableStore): T? = walk(node, store)

    private fun <T> walk(node: CondValue<T>?, store: DdVariableStore): T? {
        if (node == null) return null
        return when (node) {
            is CondValue.Leaf<T> -> node.value
            is CondValue.Branches<T> -> when (node.kind) {
                CondKind.DIRECT -> branchValue(node.branches.firstOrNull(), store)
                    ?: firstBranchValue(node.branches, store)
                CondKind.IF -> {
                    // An undecidable condition uses the first branch with a value. Otherwise it
                    // takes the branch for that truth, then an unconditional branch, and gives
                    // null if neither yields.
                    val truth = DdCondition.truthValue(node.expr, store)
                    if (truth == null) {
                        firstBranchValue(node.branches, store)
                    } else {
                        branchValue(node.branches.firstOrNull { it.sectionTrue == truth }, store)
                            ?: branchValue(node.branches.firstOrNull { it.sectionTrue == null }, store)
                    }
                }
                CondKind.SELECT -> {
                    var firstWithoutWhen: CondValueBranch<T>? = null
                    var matched: CondValueBranch<T>? = null
                    // Stops at the first match. A branch without a when-expression is kept only if
                    // it is marked default, and only the earliest such branch.
                    for (branch in node.branches) {
                        val whenExpr = branch.whenExpr
                        if (whenExpr == null) {
                            if (branch.isDefault && firstWithoutWhen == null) {
                                firstWithoutWhen = branch
                            }
                        } else if (DdCondition.selectMatches(node.expr, whenExpr, store)) {
                            matched = branch
                            break
                        }
                    }
                    branchValue(matched ?: firstWithoutWhen, store) ?: firstBranchValue(node.branches, store)
                }
            }
        }
    }

    private fun <T> firstBranchValue(branches: List<CondValueBranch<T>>, store: DdVariableStore): T? =
        branches.firstNotNullOfOrNull { branchValue(it, store) }

    /**
     * A missing branch, or one without a node, yields null.
     */
    private fun <T> branchValue(branch: CondValueBranch<T>?, store: DdVariableStore): T? =
        branch?.node?.let { walk(it, store) }
}
