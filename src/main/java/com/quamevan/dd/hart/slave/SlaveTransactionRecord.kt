/*
 * Records one simulated command exchange; ok is derived from responseCode, and because
 * responseFrame is nullable, a record can exist without a reply frame.
 */
package com.quamevan.dd.hart.slave

/**
 * 一次仿真事务：命令、请求、响应码、响应字段、写成功变量 id。
 */
class SlaveTransactionRecord(
    val sequence: Long,
    val atMs: Long,
    val command: Int,
    val commandName: String,
    val transaction: Long,
    val requestData: ByteArray,
    val requestFrame: ByteArray,
    val requestPreambleCount: Int = 0,
    val responseCode: Int,
    val replyData: ByteArray,
    val responseFrame: ByteArray?,
    val changedVariableIds: List<Int>,
    val note: String
) {
    val ok: Boolean get() = responseCode == 0
}
