package com.elteren.grokdesk.remote

import org.json.JSONObject

/**
 * A request from the host that waits for the user; each option's id is what respondToPermission
 * sends back with requestId.
 */
data class RemotePermission(
    val requestId: Int,
    val title: String,
    val message: String,
    val workspaceId: String?,
    val threadId: String?,
    val options: List<Option>,
) {
    data class Option(val id: String, val label: String)

    companion object {
        fun fromJson(json: JSONObject): RemotePermission = RemotePermission(
            requestId = json.optInt("requestID", 0),
            title = json.optString("title", "Permission request"),
            message = json.optString("message", ""),
            workspaceId = json.nullableString("workspaceID"),
            threadId = json.nullableString("threadID"),
            options = json.optJSONArray("options").objects().map { option ->
                Option(option.optString("id"), option.optString("label", option.optString("id")))
            },
        )
    }
}
