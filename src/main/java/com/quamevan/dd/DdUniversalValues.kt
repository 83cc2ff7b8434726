/*
 * Keeps one process-wide copy of the latest primary value and loop current, fed either by decoding
 * a byte payload or by direct numbers. Readers can ask whether any value exists yet and how old it
 * is. Every field is volatile, and each update sets the has-value flag last.
 */
package com.quamevan.dd

object DdUniversalValues {
    @Volatile
    private var hasValueCache: Boolean = false

    @Volatile
    private var pvCache: Double = 0.0

    @Volatile
    private var loopCurrentCache: Double = 0.0

    @Volatile
    private var updatedAtNanos: Long = 0L

    @JvmStatic
    fun updateFromCommand3(data: ByteArray?) {
        // Fewer than 8 bytes cannot hold two 4-byte floats, so the payload is ignored and the
        // cache stays unchanged.
        if (data == null || data.size < 8) return
        val loop = readFloatBE(data, 0)
        // Payloads laid out as 5-byte groups after the loop current carry the PV at offset 5
        val pvOffset = if (data.size - 4 >= 5 && (data.size - 4) % 5 == 0) 5 else 4
        // With 8 bytes, 4 remain after the loop float, which is under 5, so the offset is 4. With
        // 9 bytes, 5 remain and 5 % 5 is 0, so the offset is 5.
        val pv = readFloatBE(data, pvOffset)
        loopCurrentCache = loop
        pvCache = pv
        updatedAtNanos = System.nanoTime()
        hasValueCache = true
    }

    @JvmStatic
    fun update(pvValue: Double, loopCurrentValue: Double) {
        pvCache = pvValue
        loopCurrentCache = loopCurrentValue
        updatedAtNanos = System.nanoTime()
        hasValueCache = true
    }

    @JvmStatic
    fun hasValue(): Boolean = hasValueCache

    @JvmStatic
    fun pv(): Double = pvCache

    @JvmStatic
    fun loopCurrent(): Double = loopCurrentCache

    @JvmStatic
    fun fresh(maxAgeMs: Long): Boolean {
        if (!hasValueCache) return false
        // Age is in milliseconds on the monotonic clock, and a negative age fails the range check
        // below.
        val age = (System.nanoTime() - updatedAtNanos) / 1_000_000L
        return age in 0..maxAgeMs
    }

    /**
     * Joins four bytes big-endian into IEEE 754 float bits and widens them to Double. The caller
     * must keep offset + 3 in range.
     */
    private fun readFloatBE(data: ByteArray, offset: Int): Double {
        val bits = ((data[offset].toInt() and 0xFF) shl 24) or
            ((data[offset + 1].toInt() and 0xFF) shl 16) or
            ((data[offset + 2].toInt() and 0xFF) shl 8) or
            (data[offset + 3].toInt() and 0xFF)
        return java.lang.Float.intBitsToFloat(bits).toDouble()
    }
}
