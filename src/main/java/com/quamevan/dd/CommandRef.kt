/*
 * Reference given by type, id and member, with a list of tokens as its index.
 */
package com.quamevan.dd

data class CommandRef(
    val type: Int,
    val id: Int,
    val member: Int,
    val index: List<CommandToken>,
)
