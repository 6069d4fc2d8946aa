/*
 * Describes one notification to deliver: its dedup key, kind, text and navigation target.
 */
package com.elteren.grokdesk.remote

data class TaskNotificationSignal(
    val key: String,
    val kind: TaskNotificationKind,
    val title: String,
    val message: String,
    val workspaceId: String?,
    val threadId: String?,
    val section: RemoteSection = RemoteSection.CHAT
)
