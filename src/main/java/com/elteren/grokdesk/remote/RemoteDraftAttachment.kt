/*
 * Tracks one draft attachment, starting as UPLOADING with no remote path or error yet.
 */
package com.elteren.grokdesk.remote

data class RemoteDraftAttachment(
  val id: String,
  val fileName: String,
  val mimeType: String,
  val status: DraftAttachmentStatus = DraftAttachmentStatus.UPLOADING,
  val remotePath: String? = null,
  val error: String? = null,
)
