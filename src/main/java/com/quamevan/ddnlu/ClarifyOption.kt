/*
 * One selectable answer in a Clarify, carrying kind, id, label and path.
 */
package com.quamevan.ddnlu

data class ClarifyOption(val kind: String, val id: Int, val label: String, val path: String)
