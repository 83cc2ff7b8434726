/*
 * Orders EnumCase values ascending by order, using that field's compareTo.
 */
package com.quamevan.dd

internal class EnumCaseOrderComparator : kotlin.Comparator<EnumCase> {
    override fun compare(a: EnumCase, b: EnumCase): Int =
        a.order.compareTo(b.order)
}
