package com.quamevan.dd.hart.slave

/**
 * 从机身份/地址/参数配置。
 *
 * @param longAddress 5 字节 Unique Long Address；为空时由 [identity] 派生
 * @param pollingAddress 轮询地址（0..63）
 * @param preambles 本机响应帧前导字节数（0..20）
 * @param acceptShortFrames 是否响应短帧
 * @param transactionOverrides transaction 号覆盖
 * @param identity Cmd0 身份响应字段
 * @param responseDelayMs 应答延迟（0..500ms）
 */
class SlaveDeviceConfig(
    longAddress: ByteArray? = null,
    val pollingAddress: Int = 0,
    val preambles: Int = 5,
    val acceptShortFrames: Boolean = true,
    val transactionOverrides: Map<Int, Long> = emptyMap(),
    val identity: SlaveIdentity? = null,
    val responseDelayMs: Int = 200
) {
    /**
     * An explicit longAddress wins over the identity's, and either is copied, so later changes to
     * the caller's array never reach this config.
     */
    val longAddress: ByteArray = (longAddress
        ?: identity?.longAddress
        ?: throw IllegalArgumentException("必须提供 longAddress 或 identity")).copyOf()

    init {
        // Checked after choosing the source, so an explicit address of the wrong length fails
        // here.
        require(this.longAddress.size == 5) { "长地址必须是 5 字节：${this.longAddress.size}" }
        require(pollingAddress in 0..63) { "轮询地址必须在 0..63：$pollingAddress" }
        require(preambles in 0..20) { "前导字节数必须在 0..20：$preambles" }
        require(responseDelayMs in 0..500) { "应答延迟必须在 0..500ms：$responseDelayMs" }
    }
}
