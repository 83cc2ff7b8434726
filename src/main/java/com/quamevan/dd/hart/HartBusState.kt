/*
 * Groups one current time and four recorded bus timestamps as Long values.
 */
package com.quamevan.dd.hart

data class HartBusState(
    val nowMs: Long,
    val lastActivityAtMs: Long,
    val lastRequestAtMs: Long,
    val lastResponseAtMs: Long,
    val myTxEndAtMs: Long,
)
