/*
 * Three severity levels a LinkFault carries, declared from INFO to LOST.
 */
package com.quamevan.dd.link

enum class LinkSeverity {
    INFO,
    DEGRADED,
    LOST,
}
