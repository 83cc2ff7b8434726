/*
 * Callback that DdScanner invokes once per decoded device.
 */
package com.quamevan.dd

interface DdScanListener {
    fun onDevice(device: DdScannedDevice)
}
