/*
 * Holds a response code's integer value, type, description and help text.
 */
package com.quamevan.dd

data class CommandResponseCode(
    val value: Int,
    val type: Int,
    val desc: String,
    val help: String
)
