/*
 * Groups elements under an order number and a whenTrue flag that may be null.
 */
package com.quamevan.dd

data class ArraySection(
    val whenTrue: Boolean?,
    val order: Int,
    val elements: List<ArrayElement>,
)
