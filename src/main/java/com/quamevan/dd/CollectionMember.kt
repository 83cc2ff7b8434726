/*
 * One collection member, given by member id, index, name, description and menu references.
 */
package com.quamevan.dd

data class CollectionMember(
    val memberId: Int,
    val index: Int,
    val name: String,
    val desc: String,
    val refs: List<MenuRef>,
)
