/*
 * Turns one JSON object from a remote host into a single immutable snapshot of that host's state.
 * The snapshot covers connection, workspaces, run activity, permission, provider and session
 * choices, image items, update and fleet status. fromJson reads every field with a fallback, so a
 * key left out of the payload gives a fixed default instead of an exception. Nested arrays and
 * objects are handed element by element to each element type's own fromJson. The parsed snapshot
 * is not tied to the JSONObject it came from; changing that object later does not reach the
 * snapshot's fields.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

/**
 * Most mode and model values come in pairs: a raw value such as permissionMode and a label such as
 * permissionModeLabel. Each half of a pair is read from its own key with its own default, so a
 * payload can change one half without the other. The nullable fields keep "not present" apart from
 * an empty value, while the non-null strings always hold some value.
 */
data class RemoteSnapshot(
    val hostName: String,
    val connectionStatus: String,
    val connectionLabel: String,
    val selectedWorkspaceId: String?,
    val selectedThreadId: String?,
    val workspaces: List<RemoteWorkspace>,
    val activities: List<RemoteRunActivity>,
    val permission: RemotePermission?,
    val permissionMode: String,
    val permissionModeLabel: String,
    val providerMode: String,
    val providerModeLabel: String,
    val workflowMode: String,
    val workflowModeLabel: String,
    val activeProvider: String?,
    val activeProviderLabel: String,
    val sessionProvider: String,
    val sessionProviderLabel: String,
    val sessionModelId: String,
    val sessionModelLabel: String,
    val sessionModelOptions: List<RemoteModelOption>,
    val sessionEffort: String,
    val sessionEffortLabel: String,
    val sessionEffortOptions: List<RemoteEffortOption>,
    val providers: List<RemoteProviderDescriptor>,
    val routingOptions: List<RemoteRoutingOption>,
    val noMeteredApis: Boolean,
    val providerUsages: List<RemoteProviderUsage>,
    val imagineStatus: String,
    val imagineLabel: String,
    val imagineItems: List<RemoteImagineItem>,
    val updateStatus: RemoteHostUpdateStatus?,
    val fleetHosts: List<RemoteFleetHost>,
    val automationCount: Int,
    val diagnosticIssueCount: Int,
    val projectContextSummary: String?,
    val routingReason: String?,
) {
    /**
     * Parsing lives here so callers can build a snapshot straight from a decoded payload without
     * creating an instance first.
     */
    companion object {
        /**
         * Several JSON keys differ in case from the property names: selectedWorkspaceID,
         * selectedThreadID, sessionModelID and noMeteredAPIs. Renaming a property does not change
         * the key it reads. The session provider falls back in two steps. If sessionProvider is
         * absent but activeProvider is "x", it becomes "x". If both are absent, it becomes "grok".
         * The session provider label follows the same path and ends at "Grok". noMeteredApis
         * defaults to true, and both counts default to 0.
         */
        fun fromJson(json: JSONObject): RemoteSnapshot =
            RemoteSnapshot(
                hostName = json.optString("hostName", "Mac"),
                connectionStatus = json.optString("connectionStatus", "idle"),
                connectionLabel = json.optString("connectionLabel", "Not connected"),
                selectedWorkspaceId = json.nullableString("selectedWorkspaceID"),
                selectedThreadId = json.nullableString("selectedThreadID"),
                workspaces = json.optJSONArray("workspaces").objects().map(RemoteWorkspace::fromJson),
                activities = json.optJSONArray("activities").objects().map(RemoteRunActivity::fromJson),
                permission = json.optJSONObject("permission")?.let(RemotePermission::fromJson),
                permissionMode = json.optString("permissionMode", "ask"),
                permissionModeLabel = json.optString("permissionModeLabel", "Ask"),
                providerMode = json.optString("providerMode", "automatic"),
                providerModeLabel = json.optString("providerModeLabel", "Auto"),
                workflowMode = json.optString("workflowMode", "build"),
                workflowModeLabel = json.optString("workflowModeLabel", "Build"),
                activeProvider = json.nullableString("activeProvider"),
                activeProviderLabel = json.optString("activeProviderLabel", "Auto"),
                sessionProvider = json.optString("sessionProvider", json.optString("activeProvider", "grok")),
                sessionProviderLabel = json.optString("sessionProviderLabel", json.optString("activeProviderLabel", "Grok")),
                sessionModelId = json.optString("sessionModelID", "default"),
                sessionModelLabel = json.optString("sessionModelLabel", "Default"),
                sessionModelOptions = json.optJSONArray("sessionModelOptions").objects().map(RemoteModelOption::fromJson),
                sessionEffort = json.optString("sessionEffort", "default"),
                sessionEffortLabel = json.optString("sessionEffortLabel", "Default"),
                sessionEffortOptions = json.optJSONArray("sessionEffortOptions").objects().map(RemoteEffortOption::fromJson),
                providers = json.optJSONArray("providers").objects().map(RemoteProviderDescriptor::fromJson),
                routingOptions = json.optJSONArray("routingOptions").objects().map(RemoteRoutingOption::fromJson),
                noMeteredApis = json.optBoolean("noMeteredAPIs", true),
                providerUsages = json.optJSONArray("providerUsages").objects().map(RemoteProviderUsage::fromJson),
                imagineStatus = json.optString("imagineStatus", "idle"),
                imagineLabel = json.optString("imagineLabel", "Not connected"),
                imagineItems = json.optJSONArray("imagineItems").objects().map(RemoteImagineItem::fromJson),
                updateStatus = json.optJSONObject("updateStatus")?.let(RemoteHostUpdateStatus::fromJson),
                fleetHosts = json.optJSONArray("fleetHosts").objects().map(RemoteFleetHost::fromJson),
                automationCount = json.optInt("automationCount", 0),
                diagnosticIssueCount = json.optInt("diagnosticIssueCount", 0),
                projectContextSummary = json.nullableString("projectContextSummary"),
                routingReason = json.nullableString("routingReason"),
            )
    }
}
