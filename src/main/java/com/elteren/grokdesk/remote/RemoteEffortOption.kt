/*
 * Builds an effort option from JSON, filling any missing field with a default.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteEffortOption(
  val id: String,
  val label: String,
  val detail: String,
) {
  companion object {
    /**
     * An empty object yields id "default", label "Default" and blank detail.
     */
    fun fromJson(json: JSONObject): RemoteEffortOption = RemoteEffortOption(
      id = json.optString("id", "default"),
      label = json.optString("label", "Default"),
      detail = json.optString("detail", ""),
    )
  }
}
