/*
 * Identifies a menu reference by type, id and member, with nullable index and target details.
 */
package com.quamevan.dd

data class MenuRef(
    val type: Int,
    val refTypeName: String?,
    val id: Int,
    val member: Int,
    val indexValue: Int?,
    val indexVarId: Int? = null,
    val targetTag: String?,
    val targetName: String?,
    val text: String? = null
)
