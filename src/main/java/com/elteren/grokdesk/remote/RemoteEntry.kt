/*
 * Parses one entry from JSON, using defaults for optional fields and mapping each object in the
 * attachments array through RemoteChatAttachment.fromJson.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteEntry(
  val id: String,
  val kind: String,
  val text: String,
  val title: String?,
  val status: String?,
  val provider: String?,
  val createdAt: Double,
  val attachments: List<RemoteChatAttachment> = emptyList(),
) {
  companion object {
    /**
     * Only id is required: getString throws JSONException when it is absent, so the whole entry
     * fails to parse, while a missing createdAt becomes 0.0 and a missing kind becomes "system".
     */
    fun fromJson(json: JSONObject): RemoteEntry = RemoteEntry(
      id = json.getString("id"),
      kind = json.optString("kind", "system"),
      text = json.optString("text", ""),
      title = json.nullableString("title"),
      status = json.nullableString("status"),
      provider = json.nullableString("provider"),
      createdAt = json.optDouble("createdAt", 0.0),
      attachments = json.optJSONArray("attachments").objects()
        .map(RemoteChatAttachment::fromJson),
    )
  }
}
