/*
 * Contract that turns a MethodUiRequest directly into a returned MethodUiResult.
 */
package com.quamevan.dd.method

interface DdMethodUiHandler {
    fun handle(request: MethodUiRequest): MethodUiResult
}
