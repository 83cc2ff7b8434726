/*
 * Transports a link may use, with UNKNOWN as the catch-all value.
 */
package com.quamevan.hhc;

public enum LinkChannel {
    BLE,
    USB,
    REMOTE_UDP,
    TCP,
    UNKNOWN
}
