package com.elteren.grokdesk.remote

import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import standin.HostStandIn

/**
 * Runs the host stand-in (stubs/) on loopback for one test: start() it, with its switches. Put it before the
 * activity's rule, since it also gives that activity's view model this test's Application.
 */
class StandIn : ExternalResource() {
    lateinit var host: HostStandIn

    // Robolectric makes a new Application for each test, but lifecycle keeps its factory, and the first
    // Application, in a static; so a view model would read an earlier test's saved pairing.
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    fun start(lan: Boolean = true, relay: Boolean = true, relayHostDelayMs: Long = 0): HostStandIn {
        host = HostStandIn(
            File("stubs/state.json"), File(System.getProperty("standin.dir")!!),
            lan = lan, relay = relay, relayHostDelayMs = relayHostDelayMs,
        ).start()
        return host
    }

    override fun after() {
        if (::host.isInitialized) host.close()
    }

    fun received(type: String) = host.received.filter { it.optString("type") == type }
}

/** Lets the main looper, and its clock, run alongside real time until [condition] holds. */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting." }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}
