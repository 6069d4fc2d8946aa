/*
 * Reads a content URI fully into memory in 64 KB reads. It fails if the file cannot be opened or
 * grows past 20 MB.
 */
package com.elteren.grokdesk.remote

import android.content.ContentResolver
import android.net.Uri
import java.io.ByteArrayOutputStream

internal fun readAttachmentBytes(resolver: ContentResolver, uri: Uri): ByteArray {
    val output = ByteArrayOutputStream()
    resolver.openInputStream(uri)?.use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            // The size is checked after every write, so an oversized file stops at the first read
            // that crosses 20 MB.
            require(output.size() <= 20 * 1024 * 1024) {
                "Attachments are limited to 20 MB each."
            }
        }
    } ?: error("The selected file could not be opened.")
    return output.toByteArray()
}
