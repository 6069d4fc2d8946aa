/*
 * Describes one routing choice parsed from JSON, with defaults for every field.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteRoutingOption(
    val id: String,
    val label: String,
    val detail: String,
    val available: Boolean,
) {
    companion object {
        /**
         * Every key is optional: an empty object yields id automatic, label Auto, empty detail and
         * available true.
         */
        fun fromJson(json: JSONObject): RemoteRoutingOption = RemoteRoutingOption(
            json.optString("id", "automatic"),
            json.optString("label", "Auto"),
            json.optString("detail", ""),
            json.optBoolean("available", true),
        )
    }
}
