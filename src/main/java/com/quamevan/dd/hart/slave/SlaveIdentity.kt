/*
 * Holds the range-checked Cmd0 identity fields and derives from them the 5-byte long address a
 * master uses for addressing, plus a 24-bit device id. Instances come from the constructor, from a
 * DD model through fromModel, or from a DD directory path through fromDdPath, which fromModel
 * falls back to. Both factories return null when no usable identity can be found.
 */
package com.quamevan.dd.hart.slave

import com.quamevan.dd.DdDeviceIdentity

/**
 * Cmd0「读唯一标识符」的身份字段。
 *
 * 长地址编码：b0=(0x80 | ManufId&0x3F), b1=DeviceType,
 * b2..b4=UniqueId(24b)。主机寻址用此地址。
 *
 * 软件版本默认 =deviceRevision、硬件版本默认 1、通用版本默认 0。
 */
class SlaveIdentity(
    val manufacturerId: Int,
    val deviceType: Int,
    val deviceRevision: Int,
    val ddRevision: Int,
    val uid: ByteArray = byteArrayOf(0x66, 0x77, 0x88.toByte()),
    val universalRevision: Int = 0,
    val softwareRevision: Int = deviceRevision,
    // 硬件版本：0..255 整数，未知时填 1。
    val hardwareRevision: Int = 1,
    val deviceFlags: Int = 0,
    val physicalSignalingCode: Int = 0
) {
    /**
     * Each check throws IllegalArgumentException through require; manufacturer 0 is rejected,
     * while device type and all revisions may be 0.
     */
    init {
        require(manufacturerId in 0x01..0xFFFF) { "厂商号必须在 1..0xFFFF：$manufacturerId" }
        require(deviceType in 0x00..0xFFFF) { "设备类型必须在 0..0xFFFF：$deviceType" }
        require(deviceRevision in 0x00..0xFF) { "设备版本必须在 0..0xFF：$deviceRevision" }
        require(ddRevision in 0x00..0xFF) { "DD 版本必须在 0..0xFF：$ddRevision" }
        require(uid.size == 3) { "UID 必须是 3 字节：${uid.size}" }
        require(universalRevision in 0x00..0xFF) { "通用版本超范围：$universalRevision" }
        require(softwareRevision in 0x00..0xFF) { "软件版本超范围：$softwareRevision" }
        require(hardwareRevision in 0x00..0xFF) { "硬件版本超范围：$hardwareRevision" }
        require(deviceFlags in 0x00..0xFF) { "设备标志超范围：$deviceFlags" }
        require(physicalSignalingCode in 0x00..0xFF) { "物理层类型超范围：$physicalSignalingCode" }
    }

    /**
     * Computed on every read, so each access builds a new array. Only the low 6 bits of
     * manufacturerId and the low 8 bits of deviceType survive; manufacturerId 0x1A, deviceType
     * 0x1234 and uid 66 77 88 give 9A 34 66 77 88.
     */
    val longAddress: ByteArray
        get() = byteArrayOf(
            (0x80 or (manufacturerId and 0x3F)).toByte(),
            (deviceType and 0xFF).toByte(),
            uid[0], uid[1], uid[2]
        )

    /**
     * Packs uid big-endian into an unsigned value, so the default uid gives 0x667788; masking with
     * 0xFF keeps bytes such as 0x88 from sign-extending.
     */
    val deviceId24: Long
        get() = ((uid[0].toInt() and 0xFF).toLong() shl 16) or
            ((uid[1].toInt() and 0xFF).toLong() shl 8) or
            (uid[2].toInt() and 0xFF).toLong()

    companion object {
        /**
         * 从主机 DD 模型派生身份。
         *
         * 优先用 [DdDeviceIdentity]（厂商号非 0 时）；否则回退 [fromDdPath]。
         * 两者都不可用返回 null。
         */
        fun fromModel(identity: DdDeviceIdentity?, fallbackPath: String? = null): SlaveIdentity? {
            // A zero manufacturer is treated as no usable model, and the path is tried instead.
            if (identity != null && identity.manufacturer != 0) {
                return SlaveIdentity(
                    identity.manufacturer,
                    identity.deviceType,
                    identity.deviceRevision,
                    identity.ddRevision
                )
            }
            // A null path yields null.
            return fallbackPath?.let { fromDdPath(it) }
        }

        /**
         * 从 DD 目录路径解析身份（[fromModel] 的回退）。
         *
         * 路径末三段为 mfg/dev/rev 十六进制；末段按位宽解析——
         * 1~2 位 = device revision（DD 版本为 0），3~4 位 = 低字节 DD 版本 + 高字节
         * device revision。
         */
        fun fromDdPath(path: String): SlaveIdentity? {
            // Backslashes are turned into slashes so both separator styles split alike, and empty
            // segments from leading, trailing or doubled separators are dropped.
            val parts = path.replace('\\', '/').split('/').filter { it.isNotEmpty() }
            if (parts.size < 3) return null
            val mfg = parseHex(parts[parts.size - 3]) ?: return null
            val dev = parseHex(parts[parts.size - 2]) ?: return null
            val third = parseHex(parts[parts.size - 1]) ?: return null
            if (mfg == 0) return null // 厂商号 0 无效
            // The digit count, not the value, picks the layout: "0301" has 4 digits and gives
            // device revision 0x03 with DD revision 0x01, while "3" or "03" gives device revision
            // 3 with DD revision 0.
            val digits = parts[parts.size - 1].length
            var ddRev = 0
            var deviceRev = third
            when (digits) {
                1, 2 -> {}
                3, 4 -> { // 末段高字节是 device revision
                    ddRev = third and 0xFF
                    deviceRev = third shr 8
                }
                else -> return null
            }
            if (deviceRev !in 0x00..0xFF) return null
            return SlaveIdentity(mfg, dev, deviceRev, ddRev)
        }

        private fun parseHex(text: String): Int? {
            // The character check rejects signs that toIntOrNull would accept, such as "-1";
            // 8-digit values above 0x7FFFFFFF still come back null from toIntOrNull.
            if (text.isEmpty() || text.length > 8) return null
            for (ch in text) if (!ch.isDigit() && ch.lowercaseChar() !in 'a'..'f') return null
            return text.toIntOrNull(16)
        }
    }
}
