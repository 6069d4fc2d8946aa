/*
 * Parses a thread from JSON, including its nested entries and queued prompts, which are handed to
 * the fromJson of their own types. The id is the one required field: getString throws
 * JSONException when it is absent, whereas the opt reads fall back to their given defaults.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteThread(
    val id: String,
    val title: String,
    val sessionId: String?,
    val updatedAt: Double,
    val entries: List<RemoteEntry>,
    val queuedPrompts: List<RemoteQueuedPrompt>,
    val workspaceMode: String,
    val checkpointCount: Int,
    val preferredProvider: String?,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
) {
    companion object {
        /**
         * A missing updatedAt becomes 0.0, and missing pin and archive flags become false,
         * matching the constructor defaults.
         */
        fun fromJson(json: JSONObject) = RemoteThread(
            id = json.getString("id"),
            title = json.optString("title", "New task"),
            sessionId = json.nullableString("sessionID"),
            updatedAt = json.optDouble("updatedAt", 0.0),
            entries = json.optJSONArray("entries").objects().map { RemoteEntry.fromJson(it) },
            queuedPrompts = json.optJSONArray("queuedPrompts").objects().map { RemoteQueuedPrompt.fromJson(it) },
            workspaceMode = json.optString("workspaceMode", "shared"),
            checkpointCount = json.optInt("checkpointCount", 0),
            preferredProvider = json.nullableString("preferredProvider"),
            isPinned = json.optBoolean("isPinned", false),
            isArchived = json.optBoolean("isArchived", false),
        )
    }
}
