/*
 * Lists the two routes a connection can take: LAN or relay.
 */
package com.elteren.grokdesk.remote

enum class ConnectionRoute {
    LAN,
    RELAY
}
