/*
 * Holds one queued prompt parsed from a JSON object.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteQueuedPrompt(
    val id: String,
    val text: String,
    val createdAt: Double,
) {
    companion object {
        /**
         * A missing id throws JSONException, while absent text and createdAt fall back to an empty
         * string and 0.0.
         */
        fun fromJson(json: JSONObject): RemoteQueuedPrompt = RemoteQueuedPrompt(
            json.getString("id"),
            json.optString("text", ""),
            json.optDouble("createdAt", 0.0),
        )
    }
}
