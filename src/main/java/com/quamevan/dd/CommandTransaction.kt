/*
 * Bundles a numbered transaction's request and reply items, response codes, nested post-action
 * reference lists, and optional conditional response codes, defaulting to null.
 */
package com.quamevan.dd

data class CommandTransaction(
    val number: Long,
    val request: List<CommandDataItem>,
    val reply: List<CommandDataItem>,
    val rcodes: List<CommandResponseCode>,
    val postActions: List<List<CommandRef>>,
    val rcodesCond: CondValue<List<CommandResponseCode>>? = null,
)
