/*
 * Immutable data record holding a uiID, name, desc and kind string.
 */
package com.quamevan.dd

data class DisplayItem(
    val uiID: Int,
    val name: String,
    val desc: String,
    val kind: String
)
