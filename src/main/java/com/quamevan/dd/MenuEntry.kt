/*
 * Menu entries are either a labelled leaf holding an item and its reference, or a nested submenu
 * node.
 */
package com.quamevan.dd

sealed class MenuEntry {
    data class Leaf(
        val item: MenuItem,
        val ref: MenuRef,
        val label: String,
        val bitMask: Int = 0,
        val labelOverride: String? = null
    ) : MenuEntry()

    data class SubMenu(val node: MenuNode) : MenuEntry()
}
