/*
 * Two link profiles a channel reports through linkProfile().
 */
package com.quamevan.dd.hart

enum class DdLinkProfile {
    BYTE_STREAM,
    FULL_FRAME
}
