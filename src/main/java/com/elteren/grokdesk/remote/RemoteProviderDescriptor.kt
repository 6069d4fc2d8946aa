/*
 * Describes one provider as read from JSON. fromJson fills each missing field with a default, so
 * even a partial or empty object gives a complete descriptor.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteProviderDescriptor(
    val id: String,
    val label: String,
    val shortLabel: String,
    val category: String,
    val executionLocation: String,
    val billingMode: String,
    val available: Boolean,
    val tools: Boolean,
    val reasoningEffort: Boolean,
    val usageReporting: Boolean,
    val manualUsageReset: Boolean,
    val backgroundExecution: Boolean
) {
    companion object {
        /**
         * Flags that are missing default to false, except tools, which defaults to true.
         * shortLabel falls back to label and then to "Provider", so {"label":"Alpha"} gives the
         * shortLabel "Alpha".
         */
        fun fromJson(json: JSONObject) = RemoteProviderDescriptor(
            id = json.optString("id", "unknown"),
            label = json.optString("label", "Provider"),
            shortLabel = json.optString("shortLabel", json.optString("label", "Provider")),
            category = json.optString("category", "subscription"),
            executionLocation = json.optString("executionLocation", "this_mac"),
            billingMode = json.optString("billingMode", "subscription"),
            available = json.optBoolean("available", false),
            tools = json.optBoolean("tools", true),
            reasoningEffort = json.optBoolean("reasoningEffort", false),
            usageReporting = json.optBoolean("usageReporting", false),
            manualUsageReset = json.optBoolean("manualUsageReset", false),
            backgroundExecution = json.optBoolean("backgroundExecution", false)
        )
    }
}
