/*
 * Connects to a paired host over a direct TCP socket first and, if that fails or drops, over a
 * WebSocket relay when the pairing has a relay URL, reporting progress through Listener. Direct
 * frames are a 4-byte length followed by an encrypted payload; relay binary messages carry the
 * same payload, while relay text messages carry control envelopes. Reading runs on readExecutor,
 * writing on writeExecutor and the relay host-wait timer on timeoutExecutor, and send uses
 * whichever of output or webSocket is set. finish is the single teardown path: it runs once, shuts
 * down every executor and notifies the listener, so a new instance is needed to connect again.
 */
package com.elteren.grokdesk.remote

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

class EncryptedSocketClient(
    private val pairing: PairingInfo,
    private val listener: Listener
) {
    /**
     * Callbacks arrive on background threads (the read executor, OkHttp threads, the timeout
     * executor or whichever thread calls close), never on a guaranteed UI thread.
     */
    interface Listener {
        fun onConnected(route: ConnectionRoute)

        fun onWaitingForMac()

        fun onMessage(message: JSONObject)

        fun onDisconnected(message: String?)
    }

    /**
     * Single-thread executors: one reader loop, writes applied in the order send was called, and
     * one timer.
     */
    private val readExecutor = Executors.newSingleThreadExecutor()
    private val writeExecutor = Executors.newSingleThreadExecutor()
    private val timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
    private val closed = AtomicBoolean(false)
    private val random = SecureRandom()
    /**
     * A read timeout of zero keeps the long-lived relay socket open while idle, and the 20-second
     * ping keeps it alive and detects dead links.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile because these are written on the reader or OkHttp threads and read by send and
     * finish on others.
     */
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var output: DataOutputStream? = null

    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var hostWaitTimeout: ScheduledFuture<*>? = null

    /**
     * Everything runs on readExecutor; the direct attempt and its read loop block that thread
     * until the connection ends.
     */
    fun connect() {
        readExecutor.execute {
            // Always assigned before use: either the EOF after the loop exits or the caught error.
            var directFailure: Exception
            try {
                val nextSocket = Socket()
                nextSocket.connect(
                    InetSocketAddress(pairing.host, pairing.port),
                    DIRECT_CONNECT_TIMEOUT_MS
                )
                nextSocket.tcpNoDelay = true
                // If close ran while connecting, finish has already run and cannot see this
                // socket, so it is closed here instead of published.
                if (closed.get()) {
                    nextSocket.close()
                    return@execute
                }
                socket = nextSocket
                output = DataOutputStream(nextSocket.getOutputStream())
                listener.onConnected(ConnectionRoute.LAN)
                val input = DataInputStream(nextSocket.getInputStream())
                while (!closed.get()) {
                    val length = input.readInt()
                    // Rejects negative, tiny or over-16-MiB lengths before allocating, so a
                    // corrupt header cannot force a huge buffer.
                    if (length !in 28..MAX_FRAME_SIZE) {
                        throw IllegalArgumentException("The Mac sent an invalid message size.")
                    }
                    val frame = ByteArray(length)
                    input.readFully(frame)
                    // A decryption failure throws and ends the direct session like any other read
                    // error.
                    val plaintext = decrypt(frame)
                    listener.onMessage(JSONObject(String(plaintext, Charsets.UTF_8)))
                }
                directFailure = EOFException("The direct connection closed.")
            } catch (error: Exception) {
                directFailure = error
            } finally {
                // Clearing output here stops send from using the direct route before the relay is
                // set up.
                runCatching { socket?.close() }
                socket = null
                output = null
            }

            // After close or a failed send, finish has already notified the listener, so no
            // fallback is attempted.
            if (closed.get()) {
                return@execute
            }
            // Any direct failure, including a session that connected and later dropped, falls back
            // to the relay when a URL exists.
            if (pairing.relayUrl != null) {
                connectRelay()
            } else {
                finish(directFailure.message ?: "Could not connect to the Mac.")
            }
        }
    }

    /**
     * No-op once closed; when neither route is open yet, nothing is written.
     */
    fun send(message: JSONObject) {
        if (closed.get()) return
        writeExecutor.execute {
            try {
                val plaintext = message.toString().toByteArray(Charsets.UTF_8)
                val frame = encrypt(plaintext)
                val directOutput = output
                val relaySocket = webSocket
                when {
                    // Keeps the length prefix and body written as one unit on the stream.
                    directOutput != null -> synchronized(this) {
                        directOutput.writeInt(frame.size)
                        directOutput.write(frame)
                        directOutput.flush()
                    }
                    relaySocket != null -> {
                        // OkHttp returns false when its outgoing queue is full or the socket is
                        // closing; error throws and lands in the catch below.
                        if (!relaySocket.send(ByteString.of(*frame))) {
                            error("The secure relay could not queue the message.")
                        }
                    }
                }
            } catch (error: Exception) {
                // Any write failure ends the whole session.
                finish(error.message ?: "The connection to the Mac was lost.")
            }
        }
    }

    /**
     * Passing null lets the listener tell a requested close from a failure.
     */
    fun close() {
        finish(message = null)
    }

    private fun connectRelay() {
        val httpUrl = pairing.relayUrl
        // Only an https prefix becomes wss; any other URL is used unchanged.
        val relayUrl = httpUrl?.replaceFirst("https://", "wss://")
        if (relayUrl == null) {
            finish("The pairing link does not include an automatic relay.")
            return
        }

        val request = Request.Builder().url(relayUrl).build()
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            // Handshake identifying this side as the client for the pair ID; host presence comes
            // back as text envelopes.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject()
                    .put("version", 1)
                    .put("role", "client")
                    .put("pairID", pairing.pairId)
                    .toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching {
                    val envelope = JSONObject(text)
                    // Unknown envelope types are ignored.
                    when (envelope.optString("type")) {
                        "ready" -> updateRelayHostState(envelope.optBoolean("hostOnline"))
                        "host_online" -> updateRelayHostState(online = true)
                        "host_offline" -> updateRelayHostState(online = false)
                        "error" -> finish(envelope.optString("message", "The relay rejected the connection."))
                    }
                }.onFailure { error ->
                    finish(error.message ?: "The relay sent an invalid response.")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                runCatching {
                    val plaintext = decrypt(bytes.toByteArray())
                    listener.onMessage(JSONObject(String(plaintext, Charsets.UTF_8)))
                }.onFailure { error ->
                    finish(error.message ?: "The relay message could not be decrypted.")
                }
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?
            ) {
                finish(t.message ?: "Could not reach the modeload relay.")
            }

            override fun onClosed(
                webSocket: WebSocket,
                code: Int,
                reason: String
            ) {
                if (!closed.get()) {
                    finish(reason.ifBlank { "The relay connection closed." })
                }
            }
        })
    }

    private fun encrypt(plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        return RemoteFrameCrypto.encrypt(plaintext, pairing.key, nonce)
    }

    private fun decrypt(frame: ByteArray): ByteArray {
        return RemoteFrameCrypto.decrypt(frame, pairing.key)
    }

    /**
     * Cancels any pending timer first so at most one runs; e.g. "ready" with hostOnline false
     * starts the 20-second timer, and "host_online" five seconds later cancels it and reports
     * RELAY.
     */
    private fun updateRelayHostState(online: Boolean) {
        hostWaitTimeout?.cancel(false)
        hostWaitTimeout = null
        if (online) {
            listener.onConnected(ConnectionRoute.RELAY)
            return
        }

        listener.onWaitingForMac()
        hostWaitTimeout = timeoutExecutor.schedule({
            if (!closed.get()) {
                finish("The paired Mac did not appear on the relay; reconnecting automatically…")
            }
        }, RELAY_HOST_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * compareAndSet makes teardown run once, so concurrent failures from reader, writer and relay
     * produce a single onDisconnected; shutdownNow interrupts a blocked reader.
     */
    private fun finish(message: String?) {
        if (!closed.compareAndSet(false, true)) return
        hostWaitTimeout?.cancel(false)
        hostWaitTimeout = null
        runCatching { socket?.close() }
        webSocket?.close(1000, null)
        webSocket = null
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
        readExecutor.shutdownNow()
        writeExecutor.shutdownNow()
        timeoutExecutor.shutdownNow()
        listener.onDisconnected(message)
    }

    companion object {
        private const val DIRECT_CONNECT_TIMEOUT_MS = 1_500
        private const val RELAY_HOST_WAIT_TIMEOUT_MS = 20_000L
        private const val MAX_FRAME_SIZE = 16 * 1024 * 1024
    }
}
