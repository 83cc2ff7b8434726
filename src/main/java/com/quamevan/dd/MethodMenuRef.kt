/*
 * Pairs a DdMenuSession with a label string for one method menu reference.
 */
package com.quamevan.dd

data class MethodMenuRef(
    val session: DdMenuSession,
    val label: String
)
