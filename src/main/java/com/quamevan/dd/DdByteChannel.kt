package com.quamevan.dd

/**
 * 字节帧通道：发送完整请求帧、阻塞收整个响应帧。
 */
interface DdByteChannel {
    /** 发送完整请求帧。 */
    fun send(frame: ByteArray, timeoutMs: Int)
    /** 阻塞读一帧响应到 [dst]，返回读到的字节数。 */
    fun receive(dst: ByteArray): Int
    /** 丢弃发送/接收缓冲。 */
    fun clear()
}
