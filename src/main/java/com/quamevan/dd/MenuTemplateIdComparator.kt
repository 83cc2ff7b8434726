/*
 * Orders DdTextLoader.MenuTemplate values ascending by id; equal ids compare as zero.
 */
package com.quamevan.dd

internal class MenuTemplateIdComparator : kotlin.Comparator<DdTextLoader.MenuTemplate> {
    override fun compare(a: DdTextLoader.MenuTemplate, b: DdTextLoader.MenuTemplate): Int =
        a.id.compareTo(b.id)
}
