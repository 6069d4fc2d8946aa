/*
 * Holds one search hit. The entry-related fields are null when the whole thread matched by name or
 * title.
 */
package com.elteren.grokdesk.remote

data class RemoteHistorySearchResult(
    val workspaceId: String,
    val workspaceName: String,
    val threadId: String,
    val threadTitle: String,
    val entryId: String?,
    val snippet: String,
    val kind: String?,
    val provider: String?,
    val timestamp: Double,
) {
    /**
     * Gives, for example, "t1-e5" for an entry hit and "t1-task" for a thread-level hit.
     */
    val id: String get() = "$threadId-${entryId ?: "task"}"
}
