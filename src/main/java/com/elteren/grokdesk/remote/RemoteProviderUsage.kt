/*
 * Holds one provider's usage figures read from JSON. Numbers and the credit ID stay null when they
 * are absent, while provider, label and exhausted get defaults.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject

data class RemoteProviderUsage(
    val provider: String,
    val label: String,
    val primaryUsedPercent: Double?,
    val secondaryUsedPercent: Double?,
    val resetsAt: Double?,
    val exhausted: Boolean,
    val manualResetCredits: Int?,
    val manualResetCreditId: String?
) {
    companion object {
        /**
         * A missing primaryUsedPercent stays null rather than 0.0. The credit ID is read from
         * "manualResetCreditID", with "ID" in capitals.
         */
        fun fromJson(json: JSONObject) = RemoteProviderUsage(
            provider = json.optString("provider", "unknown"),
            label = json.optString("label", "Provider"),
            primaryUsedPercent = json.nullableDouble("primaryUsedPercent"),
            secondaryUsedPercent = json.nullableDouble("secondaryUsedPercent"),
            resetsAt = json.nullableDouble("resetsAt"),
            exhausted = json.optBoolean("exhausted", false),
            manualResetCredits = json.nullableInt("manualResetCredits"),
            manualResetCreditId = json.nullableString("manualResetCreditID")
        )
    }
}
