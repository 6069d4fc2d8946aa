/*
 * Checks that a command queued while offline is persisted: a second RemoteViewModel on the same
 * Application sees it, and RemoteOutboxStore holds it as a select_thread payload for t1.
 */
package com.elteren.grokdesk.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteOutboxTest {
    @Test
    fun queuedCommandsSurviveANewViewModel() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val key = java.util.Base64.getUrlEncoder().encodeToString(ByteArray(32) { 7 })
        val first = RemoteViewModel(application)
        // Only sets the pairing text; with no connect call, the selection below is queued.
        first.updatePairingText("modeload://pair?host=127.0.0.1&port=9&key=$key")
        first.selectThread("w1", "t1")
        assertEquals(1, first.state.value.queuedCount)

        val second = RemoteViewModel(application)
        // The second view model gets this count from storage, since the first one is never
        // consulted.
        assertEquals(1, second.state.value.queuedCount)
        val stored = RemoteOutboxStore(application).load().single()
        assertEquals("select_thread", JSONObject(stored.payload).getString("type"))
        assertEquals("t1", JSONObject(stored.payload).getString("threadID"))
    }
}
