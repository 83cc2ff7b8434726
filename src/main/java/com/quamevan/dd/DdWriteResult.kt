/*
 * Pairs a write batch with its rc and a response code defaulting to 0.
 */
package com.quamevan.dd

data class DdWriteResult(
    val batch: DdWriteBatch,
    val rc: Int,
    val responseCode: Int = 0,
)
