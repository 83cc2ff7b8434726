/*
 * Fired once per monitor start, on the first request frame seen.
 */
package com.quamevan.dd.hart

interface HartBusListener {
    fun onPrimaryMasterSeen()
}
