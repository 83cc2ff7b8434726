/*
 * Bundles reply bytes with a response code, device status and extra info bytes.
 */
package com.quamevan.dd

data class DdTransportResult @JvmOverloads constructor(
    val data: ByteArray,
    val responseCode: Int = 0,
    val deviceStatus: Int = 0,
    val moreInfo: ByteArray = ByteArray(0)
)
