/*
 * Maps integer codes 1 to 11 onto scalar and array method value types.
 */
package com.quamevan.dd.method

enum class MethodValueType(val code: Int) {
    INT32(1),
    INT64(2),
    FLOAT32(3),
    FLOAT64(4),
    BOOL(5),
    BYTES(6),
    INT32_ARRAY(7),
    INT64_ARRAY(8),
    FLOAT32_ARRAY(9),
    FLOAT64_ARRAY(10),
    BYTE_ARRAY(11),
    ;

    companion object {
        /**
         * Linear scan over the entries; returns null for any code without an entry, such as 0.
         */
        fun fromCode(code: Int): MethodValueType? = entries.firstOrNull { it.code == code }
    }
}
