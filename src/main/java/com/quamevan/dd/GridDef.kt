/*
 * Describes a grid by id, name and label, with column headings and rows of cells.
 */
package com.quamevan.dd

data class GridDef(
    val id: Int,
    val name: String,
    val label: String,
    val columnLabels: List<String>,
    val rows: List<GridRow>,
)
