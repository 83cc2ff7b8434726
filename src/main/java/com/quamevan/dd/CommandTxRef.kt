package com.quamevan.dd

// A transaction number paired with the number of its owning command.
data class CommandTxRef(
    val command: Long,
    val transaction: Long,
)
