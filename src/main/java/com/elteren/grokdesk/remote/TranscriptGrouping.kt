/*
 * Prepares transcript entries for display by merging runs of adjacent tool entries that share a
 * category key into one item. key takes the category from the normalized title or from a JSON body
 * with a command field. title, summary and status then give a group its heading, a one-line
 * description and a combined state.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

object TranscriptGrouping {
    fun items(entries: List<RemoteEntry>): List<RemoteTranscriptItem> {
        val result = mutableListOf<RemoteTranscriptItem>()
        var index = 0
        while (index < entries.size) {
            val entry = entries[index]
            if (entry.kind != "tool") {
                result += RemoteTranscriptItem(listOf(entry))
                index++
                continue
            }
            val key = key(entry)
            val grouped = mutableListOf(entry)
            index++
            while (index < entries.size && entries[index].kind == "tool" && key(entries[index]) == key) {
                grouped += entries[index]
                index++
            }
            result += RemoteTranscriptItem(grouped)
        }
        return result
    }

    fun key(entry: RemoteEntry): String {
        // Normalizing first turns both "Web_Search" and "web-search" into "web search", which maps
        // to web-search.
        val title = normalize(entry.title ?: "tool")
        return when {
            "web search" in title || "search the web" in title || title == "websearch" -> "web-search"
            "edit file" in title || "file change" in title -> "file-edit"
            "view image" in title -> "image-view"
            // An entry with an unrecognized title whose body is a JSON object holding command is
            // grouped with terminal commands.
            detail(entry.text)?.has("command") == true -> "command"
            else -> "tool:$title"
        }
    }

    fun title(entry: RemoteEntry): String = when (key(entry)) {
        "web-search" -> "Web searches"
        "file-edit" -> "File edits"
        "image-view" -> "Images viewed"
        "command" -> "Terminal commands"
        else -> entry.title ?: "Tool activity"
    }

    fun summary(entry: RemoteEntry): String {
        val json = detail(entry.text)
        listOf("query", "command", "path", "url", "file").forEach { field ->
            json?.optString(field)?.takeIf(String::isNotBlank)?.let { return it }
        }
        return entry.text.lineSequence().firstOrNull { it.isNotBlank() } ?: (entry.title ?: "Tool activity")
    }

    fun status(entries: List<RemoteEntry>): String = when {
        entries.any { it.status == "failed" } -> "failed"
        // An empty list reports completed, because all is true when there are no elements.
        entries.all { it.status == "completed" } -> "completed"
        else -> "in_progress"
    }

    private fun normalize(value: String): String = value.lowercase()
        .replace(Regex("[_-]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    private fun detail(value: String): JSONObject? = runCatching { JSONObject(value) }.getOrNull()
}
