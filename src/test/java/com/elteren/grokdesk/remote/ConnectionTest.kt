/*
 * Checks how RemoteViewModel pairs, reconnects and queues work against a HostStandIn. The cases
 * are pairing by link or by code, restoring the saved pairing in a fresh view model, retrying
 * after a dropped socket, disconnect versus forget, teardown on clear, an offline outbox that
 * flushes on connect, and waiting on the relay for the host. Progress is read from the view
 * model's state flow and from the host's list of received messages, polled through awaitMain.
 */
package com.elteren.grokdesk.remote

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule
    val standIn = StandIn()
    private val application = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Counts as connected only once a snapshot has also arrived, not on the link state alone.
     */
    private fun connected(viewModel: RemoteViewModel) =
        viewModel.state.value.let { it.linkState == LinkState.CONNECTED && it.snapshot != null }

    @Test
    fun pairsByLinkAndTheSavedPairingReconnectsOnTheNextLaunch() {
        val host = standIn.start()
        val first = RemoteViewModel(application)
        first.connect(host.link)
        awaitMain { connected(first) }
        assertEquals(ConnectionRoute.LAN, first.state.value.activeRoute)
        assertEquals("Studio Mac", first.state.value.hostName)
        assertEquals("hello", host.received.first().getString("type"))

        // There is no connect call here, so the new view model must reconnect on its own from the
        // pairing the first one saved.
        val next = RemoteViewModel(application)
        awaitMain { connected(next) }
        assertEquals(host.link, next.state.value.pairingText)
    }

    @Test
    fun pairsByCodeAndShowsTheRelaysErrorForAnUnknownOne() {
        val host = standIn.start()
        val viewModel = RemoteViewModel(application)
        // Feeds the code lowercased and split into dashed groups of four, so ABCD2345 becomes
        // abcd-2345 and connecting must still succeed.
        viewModel.connect(host.code.lowercase().chunked(4).joinToString("-"))
        awaitMain { connected(viewModel) }
        assertEquals(host.link, viewModel.state.value.pairingText)

        // Picks a well-formed code that differs from the host's own, so the relay has no host
        // registered for it.
        val unknown = if (host.code == "ABCD2345") "ABCD2346" else "ABCD2345"
        viewModel.connect(unknown)
        awaitMain { viewModel.state.value.error != null }
        assertEquals("No Mac is showing that pairing code.", viewModel.state.value.error)
        assertEquals(LinkState.DISCONNECTED, viewModel.state.value.linkState)
    }

    @Test
    fun lostConnectionRetriesThenDisconnectKeepsAndForgetDrops() {
        // relay = false leaves only the LAN route, so each reconnect shows up as one more hello at
        // the host.
        val host = standIn.start(relay = false)
        val viewModel = RemoteViewModel(application)
        viewModel.connect(host.link)
        awaitMain { connected(viewModel) }
        host.dropConnections()
        awaitMain { viewModel.state.value.linkState == LinkState.CONNECTING }
        // Moves the main looper's clock a second ahead so that a retry posted with a delay comes
        // due.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        awaitMain { viewModel.state.value.linkState == LinkState.CONNECTED && standIn.received("hello").size >= 2 }
        assertEquals(2, standIn.received("hello").size)

        viewModel.disconnect()
        // While disconnected, the selection is queued rather than sent, which gives a queued count
        // of 1.
        viewModel.selectThread("w-app", "t-icons")
        assertEquals(LinkState.DISCONNECTED, viewModel.state.value.linkState)
        assertEquals(1, viewModel.state.value.queuedCount)
        assertEquals(host.link, PairingStore(application).load())

        // forget = true also clears the pairing text, the saved pairing and the persisted outbox.
        viewModel.disconnect(forget = true)
        assertEquals(0, viewModel.state.value.queuedCount)
        assertEquals("", viewModel.state.value.pairingText)
        assertNull(PairingStore(application).load())
        assertTrue(RemoteOutboxStore(application).load().isEmpty())
    }

    @Test
    fun clearingTheViewModelClosesTheLinkWithoutReconnecting() {
        val host = standIn.start(relay = false)
        val store = ViewModelStore()
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val viewModel = ViewModelProvider(store, factory)[RemoteViewModel::class.java]
        viewModel.connect(host.link)
        awaitMain { connected(viewModel) }
        store.clear()
        // This wait is expected to time out. runCatching swallows the timeout so the assert can
        // show that no second hello followed the clear.
        runCatching { awaitMain(timeoutMs = 3_000) { standIn.received("hello").size > 1 } }
        assertEquals(1, standIn.received("hello").size)
    }

    @Test
    fun aPromptSentOfflineGoesOutAndIsAcknowledgedOnConnect() {
        val host = standIn.start()
        val viewModel = RemoteViewModel(application)
        // Sets the link without connecting, so the selection and the prompt both go to the outbox,
        // giving a count of 2.
        viewModel.updatePairingText(host.link)
        viewModel.selectThread("w-app", "t-icons")
        viewModel.sendPrompt("Make them blue")
        assertEquals(2, viewModel.state.value.queuedCount)
        assertTrue(host.received.isEmpty())

        viewModel.connect()
        awaitMain { viewModel.state.value.queuedCount == 0 }
        // single() shows that the queued prompt went out exactly once on connect.
        assertEquals("Make them blue", standIn.received("prompt").single().getString("text"))
        awaitMain {
            viewModel.state.value.snapshot?.workspaces?.first()?.threads?.first { it.id == "t-icons" }
                ?.entries?.any { it.text == "Make them blue" } == true
        }
    }

    @Test
    fun waitsForTheHostOnTheRelayThenConnectsOverIt() {
        // There is no LAN route and the relay holds the host back for 1.5 s, so the phone sits on
        // the relay in CONNECTING, with a waiting message, until the snapshot arrives.
        val host = standIn.start(lan = false, relayHostDelayMs = 1_500)
        val viewModel = RemoteViewModel(application)
        viewModel.connect(host.link)
        awaitMain { viewModel.state.value.activeRoute == ConnectionRoute.RELAY }
        assertEquals(LinkState.CONNECTING, viewModel.state.value.linkState)
        assertEquals("Secure relay reached; waiting for the paired Mac…", viewModel.state.value.statusMessage)
        awaitMain { viewModel.state.value.snapshot != null }
        assertEquals(LinkState.CONNECTED, viewModel.state.value.linkState)
        assertEquals(ConnectionRoute.RELAY, viewModel.state.value.activeRoute)
    }
}
