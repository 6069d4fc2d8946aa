/*
 * Holds a snapshot of one run's status parsed from JSON, scaling second-based timestamps to
 * milliseconds and deriving attention and activity flags from the status string.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteRunActivity(
    val id: String,
    val workspaceId: String,
    val workspaceName: String,
    val threadId: String,
    val threadTitle: String,
    val provider: String?,
    val status: String,
    val statusLabel: String,
    val statusMessage: String?,
    val updatedAt: Long,
    val startedAt: Long = updatedAt,
    val lastActivityAt: Long = updatedAt,
) {
    /**
     * waitingApproval sets both this flag and isActive; a status outside both lists sets neither.
     */
    val needsAttention: Boolean
        get() = status in setOf("waitingApproval", "failed", "interrupted")

    val isActive: Boolean
        get() = status in setOf("starting", "running", "waitingApproval")

    companion object {
        // Timestamps are fractional seconds times 1000, so 1.5 becomes 1500; startedAt and
        // lastActivityAt reuse updatedAt when their own keys are absent.
        fun fromJson(json: JSONObject): RemoteRunActivity = RemoteRunActivity(
            id = json.optString("id"),
            workspaceId = json.optString("workspaceID"),
            workspaceName = json.optString("workspaceName", "Project"),
            threadId = json.optString("threadID"),
            threadTitle = json.optString("threadTitle", "Task"),
            provider = json.nullableString("provider"),
            status = json.optString("status", "running"),
            statusLabel = json.optString("statusLabel", "Running"),
            statusMessage = json.nullableString("statusMessage"),
            updatedAt = (json.optDouble("updatedAt", 0.0) * 1000).toLong(),
            startedAt = (json.optDouble("startedAt", json.optDouble("updatedAt", 0.0)) * 1000).toLong(),
            lastActivityAt = (json.optDouble("lastActivityAt", json.optDouble("updatedAt", 0.0)) * 1000).toLong(),
        )
    }
}
