/*
 * Emulates a HART slave driven by a DD model. Bytes passed to feed are buffered and split into
 * request frames, and frames for other addresses are dropped. Each remaining frame is matched to a
 * command transaction, its request data is decoded into the variable store, and the reply body is
 * encoded from that store. Variables start from DD defaults, then identity values are written over
 * them, and the user setters change the same store between requests. Every handled frame,
 * including error replies, goes into a bounded history and to the optional listener.
 */
package com.quamevan.dd.hart.slave

import com.quamevan.dd.CommandInfo
import com.quamevan.dd.CommandTransaction
import com.quamevan.dd.DdModel
import com.quamevan.dd.DdVariableStore
import com.quamevan.dd.DecodedVariable
import com.quamevan.dd.VariableInfo
import com.quamevan.dd.hart.HartFrameCodec

/**
 * HART 从站核心。用户提供 DD 模型 + [SlaveDeviceConfig]，本类负责：
 *
 * - 流式解析 master 请求帧并校验寻址
 * - 按请求数据自动选择匹配的命令事务
 * - 经 [DdWireCodec] 解码请求、编码为响应体
 * - 由 [DdVariableStore] 持有变量当前值，便于用户随时查看/修改
 * - 维护最近通信记录，可选 listener 实时回调
 */
class HartSlave(
    val model: DdModel,
    val config: SlaveDeviceConfig,
    private val codec: DdWireCodec,
    val store: DdVariableStore = DdVariableStore(),
    private val listener: SlaveListener? = null,
    private val ignoredListener: SlaveIgnoredFrameListener? = null
) {
    /**
     * Unparsed bytes carried over between feed calls, such as a frame split across two calls.
     */
    private var input = ByteArray(0)
    /**
     * Incremented once per recorded transaction, so records are numbered in handling order.
     */
    private var sequence = 0L

    /**
     * Holds at most MAX_HISTORY records, and the oldest is dropped first.
     */
    private val history = ArrayDeque<SlaveTransactionRecord>()

    /**
     * Returns a snapshot, so later records do not appear in a list the caller already holds.
     */
    fun transactions(): List<SlaveTransactionRecord> = history.toList()
    fun variables(): List<VariableInfo> = model.variables.values.toList()

    /** 通用命令 0 应答里写给主站的通用版本（应用设备标识时按 DD 推导）。 */
    var universalRevision: Int = 0
        private set

    /**
     * Runs after universalRevision's initializer, so the value set by applyIdentity is not reset
     * to 0 afterwards.
     */
    init {
        resetToDefaults()
    }

    /** 向从站输入 master 发来的字节流，返回需发回总线的响应帧列表。 */
    fun feed(bytes: ByteArray, atMs: Long): List<ByteArray> {
        if (bytes.isEmpty()) return emptyList()
        // Copies the first chunk so that later changes to the caller's array cannot alter the
        // buffer.
        input = if (input.isEmpty()) bytes.copyOf() else input + bytes
        // Keeps only the newest 8192 bytes. For example, a 9000-byte buffer loses its first 808
        // bytes, which can cut a frame at the front.
        if (input.size > MAX_BUFFER_BYTES) {
            input = input.copyOfRange(input.size - MAX_BUFFER_BYTES, input.size)
        }

        val responses = mutableListOf<ByteArray>()
        var offset = 0
        // A parsed frame moves offset past it. Otherwise offset moves to the parser's resume
        // point, and needMore stops the loop so the incomplete tail is kept.
        while (offset < input.size) {
            val parsed = HartFrameCodec.parseNextRequest(input, offset)
            val frame = parsed.frame
            if (frame != null) {
                offset = parsed.nextOffset
                // The frame is consumed but gets no reply. Only the ignored-frame listener sees
                // it, through copies of the frame's arrays.
                if (!addressMatches(frame)) {
                    ignoredListener?.onIgnoredFrame(
                        IgnoredFrame(atMs, frame.command, frame.address.copyOf(), frame.data.copyOf(), frame.raw.copyOf(), frame.preambleCount)
                    )
                    continue
                }
                // Nothing is added when buildResponse yields null.
                handle(frame, atMs)?.let { responses += it }
            } else {
                offset = parsed.nextOffset
                if (parsed.needMore) break
            }
        }
        // Whatever is left after offset waits for the next feed call.
        input = if (offset >= input.size) ByteArray(0) else input.copyOfRange(offset, input.size)
        return responses
    }

    /** 清空未解析的输入缓冲。 */
    fun resetInput() {
        input = ByteArray(0)
    }

    /** 重置全部变量为 DD 默认值（入门值），并重新应用标识。 */
    fun resetToDefaults() {
        // Clearing first removes values set by the user or decoded from earlier requests.
        store.clear()
        for (info in model.variables.values) {
            store.set(defaultValueFor(info))
        }
        // Identity runs after the defaults, so it overrides the DD default of each item it writes.
        applyIdentity()
    }

    /** 把轮询地址、前导码数与设备标识写入对应变量。 */
    private fun applyIdentity() {
        // 项 162 = 轮询地址
        setId(162, config.pollingAddress.toLong())
        // Without an identity only item 162 is written, and universalRevision keeps its previous
        // value (0 at first). Items 155 and 4066 both receive the preamble count.
        val id = config.identity ?: return
        setId(153, id.manufacturerId.toLong())
        setId(154, id.deviceType.toLong())
        setId(155, config.preambles.toLong())
        universalRevision = resolveUniversalRevision(id)
        setId(156, universalRevision.toLong())
        setId(157, id.deviceRevision.toLong())
        setId(158, id.softwareRevision.toLong())
        setId(159, id.hardwareRevision.toLong())
        setId(160, id.deviceFlags.toLong())
        setId(161, id.deviceId24.toLong())
        setId(171, id.physicalSignalingCode.toLong())
        setId(4066, config.preambles.toLong())
    }

    /**
     * 推导通用命令 0 里写给主站的「通用版本」。
     * 优先：身份覆盖 → 变量 156 默认值（1–255）；
     * 否则依命令 0 应答结构推断 rev5/rev6/rev7。
     */
    private fun resolveUniversalRevision(id: SlaveIdentity): Int {
        // The order is an explicit identity value, then the DD default of item 156 if it lies in
        // 1..255, then inference from the reply layout of command 0.
        if (id.universalRevision > 0) return id.universalRevision
        model.variables[156]?.defaultValue?.toInt()
            ?.takeIf { it in 1..255 }?.let { return it }

        // DD 命令 0：事务里选 number 最小的。
        val replyIds = model.commands
            .firstOrNull { it.number == 0L }
            ?.transactions?.minByOrNull { it.number }
            ?.reply?.flatMap { it.refs }?.map { it.id }
            .orEmpty()

        // The declared size of item 154 is 0 when the DD lacks that item.
        val declared154 = model.variables[154]?.size ?: 0
        val i2055 = replyIds.indexOf(2055)
        // True only if some reply item after 2055 is neither 150 nor 151. For [2055, 150, 151] it
        // is false, but 2055 being present still gives 6 below.
        val multipleFamily = i2055 >= 0 && replyIds.drop(i2055 + 1)
            .any { it != 150 && it != 151 }
        val hasLocalTag168 = 168 in replyIds || 255 in replyIds

        return when {
            declared154 >= 2 || multipleFamily || hasLocalTag168 -> 7
            replyIds.any { it == 4066 || it == 206 ||
                it == 207 || it == 2055 } -> 6
            // If the DD declares command 20, the result is 6 even when the reply of command 0
            // holds none of the listed items.
            model.commands.any { it.number == 20L } -> 6
            else -> 5
        }
    }

    private fun setId(id: Int, value: Long) {
        // Items the DD does not declare are skipped. The value is always stored as an integer
        // constant.
        val info = model.variables[id] ?: return
        store.set(DecodedVariable(info.id, info.name, info.type, info.size, "isIntConst", value, value.toDouble(), null))
    }

    /** 变量的初始值：字符串类型为空串；数值取 DD 默认值，若有索引数组且默认值不在其中则取首个索引。 */
    private fun defaultValueFor(info: VariableInfo): DecodedVariable {
        // String types start as empty text, with packed ASCII tagged separately from the others.
        if (isStringType(info.type)) {
            val kind = if (info.type == "vT_PackedAscii") "isPackedString" else "isString"
            return DecodedVariable(info.id, info.name, info.type, info.size, kind, null, null, "")
        }
        val declaredDefault = info.defaultValue
        // For example, a default of 3 with indexes {1,2} becomes 1. With an index array and no
        // default, the first index is used. Without either, the value is 0.
        val elements = if (info.indexArrayId != 0) model.arrays[info.indexArrayId]?.elements else null
        val defaultListed = declaredDefault != null && elements != null &&
            elements.any { it.index == declaredDefault.toInt() }
        var defaultValue = declaredDefault
        if (elements != null && !defaultListed) {
            elements.firstOrNull()?.let { defaultValue = it.index.toDouble() }
        }
        val value = defaultValue ?: 0.0
        // Every type except the two float types is stored as an integer, so a default of 2.7
        // becomes 2 through toLong.
        return if (info.type != "vT_FloatgPt" && info.type != "vT_Double") {
            DecodedVariable(info.id, info.name, info.type, info.size, "isIntConst", value.toLong(), value, null)
        } else {
            DecodedVariable(info.id, info.name, info.type, info.size, "isFloatConst", null, value, null)
        }
    }

    private fun isStringType(type: String): Boolean = when (type) {
        "vT_PackedAscii", "vT_VisibleString", "vT_EUC", "vT_Ascii", "vT_Password", "vT_OctetString" -> true
        else -> false
    }

    /** 用户改变数值型变量当前值。 */
    fun setInt(itemId: Int, value: Long): Boolean {
        // Only checks that the DD declares the item; conversion is left to the store.
        if (itemId !in model.variables) return false
        store.writeInt(itemId, value)
        return true
    }

    /** 用户改变浮点变量当前值。 */
    fun setFloat(itemId: Int, value: Double): Boolean {
        if (itemId !in model.variables) return false
        store.writeFloat(itemId, value)
        return true
    }

    /** 用户改变字符串变量当前值。 */
    fun setString(itemId: Int, text: String): Boolean {
        if (itemId !in model.variables) return false
        store.writeString(itemId, text)
        return true
    }

    // ---------- 寻址 ----------

    private fun addressMatches(frame: HartFrameCodec.RequestFrame): Boolean {
        val addr = frame.address
        // 长地址请求（5 字节）：与配置长地址比较（首字节忽略最高位）。
        if (addr.size == 5) {
            val cfg = config.longAddress
            // config.longAddress must hold at least five bytes. Only the first byte ignores bit
            // 0x80, so 0xA6 matches 0x26.
            if (addr[0].toInt() and 0x7F != cfg[0].toInt() and 0x7F) return false
            for (i in 1 until 5) if (addr[i] != cfg[i]) return false
            return true
        }
        // 短地址帧
        if (!config.acceptShortFrames) return false
        val first = addr[0].toInt()
        // Frames with bit 0x40 set are never answered. For example, 0x82 has that bit clear and
        // low bits 2, so it matches polling address 2.
        val burst = (first and 0x40) != 0
        // Reads item 162 from the store, so user changes take effect at once. The config value is
        // used when the item is missing or outside 0..63.
        val polling = store.get(162)?.intValue?.toInt()
            ?.takeIf { it in 0..63 } ?: config.pollingAddress
        return !burst && (first and 0x3F) == polling
    }

    // ---------- 命令处理 ----------

    private fun handle(frame: HartFrameCodec.RequestFrame, atMs: Long): ByteArray? {
        val commandNumber = frame.command
        val command = model.commands.firstOrNull { it.number == commandNumber.toLong() }
        if (command == null) {
            // An undeclared command is still answered, with code 1 and an empty body, and is still
            // recorded.
            return respond(frame, commandNumber, null, null, ByteArray(0), RC_UNDEFINED_COMMAND,
                atMs, emptyList(), "DD 未声明命令 $commandNumber")
        }

        // Snapshot used to list the items whose values differ after this request.
        val before = LinkedHashMap(store.values)
        val pickup = pickForcedOrAuto(command, frame.data)
        val tx = pickup.transaction
        if (tx == null) {
            return respond(frame, commandNumber, command, null, ByteArray(0), pickup.responseCode,
                atMs, emptyList(), pickup.note)
        }
        val decoded = pickup.values ?: emptyMap()
        // The decoded map is a full copy of the store plus the request items, so every entry is
        // written back.
        for ((_, variable) in decoded) store.set(variable)
        // The reply is encoded after the request values are stored, so values written by the
        // request appear in it.
        val payload = codec.encodeReply(model, tx, store.values)
        // Compares entries with != against the snapshot; items added by this request also count as
        // changed.
        val changed = store.values.filter { it.value != before[it.key] }.map { it.key }
        return respond(frame, commandNumber, command, tx, payload, RC_OK, atMs, changed, pickup.note)
    }

    /**
     * 自动选事务，或在用户指定 [SlaveDeviceConfig.transactionOverrides] 时强制走某条事务。
     * 指定事务不存在或无法解码请求时退回自动选择。
     */
    private fun pickForcedOrAuto(command: CommandInfo, data: ByteArray): Picked {
        // Overrides are keyed by command number as an Int.
        val forced = config.transactionOverrides[command.number.toInt()]
        if (forced != null) {
            val tx = command.transactions.firstOrNull { it.number == forced }
            if (tx != null) {
                val trial = LinkedHashMap(store.values)
                // Decoding into a copy leaves the store untouched on failure. A forced transaction
                // need not consume the whole request.
                if (codec.decodeRequest(model, tx, data, trial) >= 0) {
                    return Picked(tx, trial, RC_OK, "OK(指定事务 $forced)")
                }
            }
            // 指定事务无效时退回自动勾选。
        }
        return pickTransaction(command, data)
    }

    /**
     * 按事务号升序逐条解码：整体吃完请求者优先（其中请求含类型 0/5 数据项者立即选中），
     * 无整体吃完者则按解码结果返回失败码。
     */
    private fun pickTransaction(command: CommandInfo, data: ByteArray): Picked {
        var totalMatch: Picked? = null
        var bestPartial: CommandTransaction? = null
        var bestConsumed = -1
        var anyOverLong = false

        // Each transaction decodes into a fresh copy of the store, in ascending transaction
        // number.
        for (tx in command.transactions.sortedBy { it.number }) {
            val trial = LinkedHashMap(store.values)
            val consumed = codec.decodeRequest(model, tx, data, trial)
            // A negative count means the request cannot be decoded by this transaction.
            if (consumed < 0) continue
            if (consumed == data.size) {
                // 整体可吃：请求含类型 0/5 数据项的事务直接选中
                if (tx.request.any { it.type == 0 || it.type == 5 }) {
                    return Picked(tx, trial, RC_OK, "OK")
                }
                if (totalMatch == null) totalMatch = Picked(tx, trial, RC_OK, "OK")
            } else {
                // 声明 > 供给 → 数据不足；声明 < 供给 → 过长
                if (consumed < data.size) anyOverLong = true
                // bestPartial only serves to tell whether any transaction decoded at all.
                if (consumed > bestConsumed) {
                    bestConsumed = consumed
                    bestPartial = tx
                }
            }
        }
        if (totalMatch != null) return totalMatch
        return when {
            // For example, with 4 request bytes, one transaction consuming 2 and another failing
            // give code 2. If every transaction fails, the code is 5.
            bestPartial == null -> Picked(null, null, RC_TOO_FEW_DATA, "请求无法按 DD 声明解码（命令 ${command.number}）")
            anyOverLong -> Picked(null, null, RC_INVALID_SELECTION, "请求长度比 DD 声明长（命令 ${command.number}）")
            else -> Picked(null, null, RC_TOO_FEW_DATA, "请求数据不足（命令 ${command.number}）")
        }
    }

    private fun respond(
        frame: HartFrameCodec.RequestFrame,
        commandNumber: Int,
        command: CommandInfo?,
        tx: CommandTransaction?,
        responsePayload: ByteArray,
        responseCode: Int,
        atMs: Long,
        changedIds: List<Int>,
        note: String
    ): ByteArray? {
        // The device status is always 0, the request's address is echoed back, and the reply may
        // be null.
        val response = HartFrameCodec.buildResponse(
            command = commandNumber,
            payload = responsePayload,
            responseCode = responseCode,
            deviceStatus = 0,
            address = frame.address,
            preamble = config.preambles
        )
        // Recorded even when no response frame was built, so error and null cases stay in the
        // history.
        record(
            SlaveTransactionRecord(
                sequence = sequence++,
                atMs = atMs,
                command = commandNumber,
                commandName = command?.name ?: "",
                transaction = tx?.number ?: -1,
                requestData = frame.data.copyOf(),
                requestFrame = frame.raw.copyOf(),
                requestPreambleCount = frame.preambleCount,
                responseCode = responseCode,
                replyData = responsePayload.copyOf(),
                responseFrame = response?.copyOf(),
                changedVariableIds = changedIds,
                note = note
            )
        )
        return response
    }

    private fun record(item: SlaveTransactionRecord) {
        history.addLast(item)
        while (history.size > MAX_HISTORY) history.removeFirst()
        // The listener is called on the caller's thread, after the history has been trimmed.
        listener?.onTransaction(item)
    }

    /**
     * A null transaction marks failure; values is the whole trial map, not only the request items.
     */
    private class Picked(
        val transaction: CommandTransaction?,
        val values: Map<Int, DecodedVariable>?,
        val responseCode: Int,
        val note: String
    )

    companion object {
        /**
         * Caps the input buffer in bytes; older bytes are discarded first.
         */
        private const val MAX_BUFFER_BYTES = 8 * 1024
        private const val MAX_HISTORY = 200

        /**
         * Codes placed in the response frame: 0 success, 1 undeclared command, 2 overlong request,
         * 5 short or undecodable request.
         */
        const val RC_OK = 0
        const val RC_UNDEFINED_COMMAND = 1
        const val RC_INVALID_SELECTION = 2
        const val RC_TOO_FEW_DATA = 5
    }
}
