/*
 * Turns a typed pairing code into a link by asking a relay over a WebSocket. The code is
 * normalized first and sent once the socket opens. The lookup ends on the first link, error reply,
 * socket failure, close or 15-second timeout. One AtomicBoolean lets only that first outcome reach
 * the completion and close the socket. It also tags the main-thread timeout, so finishing cancels
 * it.
 */
package com.elteren.grokdesk.remote

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal const val PAIRING_RELAY_URL = "https://pairing-relay.example/remote/connect"

/**
 * Leaves out 0, 1, I, L and O.
 */
internal val PAIRING_CODE_CHARACTERS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ".toSet()

/**
 * Example: "ab cd-2345" is uppercased and stripped to "ABCD2345", which passes; any other length
 * or any character outside the set gives null.
 */
internal fun normalizePairingCode(value: String): String? = value.uppercase()
    .filterNot { it == '-' || it.isWhitespace() }
    .takeIf { it.length == 8 && it.all { character -> character in PAIRING_CODE_CHARACTERS } }

internal object PairingCodeResolver {
    /**
     * A read timeout of zero keeps the open socket waiting for a reply; the handler timeout below
     * bounds the whole lookup.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    /**
     * Throws before connecting if the code is invalid; completion may run on an OkHttp thread or
     * on the main thread.
     */
    fun resolve(value: String, completion: (Result<String>) -> Unit): WebSocket {
        val code = normalizePairingCode(value)
            ?: throw IllegalArgumentException("Enter the eight-character pairing code shown on the host Mac.")
        val completed = AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        var socket: WebSocket? = null

        fun finish(result: Result<String>) {
            if (!completed.compareAndSet(false, true)) return
            // Cancels the pending timeout, which was posted with completed as its token.
            main.removeCallbacksAndMessages(completed)
            completion(result)
            // socket can still be null if a callback fires before the socket is stored below.
            socket?.close(1000, "Pairing code resolved.")
        }

        val webSocket = client.newWebSocket(
            Request.Builder().url(PAIRING_RELAY_URL).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(
                        JSONObject()
                            .put("version", 1)
                            .put("role", "resolve")
                            .put("code", code)
                            .toString()
                    )
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    finish(runCatching {
                        val message = JSONObject(text)
                        // An "error" reply throws and becomes a failure, as do bad JSON and a
                        // missing link; any other type returns without finishing, so the lookup
                        // keeps waiting.
                        when (message.optString("type")) {
                            "pairing_link" -> Result.success(message.getString("link"))
                            "error" -> error(
                                message.optString("message", "The relay could not resolve this pairing code.")
                            )
                            else -> return
                        }
                    }.getOrElse { failure -> Result.failure(failure) })
                }

                override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                    finish(Result.failure(throwable))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // Skipped when finish has already run, including when it closed the socket
                    // itself after a result.
                    if (!completed.get()) {
                        finish(Result.failure(IllegalStateException(reason.ifBlank { "The pairing-code connection closed." })))
                    }
                }
            },
        )
        socket = webSocket
        // Fires after 15 seconds unless finish removes it first.
        main.postAtTime({
            finish(Result.failure(IllegalStateException("The pairing code lookup timed out. Check the connection and try again.")))
        }, completed, SystemClock.uptimeMillis() + 15_000L)
        return webSocket
    }
}
