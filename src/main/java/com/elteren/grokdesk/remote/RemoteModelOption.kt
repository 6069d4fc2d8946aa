/*
 * Describes one selectable model by id, label and detail, parsed from JSON, where missing keys
 * become "default", "Default" and an empty detail.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteModelOption(
    val id: String,
    val label: String,
    val detail: String,
) {
    companion object {
        fun fromJson(json: JSONObject): RemoteModelOption = RemoteModelOption(
            id = json.optString("id", "default"),
            label = json.optString("label", "Default"),
            detail = json.optString("detail", ""),
        )
    }
}
