/*
 * Frame kinds; the monitor keeps a separate last-seen time for each.
 */
package com.quamevan.dd.hart

enum class HartBusFrameKind {
    REQUEST,
    RESPONSE,
    BACK
}
