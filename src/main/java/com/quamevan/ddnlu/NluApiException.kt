/*
 * Failure of an NLU API call, with an optional HTTP status code.
 */
package com.quamevan.ddnlu

class NluApiException(message: String, val code: Int = 0, cause: Throwable? = null) : Exception(message, cause)
