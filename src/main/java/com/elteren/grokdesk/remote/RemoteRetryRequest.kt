package com.elteren.grokdesk.remote

/**
 * Private to this file, so no other file can construct or read it.
 */
private data class RemoteRetryRequest(
    val entryId: String,
    val prompt: String,
)
