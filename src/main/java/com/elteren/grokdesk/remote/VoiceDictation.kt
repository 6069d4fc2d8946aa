package com.elteren.grokdesk.remote

/**
 * Adds recognized speech to the text that was in the field when dictation started.
 */
internal fun appendVoiceDictation(base: String, recognized: String): String {
    val spoken = recognized.trim()
    return when {
        base.isBlank() -> spoken
        base.last().isWhitespace() -> base + spoken
        else -> "$base $spoken"
    }
}
