package com.quamevan.ddnlu

/** A rejected candidate card and the reason for its rejection. */
data class RejectedCard(
    val kind: String,
    val id: Int?,
    val reason: String
)
