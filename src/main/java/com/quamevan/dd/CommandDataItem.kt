/*
 * One command data entry holding type, kind, flags, a Long mask, value, float constant and
 * references.
 */
package com.quamevan.dd

data class CommandDataItem(
    val type: Int,
    val kind: String,
    val flags: Int,
    val mask: Long,
    val value: Int,
    val fconst: Float,
    val refs: List<CommandRef>,
)
