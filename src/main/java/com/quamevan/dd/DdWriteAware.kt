/*
 * Declares sending a write command's request bytes and returning a transport result.
 */
package com.quamevan.dd

interface DdWriteAware {
    fun transactWrite(command: Int, request: ByteArray, expectedReplyBytes: Int): DdTransportResult
}
