/*
 * Orders ArraySection values ascending by order, using that field's compareTo.
 */
package com.quamevan.dd

internal class ArraySectionOrderComparator : kotlin.Comparator<ArraySection> {
    override fun compare(a: ArraySection, b: ArraySection): Int =
        a.order.compareTo(b.order)
}
