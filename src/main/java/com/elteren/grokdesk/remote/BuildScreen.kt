/*
 * Lays out one scrolling column of status sections, all read from a RemoteSnapshot, and forwards
 * every button tap to RemoteViewModel. Apart from scroll position the screen keeps no state of its
 * own, so each recomposition with a new snapshot redraws every section. Sections are separated by
 * Heading, whose top padding adds to the column's 6dp spacing.
 */
package com.elteren.grokdesk.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * Runs, provider usage, the host's update and its fleet.
 */
@Composable
internal fun BuildScreen(snapshot: RemoteSnapshot, viewModel: RemoteViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Heading("Runs")
        if (snapshot.activities.isEmpty()) Text("No runs.", color = MutedText)
        // SelectActivityThreadAction is given a trailing lambda that switches to the chat section,
        // and its result serves as the row's click handler. ActivityRowContent(activity) returns a
        // composable that is invoked at once with ().
        snapshot.activities.forEach { activity ->
            val open = SelectActivityThreadAction(viewModel, activity) { viewModel.selectSection(RemoteSection.CHAT) }
            Column(modifier = Modifier.fillMaxWidth().clickable(onClick = open)) { ActivityRowContent(activity)() }
        }

        Heading("Provider usage")
        snapshot.providerUsages.forEach { usage ->
            val used = listOfNotNull(usage.primaryUsedPercent, usage.secondaryUsedPercent)
                .joinToString(" · ") { "${it.toInt()}%" }
            // resetsAt is multiplied by 1000 because Date takes milliseconds, so it is read as
            // seconds since the epoch; for example, 90.5 becomes Date(90500). The time is
            // formatted in the device locale's short style, and a null value adds nothing.
            val resets = usage.resetsAt
                ?.let { Date((it * 1000).toLong()) }
                ?.let { " · resets ${DateFormat.getTimeInstance(DateFormat.SHORT).format(it)}" }
                .orEmpty()
            // A full line reads "label: 42% · 7% · resets <time> · exhausted", and each optional
            // part drops out on its own.
            Text("${usage.label}: ${used.ifEmpty { "unknown" }}$resets${if (usage.exhausted) " · exhausted" else ""}")
        }
        Row {
            TextButton(onClick = viewModel::refreshUsage) { Text("Refresh usage") }
            TextButton(onClick = viewModel::resetUsage) { Text("Reset usage") }
        }

        Heading("Mac update")
        snapshot.updateStatus?.let { update ->
            Text("${update.label}: ${update.currentVersion}${update.availableVersion?.let { " → $it" }.orEmpty()}")
            Text(update.message, color = MutedText)
            // The three decision buttons appear only when the host asks for a decision, and each
            // sends a fixed response id string.
            if (update.requiresDecision) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = { viewModel.respondToHostUpdate("update_anyway") }) { Text("Update anyway") }
                    OutlinedButton(
                        onClick = { viewModel.respondToHostUpdate("wait_until_idle") },
                    ) { Text("Wait until idle") }
                    TextButton(onClick = { viewModel.respondToHostUpdate("not_now") }) { Text("Not now") }
                }
            }
        }
        // Shown whether or not updateStatus is present, so a check can be requested before any
        // status arrives.
        OutlinedButton(onClick = viewModel::requestHostUpdate) { Text("Check for update") }

        Heading("Fleet")
        snapshot.fleetHosts.forEach { host ->
            val capabilities = host.capabilities.joinToString(prefix = " · ").takeIf { host.capabilities.isNotEmpty() }
            Text("${host.name} · ${host.platform} · ${host.status}${capabilities.orEmpty()}")
        }
        Text(
            "${snapshot.automationCount} automations · ${snapshot.diagnosticIssueCount} diagnostic issues",
            color = MutedText,
        )
        snapshot.projectContextSummary?.let { Text("Project context: $it", color = MutedText) }
        snapshot.routingReason?.let { Text("Routing: $it", color = MutedText) }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}
