package com.elteren.grokdesk.remote

/**
 * An entry to branch at and the prompt to send from there, edited in the retry dialog.
 */
internal data class RemoteRetryRequest(
    val entryId: String,
    val prompt: String,
)
