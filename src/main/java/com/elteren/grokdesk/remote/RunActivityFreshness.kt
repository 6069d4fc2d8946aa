/*
 * The three levels of run silence that RunActivityTiming.freshness chooses from elapsed time.
 */
package com.elteren.grokdesk.remote

enum class RunActivityFreshness {
    CURRENT,
    QUIET,
    STALLED
}
