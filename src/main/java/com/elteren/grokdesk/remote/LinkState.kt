/*
 * Three connection states: disconnected, connecting, connected.
 */
package com.elteren.grokdesk.remote

enum class LinkState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
