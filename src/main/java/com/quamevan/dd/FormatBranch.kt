package com.quamevan.dd

/**
 * One output branch: the section-true value (true/false) it belongs to, its order and its
 * [FormatNode].
 */
data class FormatBranch(
    val whenTrue: Boolean?,
    val order: Int,
    val node: FormatNode
)
