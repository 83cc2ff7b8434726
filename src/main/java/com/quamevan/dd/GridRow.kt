/*
 * A labelled grid row that holds its cells; GridDef keeps these in rows.
 */
package com.quamevan.dd

data class GridRow(val label: String, val cells: List<GridCell>)
