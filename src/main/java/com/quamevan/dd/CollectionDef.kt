/*
 * Lists a collection's members, with an optional conditional member list that defaults to null.
 */
package com.quamevan.dd

data class CollectionDef(
    val id: Int,
    val name: String,
    val members: List<CollectionMember>,
    val membersCond: CondValue<List<CollectionMember>>? = null,
)
