/*
 * Wraps one or more transcript entries, deriving an id from the first entry and flagging all-tool
 * groups.
 */
package com.elteren.grokdesk.remote

data class RemoteTranscriptItem(val entries: List<RemoteEntry>) {
    val id: String get() = if (entries.size == 1) entries.first().id else "tool-group-${entries.first().id}"
    val isToolGroup: Boolean get() = entries.size > 1 && entries.all { it.kind == "tool" }
}
