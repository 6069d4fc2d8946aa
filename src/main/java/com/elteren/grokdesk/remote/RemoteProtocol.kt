/*
 * Builds outgoing JSON messages and reads incoming ones. envelope makes a message with a fixed
 * version, a type and an ID, and adds only the optional fields it is given. The nullable helpers
 * and objects() read incoming JSON and turn missing or JSON-null keys, and array entries that are
 * not objects, into null or an empty result. authoritativeRelayPairId derives a stable pair ID
 * from a key alone.
 */
package com.elteren.grokdesk.remote

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Derives the pair ID from the first 16 bytes of the key's SHA-256 digest; suppliedPairId is not used.
fun authoritativeRelayPairId(key: ByteArray, suppliedPairId: String): String {
    // SHA-256 gives 32 bytes. Keeping the first 16 bytes (128 bits) and encoding them as Base64
    // without padding gives a 22-character ID, and the same key always yields the same ID.
    val digest = MessageDigest.getInstance("SHA-256").digest(key)
    // The URL-safe alphabet uses '-' and '_', so the ID has no '+', '/' or '=' characters.
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(digest.copyOfRange(0, 16))
}

/**
 * A parameter left null is left out of the object, not written as JSON null. Keys spell the suffix
 * as "ID", so threadId becomes "threadID". The id default is a new random UUID on each call.
 */
fun envelope(
    type: String,
    id: String = UUID.randomUUID().toString(),
    workspaceId: String? = null,
    threadId: String? = null,
    destinationWorkspaceId: String? = null,
    requestId: Int? = null,
    text: String? = null,
    entryId: String? = null,
    providerId: String? = null,
    isPinned: Boolean? = null,
    isArchived: Boolean? = null,
    optionId: String? = null,
    mediaId: String? = null,
    queuePromptId: String? = null,
    mediaKind: String? = null,
    permissionMode: String? = null,
    providerMode: String? = null,
    modelId: String? = null,
    effort: String? = null,
    workflowMode: String? = null,
    workspaceMode: String? = null,
    handoffScope: String? = null,
    mimeType: String? = null,
    fileName: String? = null,
    chunkIndex: Int? = null,
    chunkCount: Int? = null,
    data: String? = null
): JSONObject = JSONObject().apply {
    // Every message carries version 1, whatever type it has.
    put("version", 1); put("id", id); put("type", type)
    workspaceId?.let { put("workspaceID", it) }
    threadId?.let { put("threadID", it) }
    destinationWorkspaceId?.let { put("destinationWorkspaceID", it) }
    requestId?.let { put("requestID", it) }
    text?.let { put("text", it) }
    entryId?.let { put("entryID", it) }
    providerId?.let { put("providerID", it) }
    // Only null is skipped, so isPinned = false is still written as "isPinned": false.
    isPinned?.let { put("isPinned", it) }
    isArchived?.let { put("isArchived", it) }
    optionId?.let { put("optionID", it) }
    mediaId?.let { put("mediaID", it) }
    queuePromptId?.let { put("queuePromptID", it) }
    mediaKind?.let { put("mediaKind", it) }
    permissionMode?.let { put("permissionMode", it) }
    providerMode?.let { put("providerMode", it) }
    modelId?.let { put("modelID", it) }
    effort?.let { put("effort", it) }
    workflowMode?.let { put("workflowMode", it) }
    workspaceMode?.let { put("workspaceMode", it) }
    handoffScope?.let { put("handoffScope", it) }
    mimeType?.let { put("mimeType", it) }
    fileName?.let { put("fileName", it) }
    chunkIndex?.let { put("chunkIndex", it) }
    chunkCount?.let { put("chunkCount", it) }
    data?.let { put("data", it) }
}

/**
 * A missing key and an explicit JSON null both return null, so callers can't tell the two apart.
 */
internal fun JSONObject.nullableString(key: String) =
    if (has(key) && !isNull(key)) getString(key) else null

/**
 * If the key is present but its value is not a number, getDouble throws instead of returning null.
 */
internal fun JSONObject.nullableDouble(key: String) =
    if (has(key) && !isNull(key)) getDouble(key) else null

internal fun JSONObject.nullableInt(key: String) =
    if (has(key) && !isNull(key)) getInt(key) else null

/**
 * A null array gives an empty list, and entries that are not objects are dropped. For example,
 * [{"a":1}, 5, null] gives one object.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Inside buildList, this means the list being built, so the array is saved here first.
    val array = this
    return buildList {
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(::add)
        }
    }
}
