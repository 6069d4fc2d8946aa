package com.elteren.grokdesk.remote

/**
 * COMPLETED goes to the completed-tasks channel, ATTENTION to the high-importance one.
 */
enum class TaskNotificationKind {
    COMPLETED,
    ATTENTION,
}
