/*
 * Contract for a closable engine that runs method source against a host.
 */
package com.quamevan.dd.method

interface MethodVm : AutoCloseable {
    override fun close()
    fun execute(methodId: Long, source: ByteArray, host: MethodHost): MethodResult
    fun requestAbort()
}
