/*
 * Orders FormatBranch values ascending by order; equal orders compare as zero.
 */
package com.quamevan.dd

internal class FormatBranchOrderComparator : kotlin.Comparator<FormatBranch> {
    override fun compare(a: FormatBranch, b: FormatBranch): Int =
        a.order.compareTo(b.order)
}
