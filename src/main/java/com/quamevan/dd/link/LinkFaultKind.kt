/*
 * Enumerates the nine fault categories a LinkFault can carry as its kind.
 */
package com.quamevan.dd.link

enum class LinkFaultKind {
    PEER_DISCONNECTED,
    ADAPTER_LOST,
    UNAVAILABLE,
    DNS_FAILURE,
    HANDSHAKE_FAILURE,
    CONNECT_FAILURE,
    SOCKET_ERROR,
    TIMEOUT,
    UNKNOWN,
}
