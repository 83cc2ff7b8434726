/*
 * Command record with a Long number, an operation name and its transactions.
 */
package com.quamevan.dd

data class CommandInfo(
    val id: Int,
    val name: String,
    val number: Long,
    val operation: String,
    val transactions: List<CommandTransaction>,
)
