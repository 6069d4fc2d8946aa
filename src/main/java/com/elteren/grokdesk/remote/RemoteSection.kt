/*
 * Lists the three remote sections: chat, build and imagine.
 */
package com.elteren.grokdesk.remote

enum class RemoteSection {
    CHAT,
    BUILD,
    IMAGINE,
}
