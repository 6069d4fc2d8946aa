/*
 * Invoking it passes the captured search result's workspace id, thread id and nullable entry id,
 * in that order, to onSearchResult.
 */
package com.elteren.grokdesk.remote

internal class OpenSearchResultAction(
    private val onSearchResult: (String, String, String?) -> Unit,
    private val result: RemoteHistorySearchResult
) : () -> Unit {
    override fun invoke() =
        onSearchResult(result.workspaceId, result.threadId, result.entryId)
}
