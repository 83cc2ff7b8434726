/*
 * Single-method interface, usable as a lambda, mapping a command and code to optional text.
 */
package com.quamevan.dd

fun interface MethodAbortTextProvider {
    fun text(command: Int, code: Int): String?
}
