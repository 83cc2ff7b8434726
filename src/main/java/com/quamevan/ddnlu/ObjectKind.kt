package com.quamevan.ddnlu

/** Object kinds referenced by the prompt pack, each with its short code. */
enum class ObjectKind(val code: String) {
    MENU("M"),
    VARIABLE("v"),
    /**
     * Differs from MENU's code only by case, so code matching must stay case-sensitive.
     */
    METHOD("m"),
    EDIT("e"),
    ARRAY("a"),
    CHART("c")
}
