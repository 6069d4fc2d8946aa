/*
 * Holds one chat attachment's name, path and MIME type, read from JSON with fallbacks:
 * "attachment", an empty path, and application/octet-stream.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteChatAttachment(
    val name: String,
    val path: String,
    val mimeType: String,
) {
    companion object {
        fun fromJson(json: JSONObject): RemoteChatAttachment = RemoteChatAttachment(
            name = json.optString("name", "attachment"),
            path = json.optString("path", ""),
            mimeType = json.optString("mimeType", "application/octet-stream"),
        )
    }
}
