/*
 * Reads an attachment off the main thread, then sends it over client as base64 chunks in index
 * order. If reading fails, the draft attachment is marked FAILED.
 */
package com.elteren.grokdesk.remote

import android.content.ContentResolver
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RemoteViewModel.uploadAttachment(
    resolver: ContentResolver,
    uri: Uri,
    workspaceId: String,
    threadId: String,
    uploadId: String,
    mimeType: String,
    fileName: String
) {
    runCatching {
        // The blocking read runs on the IO dispatcher. Any exception it throws, including the 20
        // MB limit, reaches onFailure.
        withContext(Dispatchers.IO) { readAttachmentBytes(resolver, uri) }
    }.onSuccess { bytes ->
        val chunkSize = 192 * 1024
        // This is ceiling division with a minimum of one. For example, 400 KB gives 3 chunks, and
        // an empty file still sends a single empty chunk.
        val totalChunks = maxOf(1, (bytes.size + chunkSize - 1) / chunkSize)
        for (index in 0 until totalChunks) {
            val from = index * chunkSize
            val to = minOf(from + chunkSize, bytes.size)
            // NO_WRAP keeps each encoded chunk free of line breaks.
            val chunk = Base64.encodeToString(bytes.copyOfRange(from, to), Base64.NO_WRAP)
            client?.send(
                envelope(
                    type = MessageType.ATTACHMENT_CHUNK,
                    workspaceId = workspaceId,
                    threadId = threadId,
                    mediaId = uploadId,
                    mediaKind = "attachment",
                    mimeType = mimeType,
                    fileName = fileName,
                    chunkIndex = index,
                    chunkCount = totalChunks,
                    data = chunk
                )
            )
        }
    }.onFailure { error ->
        updateDraftAttachment(uploadId) { attachment ->
            attachment.copy(
                status = DraftAttachmentStatus.FAILED,
                error = error.message ?: "Upload failed."
            )
        }
    }
}
