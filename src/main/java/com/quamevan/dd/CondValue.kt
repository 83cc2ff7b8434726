package com.quamevan.dd

// A conditional value: either a leaf value or a set of branches selected by an expression.
sealed class CondValue<out T> {
    data class Leaf<T>(val value: T) : CondValue<T>()
    /**
     * Each branch has the same value type T as this node.
     */
    data class Branches<T>(val kind: CondKind, val expr: List<ExprToken>, val branches: List<CondValueBranch<T>>) : CondValue<T>()
}
