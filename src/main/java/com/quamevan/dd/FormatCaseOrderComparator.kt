/*
 * Orders FormatCase values ascending by order, using that field's compareTo.
 */
package com.quamevan.dd

internal class FormatCaseOrderComparator : kotlin.Comparator<FormatCase> {
    override fun compare(a: FormatCase, b: FormatCase): Int =
        a.order.compareTo(b.order)
}
