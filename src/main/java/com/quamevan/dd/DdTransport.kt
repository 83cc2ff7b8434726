package com.quamevan.dd

/**
 * DdTransactionRuntime 的传输接口：发送一帧请求并返回应答。
 */
interface DdTransport {
    /**
     * 单次命令传输：以 [request] 为请求负载，返回应答负载与帧层状态（[DdTransportResult]）。
     */
    fun transact(command: Int, request: ByteArray): DdTransportResult
}
