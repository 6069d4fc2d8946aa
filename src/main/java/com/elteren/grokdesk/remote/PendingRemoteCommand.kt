package com.elteren.grokdesk.remote

/**
 * One queued envelope, kept until the host acknowledges its id. payload is the envelope's JSON.
 */
data class PendingRemoteCommand(
    val id: String,
    val pairId: String,
    val payload: String,
    val createdAt: Long,
    val attempts: Int = 0,
)
