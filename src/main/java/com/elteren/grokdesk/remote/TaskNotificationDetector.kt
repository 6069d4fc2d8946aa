/*
 * Emits notification signals for four changes between snapshots: a run that finished or needs
 * attention, a new permission request, new imagine items, and a host update that newly requires a
 * decision. noteExplicitEvent fills the explicitEvents set and inspect drains it. A task event
 * must therefore be noted before the snapshot showing the same change is inspected, or both will
 * notify.
 */
package com.elteren.grokdesk.remote

/**
 * Turns the difference between two snapshots into notification signals. The first snapshot of a
 * connection has nothing to compare with, so it gives none.
 */
class TaskNotificationDetector {
    /**
     * Threads (or "imagine") whose completion or attention a task_event already reported; the
     * matching snapshot signal is dropped once.
     */
    private val explicitEvents = mutableSetOf<String>()

    fun noteExplicitEvent(event: RemoteTaskEvent) {
        // Marker examples: an imagine completion gives "imagine:completed", and attention on
        // thread t1 gives "t1:attention". A null threadId becomes the text "null".
        explicitEvents += marker(if (event.isImagine) IMAGINE else event.threadId, event.isCompletion)
    }

    fun inspect(previous: RemoteSnapshot?, current: RemoteSnapshot): List<TaskNotificationSignal> {
        if (previous == null) return emptyList()
        val signals = mutableListOf<TaskNotificationSignal>()
        val before = previous.activities.associateBy(RemoteRunActivity::id)
        current.activities.forEach { activity ->
            val old = before[activity.id]
            // An unchanged status is skipped. A new activity has no old status, so it always
            // continues.
            if (old?.status == activity.status) return@forEach
            // Counts as completed only if newly seen or previously active. A change from an
            // inactive status to "completed" yields no COMPLETED signal.
            val completed = activity.status == "completed" && (old == null || old.isActive)
            if (!completed && !activity.needsAttention) return@forEach
            // remove is true once per marker, so one noted event suppresses exactly one signal.
            if (explicitEvents.remove(marker(activity.threadId, completed))) return@forEach
            // The key includes the status, so each transition of the same run gets its own key.
            signals += TaskNotificationSignal(
                key = "run:${activity.id}:${activity.status}",
                kind = if (completed) TaskNotificationKind.COMPLETED else TaskNotificationKind.ATTENTION,
                title = if (completed) "${activity.threadTitle} completed" else "${activity.threadTitle} needs attention",
                message = activity.statusMessage ?: activity.statusLabel,
                workspaceId = activity.workspaceId,
                threadId = activity.threadId,
            )
        }
        // Fires only when the requestId differs from the previous snapshot's, so a request that
        // stays pending does not notify again.
        current.permission?.takeIf { it.requestId != previous.permission?.requestId }?.let { permission ->
            signals += TaskNotificationSignal(
                key = "permission:${permission.requestId}",
                kind = TaskNotificationKind.ATTENTION,
                title = permission.title,
                message = permission.message.ifBlank { "Approve or deny the request." },
                workspaceId = permission.workspaceId,
                threadId = permission.threadId,
            )
        }
        val knownItems = previous.imagineItems.map(RemoteImagineItem::id).toSet()
        current.imagineItems.filter { it.id !in knownItems }.forEach { item ->
            if (explicitEvents.remove(marker(IMAGINE, true))) return@forEach
            signals += TaskNotificationSignal(
                key = "imagine:${item.id}",
                kind = TaskNotificationKind.COMPLETED,
                title = "Imagine creation completed",
                message = item.prompt.ifBlank { item.fileName },
                workspaceId = null,
                threadId = null,
                section = RemoteSection.IMAGINE,
            )
        }
        val update = current.updateStatus
        // Fires only on the change from not requiring a decision to requiring one, not while it
        // stays required.
        if (update?.requiresDecision == true && previous.updateStatus?.requiresDecision != true) {
            signals += TaskNotificationSignal(
                key = "host-update:${update.availableVersion ?: update.phase}",
                kind = TaskNotificationKind.ATTENTION,
                title = "${update.label} needs a decision",
                message = update.message,
                workspaceId = null,
                threadId = null,
                section = RemoteSection.BUILD,
            )
        }
        return signals
    }

    private fun marker(subject: String?, completion: Boolean) = "$subject:${if (completion) "completed" else "attention"}"

    private companion object {
        const val IMAGINE = "imagine"
    }
}
