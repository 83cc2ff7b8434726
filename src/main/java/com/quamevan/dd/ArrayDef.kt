/*
 * Holds an array's elements, with an optional condition and sections that default to empty.
 */
package com.quamevan.dd

data class ArrayDef(
    val id: Int,
    val name: String,
    val elements: List<ArrayElement>,
    val condition: CondVal? = null,
    val sections: List<ArraySection> = emptyList(),
)
