package com.quamevan.dd.hart

/**
 * Notified when the device enters or leaves the restarting state.
 */
interface HartRestartListener {
    /**
     * The flag is true when the restarting state is entered and false when it is left.
     */
    fun onDeviceRestarting(restarting: Boolean)
}
