/*
 * Builds a task event from a JSON object, substituting defaults for absent fields, and classifies
 * the event by its kind string.
 */
package com.elteren.grokdesk.remote

import java.util.UUID
import org.json.JSONObject

data class RemoteTaskEvent(
    val id: String,
    val kind: String,
    val title: String,
    val message: String,
    val workspaceId: String?,
    val threadId: String?,
) {
    val isImagine: Boolean get() = kind.startsWith("imagine_")
    /**
     * Only these two exact kinds count as completions; other imagine_ kinds do not.
     */
    val isCompletion: Boolean get() = kind in setOf("completed", "imagine_completed")

    companion object {
        // optString returns an empty string for a missing id, so ifBlank gives each such event a
        // fresh random UUID.
        fun fromJson(json: JSONObject) = RemoteTaskEvent(
            id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
            kind = json.optString("eventKind", "needs_attention"),
            title = json.optString("title", "Task"),
            message = json.optString("text", "Open modeload to continue."),
            workspaceId = json.nullableString("workspaceID"),
            threadId = json.nullableString("threadID"),
        )
    }
}
