/*
 * Pairs an InterpreterStatus with a builtin return code, which defaults to 0.
 */
package com.quamevan.dd.method

data class MethodResult(
    val status: InterpreterStatus,
    val builtinReturnCode: Int = 0,
) {
    val isOk: Boolean
        get() = status == InterpreterStatus.OK
}
