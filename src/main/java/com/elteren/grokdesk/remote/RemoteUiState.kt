/*
 * Describes what the remote client screen shows as one value with read-only properties: link
 * status, host, snapshot, selections, messages, update progress and draft attachments.
 */
package com.elteren.grokdesk.remote

/**
 * With no arguments this is disconnected, on the chat section, with no snapshot, selection or
 * attachments and queuedCount 0; the generated copy() changes single fields.
 */
data class RemoteUiState(
    val linkState: LinkState = LinkState.DISCONNECTED,
    val pairingText: String = "",
    val hostName: String? = null,
    val activeRoute: ConnectionRoute? = null,
    val snapshot: RemoteSnapshot? = null,
    val selectedWorkspaceId: String? = null,
    val selectedThreadId: String? = null,
    val error: String? = null,
    val statusMessage: String? = null,
    val section: RemoteSection = RemoteSection.CHAT,
    val mediaPaths: Map<String, String> = emptyMap(),
    val updateManifestURL: String = "",
    val updateState: AndroidUpdateState = AndroidUpdateState.Idle,
    val showUpdateDialog: Boolean = false,
    val draftAttachments: List<RemoteDraftAttachment> = emptyList(),
    val queuedCount: Int = 0
)
