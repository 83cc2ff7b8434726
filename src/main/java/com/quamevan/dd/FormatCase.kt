/*
 * Holds one case for a selection: a condition expression, its text and an integer order value.
 */
package com.quamevan.dd

data class FormatCase(
    val whenExpr: List<ExprToken>,
    val text: String,
    val order: Int,
)
