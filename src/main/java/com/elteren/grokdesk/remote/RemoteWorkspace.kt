/*
 * Holds a workspace with its threads and project settings, built from JSON. Each thread is parsed
 * with RemoteThread.fromJson.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteWorkspace(
    val id: String,
    val name: String,
    val path: String,
    val isGeneral: Boolean,
    val isPinned: Boolean,
    val threads: List<RemoteThread>,
    val projectInstructions: String = "",
    val projectContextSummary: String? = null
) {
    companion object {
        /**
         * Only id is read with getString, so a missing id throws JSONException. Other fields fall
         * back to defaults, such as name "Project" and an empty path.
         */
        fun fromJson(json: JSONObject) = RemoteWorkspace(
            id = json.getString("id"),
            name = json.optString("name", "Project"),
            path = json.optString("path", ""),
            isGeneral = json.optBoolean("isGeneral", false),
            isPinned = json.optBoolean("isPinned", false),
            threads = json.optJSONArray("threads").objects().map(RemoteThread::fromJson),
            projectInstructions = json.optString("projectInstructions", ""),
            projectContextSummary = json.nullableString("projectContextSummary")
        )
    }
}
