package com.quamevan.ddnlu

/** One object entry of a prompt pack with its attributes. */
data class PackEntry(
    val kind: ObjectKind,
    val id: Int,
    val label: String,
    val path: String,
    val writable: Boolean = false,
    val unit: String = "",
    val type: String = "",
    val enums: List<EnumItem> = emptyList(),
    val help: String = ""
)
