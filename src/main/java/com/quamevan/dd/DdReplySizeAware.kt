package com.quamevan.dd

/** Transaction that takes a hint for the expected reply size. */
interface DdReplySizeAware {

    /**
     * expectedReplyBytes is a size hint for the reply.
     */
    fun transact(command: Int, request: ByteArray, expectedReplyBytes: Int): DdTransportResult
}
