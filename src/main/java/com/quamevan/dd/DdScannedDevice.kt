/*
 * Identity fields decoded from a single command 0 reply.
 */
package com.quamevan.dd

data class DdScannedDevice(
    val address: Int,
    val mfg: Int,
    val devType: Int,
    val devRev: Int,
    val universalRev: Int,
    val uid: ByteArray,
)
