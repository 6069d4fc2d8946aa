/*
 * Hosts the Compose remote UI around a RemoteViewModel and forwards incoming intents to it.
 * Pairing links and notification-tap extras are handled both at creation and when a running
 * instance receives a new intent. While started, a state collector asks for notification
 * permission once the link reaches CONNECTED. Start and stop set the shared foreground flag in
 * ModeloadAppVisibility.
 */
package com.elteren.grokdesk.remote

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: RemoteViewModel by viewModels()
    /**
     * Keeps the permission prompt to one launch per activity instance, since the collector sees
     * every state emission and restarts on each start.
     */
    private var requestedNotificationPermission = false
    /**
     * The result is ignored; the launcher must be registered during construction, before the
     * activity reaches STARTED.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        intent?.let(::handleIntent)
        setContent {
            ModeloadTheme {
                RemoteApp(viewModel = viewModel)
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    if (state.linkState == LinkState.CONNECTED) {
                        requestNotificationPermissionIfNeeded()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        ModeloadAppVisibility.isForeground = true
    }

    override fun onStop() {
        ModeloadAppVisibility.isForeground = false
        super.onStop()
    }

    // Handles pairing deep links and taps on notifications.
    private fun handleIntent(intent: Intent) {
        // Only modeload or grokdesk URIs with host "pair" qualify; the whole URI string becomes
        // the pairing text and the connect target.
        intent.data
            ?.takeIf { uri -> uri.scheme in setOf("modeload", "grokdesk") && uri.host == "pair" }
            ?.let { uri ->
                viewModel.updatePairingText(uri.toString())
                viewModel.connect(uri.toString())
            }
        if (intent.hasExtra(EXTRA_NOTIFICATION_SECTION)) {
            viewModel.openNotificationTarget(
                workspaceId = intent.getStringExtra(EXTRA_NOTIFICATION_WORKSPACE_ID),
                threadId = intent.getStringExtra(EXTRA_NOTIFICATION_THREAD_ID),
                section = intent.getStringExtra(EXTRA_NOTIFICATION_SECTION),
            )
            // Clearing the extras makes a later pass over this same intent skip the notification
            // branch.
            intent.removeExtra(EXTRA_NOTIFICATION_WORKSPACE_ID)
            intent.removeExtra(EXTRA_NOTIFICATION_THREAD_ID)
            intent.removeExtra(EXTRA_NOTIFICATION_SECTION)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || requestedNotificationPermission) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return
        requestedNotificationPermission = true
        notificationPermissionLauncher.launch(permission)
    }
}
