/*
 * Two arbitration modes a link channel reports; HOST is the default.
 */
package com.quamevan.dd.hart

enum class DdLinkArbitration {
    HOST,
    MODEM
}
