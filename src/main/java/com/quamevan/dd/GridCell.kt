/*
 * Wraps the list of menu references held by one grid cell.
 */
package com.quamevan.dd

data class GridCell(val refs: List<MenuRef>)
