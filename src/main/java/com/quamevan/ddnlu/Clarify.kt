package com.quamevan.ddnlu

/** A clarifying question together with the options that can be picked to answer it. */
data class Clarify(val question: String, val options: List<ClarifyOption>)
