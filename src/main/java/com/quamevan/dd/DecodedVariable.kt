/*
 * Holds one decoded variable; intValue, floatValue and stringValue are each nullable.
 */
package com.quamevan.dd

data class DecodedVariable(
    val id: Int,
    val name: String,
    val varType: String,
    val varSize: Int,
    val rawType: String,
    val intValue: Long?,
    val floatValue: Double?,
    val stringValue: String?
)
