/*
 * Pairs a kind with expression tokens and branches, both empty by default.
 */
package com.quamevan.dd

data class CondVal(val kind: CondKind, val expr: List<ExprToken> = listOf(), val branches: List<CondBranch> = listOf())
