package com.quamevan.dd

/**
 * Reachability path metadata.
 */
data class ReachablePath(
    val menuId: Int,
    val path: String,
    val inCurrentLayer: Boolean = false,
    val via: String = "menu"
)
