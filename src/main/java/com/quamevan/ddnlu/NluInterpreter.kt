package com.quamevan.ddnlu

/**
 * 由设备标识生成 NLU userId：把所有非 [A-Za-z0-9_-] 字符替换为 '-'，并截断到 512 个字符。
 */
private val NON_USER_ID_CHARS = Regex("[^A-Za-z0-9_-]")

/**
 * Example: "dev:01 A" becomes "dev-01-A"; each replacement keeps the length, so only take(512)
 * shortens.
 */
fun nluUserId(deviceKey: String): String =
    NON_USER_ID_CHARS.replace(deviceKey, "-").take(512)
