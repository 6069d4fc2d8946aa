/*
 * Receives PackageInstaller status broadcasts for an app update and reacts to the result. When
 * user action is pending it launches the system confirmation screen; on success or failure it
 * shows a toast.
 */
package com.elteren.grokdesk.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra is treated as STATUS_FAILURE.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                confirmationIntent(intent)?.let {
                    // A receiver has no activity task, so NEW_TASK is needed to start the
                    // confirmation activity; a null intent means nothing is shown.
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Toast.makeText(context, "modeload remote updated", Toast.LENGTH_LONG).show()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                Toast.makeText(context, "Update could not be installed: $message", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * API 33 added the typed getParcelableExtra; older versions use the deprecated untyped form.
     */
    private fun confirmationIntent(source: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            source.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            source.getParcelableExtra(Intent.EXTRA_INTENT)
        }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.elteren.grokdesk.remote.UPDATE_INSTALL_STATUS"
    }
}
