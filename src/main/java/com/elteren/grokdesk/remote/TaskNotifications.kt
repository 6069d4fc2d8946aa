/*
 * Intent extra keys that carry a notification's workspace, thread and section into MainActivity.
 */
package com.elteren.grokdesk.remote

const val EXTRA_NOTIFICATION_WORKSPACE_ID = "notification_workspace_id"

const val EXTRA_NOTIFICATION_THREAD_ID = "notification_thread_id"

const val EXTRA_NOTIFICATION_SECTION = "notification_section"
