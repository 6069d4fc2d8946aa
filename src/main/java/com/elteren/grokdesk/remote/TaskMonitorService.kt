/*
 * Runs a foreground service whose only job is an ongoing low-importance notification that reopens
 * MainActivity. sync is the entry point: it starts the service when active is true and stops it
 * otherwise. Each start command recreates the channel and calls startForeground with a fixed
 * notification id, so repeated starts update one notification instead of adding more. Returning
 * START_NOT_STICKY means the system does not recreate the service after killing it, so only a
 * later sync brings it back.
 */
package com.elteren.grokdesk.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * A foreground service with an ongoing notification, kept while tasks run on the host so the
 * connection that reports them is not dropped in the background.
 */
class TaskMonitorService : Service() {
    /**
     * Binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists does not add a second channel, so running
        // this on every start does no harm.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Task monitor", NotificationManager.IMPORTANCE_LOW),
        )
        // FLAG_IMMUTABLE because the intent only opens MainActivity and never needs to be filled
        // in later.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("modeload remote")
            .setContentText("Watching tasks on your Mac.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Must run soon after startForegroundService, or the system stops the app.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "modeload_task_monitor"
        private const val NOTIFICATION_ID = 7100

        fun sync(context: Context, active: Boolean) {
            val intent = Intent(context, TaskMonitorService::class.java)
            if (active) ContextCompat.startForegroundService(context, intent) else context.stopService(intent)
        }
    }
}
