package com.quamevan.dd

// One write batch: a command/transaction pair and the dirty variables to send with it.
data class DdWriteBatch(
    val command: Long,
    val transaction: Long,
    val itemIds: List<Int>,
)
