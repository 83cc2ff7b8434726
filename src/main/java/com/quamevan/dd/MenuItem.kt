/*
 * Pairs an integer qual value with its ordered list of menu references.
 */
package com.quamevan.dd

data class MenuItem(val qual: Int, val refs: List<MenuRef>)
