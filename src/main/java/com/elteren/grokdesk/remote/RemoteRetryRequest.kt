package com.elteren.grokdesk.remote

/**
 * An entry to branch at and the prompt to send from there, edited in place in the transcript.
 */
internal data class RemoteRetryRequest(
    val entryId: String,
    val prompt: String,
)
