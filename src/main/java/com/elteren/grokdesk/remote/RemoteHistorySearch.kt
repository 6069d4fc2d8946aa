/*
 * Searches remote workspace history for a query and returns the newest hits first. The query is
 * trimmed, and all text comparisons ignore case. matches goes through every thread of every
 * workspace and adds one result for each matching entry, with the snippet text built by snippet. A
 * thread with no matching entry can still add one task-level result if its workspace name or title
 * contains the query. All results are then sorted by timestamp and cut to limit.
 */
package com.elteren.grokdesk.remote

object RemoteHistorySearch {
    fun matches(
        workspaces: List<RemoteWorkspace>,
        rawQuery: String,
        limit: Int = 60,
    ): List<RemoteHistorySearchResult> {
        val query = rawQuery.trim()
        // A blank query returns nothing, because an empty string is contained in every text and
        // would otherwise match every thread.
        if (query.isEmpty()) return emptyList()
        val results = mutableListOf<RemoteHistorySearchResult>()

        workspaces.forEach { workspace ->
            workspace.threads.forEach { thread ->
                var matchedEntry = false
                // Tool and thought entries never produce results and never set matchedEntry, so a
                // thread whose only matches are in them can still get the task-level result.
                thread.entries
                    .filterNot { it.kind in setOf("tool", "thought") }
                    .forEach { entry ->
                        if (entry.text.contains(query, ignoreCase = true)) {
                            matchedEntry = true
                            results += RemoteHistorySearchResult(
                                workspaceId = workspace.id,
                                workspaceName = workspace.name,
                                threadId = thread.id,
                                threadTitle = thread.title,
                                entryId = entry.id,
                                snippet = snippet(entry.text, query),
                                kind = entry.kind,
                                provider = entry.provider,
                                timestamp = entry.createdAt,
                            )
                        }
                    }

                // A task without matching entries still matches by workspace name or title.
                if (!matchedEntry &&
                    (workspace.name.contains(query, ignoreCase = true) ||
                        thread.title.contains(query, ignoreCase = true))
                ) {
                    // A task-level result has a null entryId, so its id ends in "-task", and it is
                    // dated by thread.updatedAt.
                    results += RemoteHistorySearchResult(
                        workspaceId = workspace.id,
                        workspaceName = workspace.name,
                        threadId = thread.id,
                        threadTitle = thread.title,
                        entryId = null,
                        snippet = "Task in ${workspace.name}",
                        kind = null,
                        provider = null,
                        timestamp = thread.updatedAt,
                    )
                }
            }
        }

        // Sorting comes before take, so limit keeps the newest hits across all workspaces; a limit
        // of 0 gives an empty list.
        return results
            .sortedByDescending { it.timestamp }
            .take(limit)
    }

    fun snippet(text: String, query: String): String {
        // Runs of whitespace become single spaces, so a query with different spacing can miss here
        // and fall back to the first 130 characters.
        val source = text.replace(Regex("\\s+"), " ").trim()
        val index = source.indexOf(query, ignoreCase = true)
        if (index < 0) return source.take(130)
        // The window starts 42 characters before the match, so for a match at 100 in a
        // 300-character text it covers 58 to 208 and has an ellipsis on both ends.
        val start = (index - 42).coerceAtLeast(0)
        val end = (start + 150).coerceAtMost(source.length)
        return buildString {
            if (start > 0) append('\u2026')
            append(source.substring(start, end))
            if (end < source.length) append('\u2026')
        }
    }
}
