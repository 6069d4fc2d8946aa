/*
 * Builds a run's status line from its label, elapsed time and, while the run is active, a
 * freshness word, then adds the host message as a second line when it has text. Once a run stops,
 * the clock is frozen at its last activity so the elapsed label stops growing.
 */
package com.elteren.grokdesk.remote

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The status line under a run activity: label, elapsed time, freshness while active, then the
 * host's status message.
 */
@Composable
internal fun ActivityStatusDetail(activity: RemoteRunActivity) {
    val now = if (activity.isActive) System.currentTimeMillis() else activity.lastActivityAt
    // For an inactive run, takeIf yields null, which falls through to the else branch, so no
    // freshness word is shown.
    val freshness = when (RunActivityTiming.freshness(activity.lastActivityAt).takeIf { activity.isActive }) {
        RunActivityFreshness.QUIET -> "quiet"
        RunActivityFreshness.STALLED -> "stalled"
        else -> null
    }
    val line = listOfNotNull(activity.statusLabel, RunActivityTiming.elapsedLabel(activity.startedAt, now), freshness)
    Text(line.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MutedText, maxLines = 1)
    activity.statusMessage?.takeIf(String::isNotBlank)?.let { message ->
        Text(message, style = MaterialTheme.typography.bodySmall, color = MutedText, maxLines = 2)
    }
}
