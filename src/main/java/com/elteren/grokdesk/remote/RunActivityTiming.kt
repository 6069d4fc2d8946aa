/*
 * Turns timestamps into a freshness level for run silence and a short label for elapsed time,
 * using the current clock by default.
 */
package com.elteren.grokdesk.remote

object RunActivityTiming {
    const val QUIET_AFTER_MS = 120_000L
    const val STALLED_AFTER_MS = 600_000L

    fun freshness(lastActivityAt: Long, now: Long = System.currentTimeMillis()): RunActivityFreshness {
        val silence = (now - lastActivityAt).coerceAtLeast(0L)
        return when {
            // The stalled test comes first because any stalled silence would also pass the quiet
            // test. For example, 700,000 ms gives STALLED and 150,000 ms gives QUIET.
            silence >= STALLED_AFTER_MS -> RunActivityFreshness.STALLED
            silence >= QUIET_AFTER_MS -> RunActivityFreshness.QUIET
            else -> RunActivityFreshness.CURRENT
        }
    }

    fun elapsedLabel(startedAt: Long, now: Long = System.currentTimeMillis()): String {
        // Clamping at zero keeps a future startedAt from producing negative parts. For example,
        // 3,725 s gives "1h 2m", and seconds are dropped once hours appear.
        val elapsedSeconds = ((now - startedAt).coerceAtLeast(0L) / 1000L).toInt()
        val hours = elapsedSeconds / 3600
        val minutes = (elapsedSeconds % 3600) / 60
        val seconds = elapsedSeconds % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }
}
