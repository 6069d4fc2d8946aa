/*
 * Holds one remote creation parsed from JSON. Only id is required: getString throws JSONException
 * when it is missing. The other fields fall back to defaults, and createdAt falls back to 0.0.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteImagineItem(
    val id: String,
    val kind: String,
    val prompt: String,
    val fileName: String,
    val createdAt: Double,
) {
    companion object {
        fun fromJson(json: JSONObject): RemoteImagineItem = RemoteImagineItem(
            id = json.getString("id"),
            kind = json.optString("kind", "image"),
            prompt = json.optString("prompt", ""),
            fileName = json.optString("fileName", "creation"),
            createdAt = json.optDouble("createdAt", 0.0),
        )
    }
}
