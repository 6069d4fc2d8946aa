package com.elteren.grokdesk.remote

import java.io.File

// Moves the finished download into place and deletes it again if verification fails.
internal fun finalizeDownloadedApk(
    partial: File,
    destination: File,
    verify: (File) -> Unit,
): File {
    // renameTo reports failure by returning false, not by throwing.
    if (!partial.renameTo(destination)) {
        throw IllegalArgumentException("Could not prepare the downloaded update.")
    }
    try {
        verify(destination)
    } catch (error: Throwable) {
        // Deletes a file that failed verification so it cannot be installed later, then rethrows
        // the original error.
        destination.delete()
        throw error
    }
    return destination
}
