/*
 * Formatted output is modelled as literal text, a condition with FormatBranch branches, or a
 * selector that picks among FormatCase entries.
 */
package com.quamevan.dd

sealed class FormatNode {
    data class Text(val value: String) : FormatNode()
    data class Conditional(
        val expr: List<ExprToken>,
        val branches: List<FormatBranch>,
    ) : FormatNode()

    /**
     * When no default text is passed, defaultText is null.
     */
    data class Selected(
        val selector: List<ExprToken>,
        val cases: List<FormatCase>,
        val defaultText: String? = null,
    ) : FormatNode()
}
