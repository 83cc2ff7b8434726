/*
 * Describes a model object with its text, plus optional conditional label and help.
 */
package com.quamevan.dd

data class DdObject(
    val id: Int,
    val tag: String,
    val name: String,
    val label: String,
    val help: String,
    val labelCond: CondValue<String>? = null,
    val helpCond: CondValue<String>? = null
)
