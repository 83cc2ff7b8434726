/*
 * Holds one menu node's identity, labels, root flags and child entries; SubMenu entries nest
 * further nodes, so menus form a tree.
 */
package com.quamevan.dd

data class MenuNode(
    val id: Int,
    val name: String,
    val label: String,
    val root: Boolean,
    val activeRoot: Boolean,
    val conditional: Boolean,
    val validity: CondVal? = null,
    val items: List<MenuEntry>,
    val itemChunks: List<ItemChunk>? = null,
    val labelCond: CondValue<String>? = null,
    val helpCond: CondValue<String>? = null
)
