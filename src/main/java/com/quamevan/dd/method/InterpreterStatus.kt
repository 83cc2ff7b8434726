/*
 * Maps interpreter statuses to Int codes and back.
 */
package com.quamevan.dd.method

enum class InterpreterStatus(val code: Int) {
    INVALID(0),
    OK(1),
    PARSE_ERROR(2),
    EXECUTION_ERROR(3),
    UNKNOWN_ERROR(4),
    ABORTED(5);

    companion object {
        /**
         * Unmatched codes such as 9 fall back to UNKNOWN_ERROR instead of throwing.
         */
        fun fromCode(code: Int): InterpreterStatus {
            return entries.firstOrNull { it.code == code } ?: UNKNOWN_ERROR
        }
    }
}
