package com.elteren.grokdesk.remote

private const val DEFAULT_UPDATE_MANIFEST_URL = "https://updates.example/android.json"
/**
 * Retry interval for the outbox, in milliseconds: 4 seconds.
 */
private const val OUTBOX_RETRY_MS = 4_000L
