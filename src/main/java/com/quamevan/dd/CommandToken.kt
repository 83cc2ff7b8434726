/*
 * Stores one token's element type, opcode, integer and floating constants, variable id, nullable
 * text.
 */
package com.quamevan.dd

data class CommandToken(
    val elemType: Int,
    val opCode: Int,
    val constValue: Long,
    val fconst: Double,
    val varId: Int,
    val text: String?
)
