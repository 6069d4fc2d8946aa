/*
 * Holds the update state reported by the remote host, parsed from a JSON object. fromJson gives
 * every field a fallback, so an object with none of the keys still parses: the phase is "idle",
 * there is no available version or progress, no decision is needed, and both work counts are zero.
 * availableVersion and progress are read through nullableString and nullableDouble, so they can
 * stay null, while the rest are always set.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteHostUpdateStatus(
    val phase: String,
    val label: String,
    val message: String,
    val currentVersion: String,
    val availableVersion: String?,
    val progress: Double?,
    val requiresDecision: Boolean,
    val activeWorkCount: Int,
    val queuedTaskCount: Int,
    val waitingUntilIdle: Boolean,
) {
    companion object {
        fun fromJson(json: JSONObject): RemoteHostUpdateStatus = RemoteHostUpdateStatus(
            phase = json.optString("phase", "idle"),
            label = json.optString("label", "Mac update"),
            message = json.optString("message", "Check for a signed modeload update."),
            currentVersion = json.optString("currentVersion", "Unknown"),
            availableVersion = json.nullableString("availableVersion"),
            progress = json.nullableDouble("progress"),
            requiresDecision = json.optBoolean("requiresDecision", false),
            activeWorkCount = json.optInt("activeWorkCount", 0),
            queuedTaskCount = json.optInt("queuedTaskCount", 0),
            waitingUntilIdle = json.optBoolean("waitingUntilIdle", false),
        )
    }
}
