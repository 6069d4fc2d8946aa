/*
 * Turns remote task activity into Android notifications. Snapshot changes go through the detector,
 * while explicit task events and remote errors are built into signals here; every path then ends
 * in deliver. deliver checks the notification permission and posts nothing while the app is in the
 * foreground. It deduplicates keys starting with "event:" through a capped set in private
 * preferences, so a repeated event is not notified twice. Each notification opens MainActivity
 * with workspace, thread and section extras, on the attention or completed channel created at
 * construction.
 */
package com.elteren.grokdesk.remote

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID

class TaskNotificationManager(private val context: Context) {
    private val detector = TaskNotificationDetector()
    /**
     * Holds only the set of delivered event keys, so deduplication outlives the process.
     */
    private val preferences = context.getSharedPreferences("task_notifications", Context.MODE_PRIVATE)

    /**
     * Channels must exist before deliver posts to them.
     */
    init { createChannels() }

    fun onSnapshot(previous: RemoteSnapshot?, current: RemoteSnapshot) {
        // Every signal the detector reports for the step from previous to current passes through
        // the same deliver checks.
        detector.inspect(previous, current).forEach(::deliver)
    }

    fun onTaskEvent(event: RemoteTaskEvent) {
        detector.noteExplicitEvent(event)
        deliver(
            TaskNotificationSignal(
                key = "event:${event.id}",
                kind = if (event.isCompletion) TaskNotificationKind.COMPLETED else TaskNotificationKind.ATTENTION,
                title = when {
                    // Imagine kinds get fixed titles whatever isCompletion says; for example, kind
                    // imagine_completed gives "Imagine creation completed" and ignores
                    // event.title, while other events put event.title in front.
                    event.kind == "imagine_completed" -> "Imagine creation completed"
                    event.kind == "imagine_attention" -> "Imagine needs attention"
                    event.isCompletion -> "${event.title} completed"
                    else -> "${event.title} needs attention"
                },
                message = event.message,
                workspaceId = event.workspaceId,
                threadId = event.threadId,
                section = if (event.isImagine) RemoteSection.IMAGINE else RemoteSection.CHAT
            )
        )
    }

    fun onRemoteError(id: String, message: String, snapshot: RemoteSnapshot?) {
        val workspaceId = snapshot?.selectedWorkspaceId
        val threadId = snapshot?.selectedThreadId
        // Looks up the selected thread's title inside the selected workspace; a null snapshot, no
        // match or a blank title falls back to "modeload".
        val title = snapshot?.workspaces?.firstOrNull { it.id == workspaceId }
            ?.threads?.firstOrNull { it.id == threadId }
            ?.title
            ?.takeIf(String::isNotBlank)
            ?: "modeload"
        // A blank id is replaced by a random UUID, so each such error gets a fresh event key and
        // is never suppressed as a duplicate.
        deliver(TaskNotificationSignal("event:${id.ifBlank { UUID.randomUUID().toString() }}", TaskNotificationKind.ATTENTION, "$title needs attention", message, workspaceId, threadId))
    }

    private fun deliver(signal: TaskNotificationSignal) {
        if (!canNotify()) return
        // Only explicit event keys are remembered across calls; any other key is posted each time
        // it reaches this point.
        val persistDeduplication = signal.key.startsWith("event:")
        if (ModeloadAppVisibility.isForeground) {
            // Nothing is posted in the foreground, but the event key is still recorded, so a
            // repeat of that event after the app moves to the background stays silent.
            if (persistDeduplication) markDelivered(signal.key)
            return
        }
        if (persistDeduplication && !markDelivered(signal.key)) return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_NOTIFICATION_WORKSPACE_ID, signal.workspaceId)
            putExtra(EXTRA_NOTIFICATION_THREAD_ID, signal.threadId)
            putExtra(EXTRA_NOTIFICATION_SECTION, signal.section.name)
        }
        // Using the key hash as the request code keeps pending intents for different hashes apart,
        // so FLAG_UPDATE_CURRENT does not overwrite another notification's extras.
        val pendingIntent = PendingIntent.getActivity(
            context, signal.key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channel = if (signal.kind == TaskNotificationKind.ATTENTION) ATTENTION_CHANNEL else COMPLETED_CHANNEL
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(signal.title)
            .setContentText(signal.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(signal.message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(if (signal.kind == TaskNotificationKind.ATTENTION) NotificationCompat.CATEGORY_ERROR else NotificationCompat.CATEGORY_STATUS)
            .setPriority(if (signal.kind == TaskNotificationKind.ATTENTION) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setGroup(NOTIFICATION_GROUP)
            .build()
        // Masking the sign bit gives a non-negative id taken from the key, so a signal with the
        // same key replaces its earlier notification.
        NotificationManagerCompat.from(context).notify(signal.key.hashCode() and 0x7fffffff, notification)
    }

    /**
     * Before API 33 posting needs no runtime permission; from API 33 POST_NOTIFICATIONS must be
     * granted, or the signal is dropped.
     */
    private fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun markDelivered(key: String): Boolean {
        val existing = preferences.getStringSet(DELIVERED_EVENT_IDS, emptySet()).orEmpty()
        if (key in existing) return false
        // Adds the key, then trims the set to at most MAX_DELIVERED_IDS entries by keeping the
        // last ones in the set's iteration order.
        val next = (existing + key).toList().takeLast(MAX_DELIVERED_IDS).toSet()
        preferences.edit().putStringSet(DELIVERED_EVENT_IDS, next).apply()
        return true
    }

    private fun createChannels() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val completed = NotificationChannel(COMPLETED_CHANNEL, "Completed tasks", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Alerts when a model finishes a task or Imagine creation."
        }
        val attention = NotificationChannel(ATTENTION_CHANNEL, "Needs attention", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Approvals, failures, and update decisions that need you."
            enableVibration(true)
        }
        manager.createNotificationChannels(listOf(completed, attention))
    }

    private companion object {
        const val COMPLETED_CHANNEL = "modeload_completed_tasks"
        const val ATTENTION_CHANNEL = "modeload_attention"
        const val NOTIFICATION_GROUP = "modeload_remote_tasks"
        const val DELIVERED_EVENT_IDS = "delivered_event_ids"
        const val MAX_DELIVERED_IDS = 128
    }
}
