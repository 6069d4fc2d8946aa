/*
 * Builds a fleet host from JSON with defaults, so a bare object becomes an offline macOS host
 * named "Host" with an empty id.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteFleetHost(
  val id: String,
  val name: String,
  val platform: String,
  val status: String,
  val capabilities: List<String>,
) {
  companion object {
    fun fromJson(json: JSONObject): RemoteFleetHost {
      // Keeps only non-null, non-blank entries, so ["shell", null, ""] gives ["shell"], and a
      // missing array gives an empty list.
      val capabilities = json.optJSONArray("capabilities")?.let { array ->
        (0 until array.length()).mapNotNull { index ->
          if (array.isNull(index)) null else array.optString(index).takeIf(String::isNotBlank)
        }
      }.orEmpty()
      return RemoteFleetHost(
        id = json.optString("id"),
        name = json.optString("name", "Host"),
        platform = json.optString("platform", "macOS"),
        status = json.optString("status", "offline"),
        capabilities = capabilities,
      )
    }
  }
}
