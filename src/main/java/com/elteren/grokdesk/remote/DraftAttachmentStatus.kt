/*
 * Lists the three upload states of a draft attachment: uploading, ready or failed.
 */
package com.elteren.grokdesk.remote

enum class DraftAttachmentStatus {
    UPLOADING,
    READY,
    FAILED
}
