package com.quamevan.dd.hart.slave

/** 一条收到但未被响应的报文。 */
class IgnoredFrame(
    val atMs: Long,
    val command: Int,
    val address: ByteArray,
    val data: ByteArray,
    val raw: ByteArray = ByteArray(0),
    val preambleCount: Int = 0
)
