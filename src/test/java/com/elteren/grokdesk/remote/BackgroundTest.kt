/*
 * Drives MainActivity and RemoteViewModel against a HostStandIn started for each test, covering
 * work that reaches the user outside the chat: a pairing deep link, a completion notification
 * whose tap reopens its task, the monitor service that runs only while a run is active, and the
 * app update check. Each test starts the host, connects by its link, and then polls the view
 * model's state with awaitMain until the step it waits for appears. The StandIn rule must reset
 * the shared view-model factory before any view model is created.
 */
package com.elteren.grokdesk.remote

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule
    val standIn = StandIn()
    private val application = ApplicationProvider.getApplicationContext<Application>()

    /**
     * ViewModelProvider over the activity returns the same instance the activity uses. onActivity
     * runs its block on the main thread before it returns, so the lateinit is set by the time it
     * is read.
     */
    private fun activityViewModel(scenario: ActivityScenario<MainActivity>): RemoteViewModel {
        lateinit var viewModel: RemoteViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[RemoteViewModel::class.java] }
        return viewModel
    }

    @Test
    fun aPairDeepLinkOpensTheAppAndConnects() {
        val host = standIn.start()
        // The host's link uses the modeload scheme, and rewriting it to grokdesk checks that the
        // app's own scheme also routes to MainActivity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(host.link.replace("modeload://", "grokdesk://")))
        // resolveActivity consults the manifest's intent filters, so a missing filter makes this
        // null and the test fails here.
        val resolved = application.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, resolved.name)
        // setClassName pins the launch to the resolved activity while keeping the VIEW action and
        // the data for it to handle.
        ActivityScenario.launch<MainActivity>(intent.setClassName(application, resolved.name)).use { scenario ->
            val viewModel = activityViewModel(scenario)
            awaitMain { viewModel.state.value.snapshot != null }
            assertEquals(LinkState.CONNECTED, viewModel.state.value.linkState)
        }
    }

    @Test
    fun aRunThatCompletesInTheBackgroundNotifiesOnceAndTheTapOpensItsTask() {
        val host = standIn.start()
        // POST_NOTIFICATIONS is granted so the notification path is not stopped by a missing
        // runtime permission.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val viewModel = RemoteViewModel(application)
        viewModel.connect(host.link)
        awaitMain { viewModel.state.value.snapshot != null }
        viewModel.selectThread("w-site", "t-blog")
        viewModel.sendPrompt("Shorter, please")
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        awaitMain { notifications.allNotifications.isNotEmpty() }
        // single() below then proves that the completed run produced exactly one notification.
        awaitMain(2_000) { viewModel.state.value.snapshot!!.activities.first { it.threadId == "t-blog" }.status == "completed" }
        val notification = notifications.allNotifications.single()
        assertEquals("Write the blog post completed", notification.extras.getString("android.title"))

        // savedIntent is the Intent the PendingIntent would deliver on a tap, and launching it
        // must select the run's workspace and task and open the chat section.
        val tap = shadowOf(notification.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            val opened = activityViewModel(scenario).state.value
            assertEquals("w-site", opened.selectedWorkspaceId)
            assertEquals("t-blog", opened.selectedThreadId)
            assertEquals(RemoteSection.CHAT, opened.section)
        }
    }

    @Test
    fun theMonitorServiceRunsWhileATaskIsActive() {
        val host = standIn.start()
        val viewModel = RemoteViewModel(application)
        viewModel.connect(host.link)
        awaitMain { viewModel.state.value.snapshot != null }
        val shadow = shadowOf(application)
        viewModel.selectThread("w-app", "t-icons")
        awaitMain { viewModel.state.value.snapshot!!.selectedThreadId == "t-icons" }
        // Drains any stops already queued from connecting and selecting, so the wait below sees
        // only the stop that follows this run.
        while (shadow.nextStoppedService != null) Unit
        viewModel.sendPrompt("Go")
        assertEquals(TaskMonitorService::class.java.name, shadow.nextStartedService.component!!.className)
        awaitMain { shadow.nextStoppedService != null }
        assertTrue(viewModel.state.value.snapshot!!.activities.none(RemoteRunActivity::isActive))
    }

    @Test
    fun checksDownloadsAndVerifiesTheAppUpdate() {
        standIn.start()
        val viewModel = RemoteViewModel(application)
        // Lets any check started when the view model was created finish first, so it cannot
        // overwrite the error asserted below.
        awaitMain { viewModel.state.value.updateState != AndroidUpdateState.Checking }
        viewModel.updateManifestURL("http://updates.example/android.json")
        viewModel.checkForUpdates()
        awaitMain { viewModel.state.value.updateState is AndroidUpdateState.Error }
        assertEquals(AndroidUpdateState.Error("Manifest URL must use HTTPS."), viewModel.state.value.updateState)

        viewModel.updateManifestURL("https://updates.example/android.json")
        viewModel.checkForUpdates()
        awaitMain { viewModel.state.value.updateState is AndroidUpdateState.Available }
        val release = (viewModel.state.value.updateState as AndroidUpdateState.Available).release
        assertEquals(40L, release.versionCode)
        viewModel.downloadUpdate(release)
        awaitMain { viewModel.state.value.updateState !is AndroidUpdateState.Downloading }
        // The SHA-256 matched; Robolectric's package manager reads no APK archive, so the package checks stop here.
        assertEquals(AndroidUpdateState.Error("Android could not read the downloaded APK."), viewModel.state.value.updateState)
    }
}
