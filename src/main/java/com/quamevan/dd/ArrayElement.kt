/*
 * Describes one array element by index, name, description and menu references.
 */
package com.quamevan.dd

data class ArrayElement(
    val index: Int,
    val name: String,
    val desc: String,
    val refs: List<MenuRef>,
)
