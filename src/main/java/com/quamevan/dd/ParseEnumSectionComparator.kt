/*
 * Orders EnumSection values ascending by order, using that field's compareTo.
 */
package com.quamevan.dd

internal class ParseEnumSectionComparator : kotlin.Comparator<EnumSection> {
    override fun compare(a: EnumSection, b: EnumSection): Int =
        a.order.compareTo(b.order)
}
