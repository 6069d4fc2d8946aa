// A plain stand-in, not the real thing: the desktop host, the pairing relay, the connection relay
// and the app update server can't be had here. It keeps the host's state as JSON (loaded from the
// file named on its command line), applies the app's commands to it and answers as the app's code
// expects. Written from what the app sends and reads; nothing else about the real host is known.
package standin

import com.elteren.grokdesk.remote.PAIRING_CODE_CHARACTERS
import com.elteren.grokdesk.remote.RemoteFrameCrypto
import com.elteren.grokdesk.remote.authoritativeRelayPairId
import com.elteren.grokdesk.remote.objects
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.asKotlinRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * [lan] false leaves the link's LAN port closed, so the app takes the relay; [relay] false leaves
 * the relay out of the link. [relayHostDelayMs] above 0 makes the host join the relay that long
 * after the app, so the app waits for it.
 * [workDir] holds the TLS key store (stubs/make_tls.sh), uploads, media and the update APK.
 */
class HostStandIn(
    stateFile: File,
    private val workDir: File,
    private val projectDir: File = File("."),
    private val lan: Boolean = true,
    private val relay: Boolean = true,
    private val relayHostDelayMs: Long = 0,
    private val httpsPort: Int = 443,
) : Closeable {
    private val random = SecureRandom()
    val key = ByteArray(32).also(random::nextBytes)
    val pairId = authoritativeRelayPairId(key, "")
    val code = (1..8).map { PAIRING_CODE_CHARACTERS.random(random.asKotlinRandom()) }.joinToString("")
    val state = JSONObject(stateFile.readText())
    /** Every envelope the app sent, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()
    var runDelayMs = 500L
    lateinit var link: String
        private set

    private class Peer(val send: (JSONObject) -> Unit, val close: () -> Unit)

    private val peers = CopyOnWriteArrayList<Peer>()
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val lanServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val web = MockWebServer()
    private val pending = mutableMapOf<String, ScheduledFuture<*>>()
    private val uploads = mutableMapOf<String, Array<ByteArray?>>()
    private lateinit var manifest: String
    private lateinit var apk: ByteArray

    fun start(): HostStandIn {
        val lanPort = lanServer.localPort
        if (lan) Thread { acceptLan() }.apply { isDaemon = true }.start() else lanServer.close()
        buildUpdate()
        web.useHttps(sslContext().socketFactory, false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/remote/connect" -> MockResponse().withWebSocketUpgrade(PairingRelayListener())
                "/relay" -> MockResponse().withWebSocketUpgrade(RelayListener())
                "/android.json" -> MockResponse().setBody(manifest)
                "/modeload-remote.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), httpsPort)
        val encodedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key)
        val relayParameter = if (relay) "&relay=" + URLEncoder.encode("https://pairing-relay.example/relay", "UTF-8") else ""
        val name = URLEncoder.encode(state.optString("hostName", "Mac"), "UTF-8").replace("+", "%20")
        link = "modeload://pair?host=127.0.0.1&port=$lanPort&key=$encodedKey&name=$name$relayParameter"
        return this
    }

    /** Closes every connection to the app, as a host that drops off the network would. */
    fun dropConnections() = peers.forEach { it.close() }

    override fun close() {
        dropConnections()
        runCatching { lanServer.close() }
        runCatching { web.shutdown() }
        executor.shutdownNow()
    }

    // ---- Transport: LAN frames and the relay ----

    private fun frame(message: JSONObject): ByteArray =
        RemoteFrameCrypto.encrypt(message.toString().toByteArray(), key, ByteArray(12).also(random::nextBytes))

    private fun open(frame: ByteArray) = JSONObject(String(RemoteFrameCrypto.decrypt(frame, key)))

    private fun acceptLan() {
        while (!lanServer.isClosed) {
            val socket = runCatching { lanServer.accept() }.getOrNull() ?: return
            Thread { serveLan(socket) }.apply { isDaemon = true }.start()
        }
    }

    private fun serveLan(socket: Socket) {
        val output = DataOutputStream(socket.getOutputStream())
        val peer = Peer({ message ->
            val bytes = frame(message)
            synchronized(output) { output.writeInt(bytes.size); output.write(bytes); output.flush() }
        }, { runCatching { socket.close() } })
        peers += peer
        runCatching {
            val input = DataInputStream(socket.getInputStream())
            while (true) {
                val bytes = ByteArray(input.readInt())
                input.readFully(bytes)
                receive(open(bytes), peer)
            }
        }
        peers -= peer
        runCatching { socket.close() }
    }

    private inner class PairingRelayListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val reply = if (message.optString("role") == "resolve" && message.optString("code") == code) {
                JSONObject().put("type", "pairing_link").put("link", link)
            } else {
                JSONObject().put("type", "error").put("message", "No Mac is showing that pairing code.")
            }
            webSocket.send(reply.toString())
        }
    }

    private inner class RelayListener : WebSocketListener() {
        private var peer: Peer? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            if (message.optString("role") != "client" || message.optString("pairID") != pairId) {
                webSocket.send(JSONObject().put("type", "error").put("message", "Unknown pair.").toString())
                return
            }
            val joined = Peer({ webSocket.send(frame(it).toByteString()) }, { webSocket.close(1001, "The host went away.") })
            webSocket.send(JSONObject().put("type", "ready").put("hostOnline", relayHostDelayMs <= 0).toString())
            if (relayHostDelayMs <= 0) {
                peer = joined.also(peers::add)
            } else {
                executor.schedule({
                    webSocket.send(JSONObject().put("type", "host_online").toString())
                    peer = joined.also(peers::add)
                }, relayHostDelayMs, TimeUnit.MILLISECONDS)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            peer?.let { receive(open(bytes.toByteArray()), it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            peer?.let(peers::remove)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            peer?.let(peers::remove)
        }
    }

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(workDir, "standin-key.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /** The update: the app's own manifest packaged by aapt with a higher versionCode. */
    private fun buildUpdate() {
        val file = File(workDir, "modeload-remote.apk")
        ProcessBuilder(
            "aapt", "package", "-f", "-M", File(projectDir, "src/main/AndroidManifest.xml").path,
            "-S", File(projectDir, "src/main/res").path, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--version-code", UPDATE_VERSION_CODE.toString(), "--version-name", UPDATE_VERSION_NAME, "--replace-version",
            "-F", file.path,
        ).inheritIO().start().waitFor()
        apk = file.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        manifest = JSONObject().put("schemaVersion", 1).put(
            "android",
            JSONObject().put("versionCode", UPDATE_VERSION_CODE).put("versionName", UPDATE_VERSION_NAME)
                .put("apkUrl", "https://updates.example/modeload-remote.apk").put("sha256", sha256)
                .put("releaseNotes", "Built by the host stand-in."),
        ).toString()
    }

    // ---- Commands ----

    private fun receive(message: JSONObject, peer: Peer) {
        received += message
        executor.execute { handle(message, peer) }
    }

    private fun broadcast(message: JSONObject) = peers.forEach { runCatching { it.send(message) } }

    private fun snapshot() = JSONObject().put("type", "snapshot").put("snapshot", JSONObject(state.toString()))

    private fun handle(message: JSONObject, peer: Peer) {
        val type = message.optString("type")
        if (type == "hello") {
            peer.send(snapshot())
            return
        }
        message.optString("id").takeIf(String::isNotBlank)?.let {
            peer.send(JSONObject().put("type", "ack").put("acknowledgesID", it))
        }
        try {
            if (apply(type, message, peer)) broadcast(snapshot())
        } catch (unknown: NoSuchElementException) {
            peer.send(JSONObject().put("type", "error").put("id", message.optString("id")).put("text", unknown.message))
        }
    }

    /** Applies one command; returns whether the state changed. */
    private fun apply(type: String, m: JSONObject, peer: Peer): Boolean {
        val now = System.currentTimeMillis() / 1000.0
        when (type) {
            "select_thread" -> {
                thread(workspace(m.optString("workspaceID")), m.optString("threadID"))
                state.put("selectedWorkspaceID", m.optString("workspaceID")).put("selectedThreadID", m.optString("threadID"))
            }
            "new_thread" -> {
                val id = "t-" + UUID.randomUUID().toString().take(8)
                workspace(m.optString("workspaceID")).getJSONArray("threads")
                    .put(JSONObject().put("id", id).put("title", "New task").put("updatedAt", now).put("entries", JSONArray()))
                state.put("selectedWorkspaceID", m.optString("workspaceID")).put("selectedThreadID", id)
            }
            "rename_thread" -> threadOf(m).put("title", m.getString("text"))
            "set_thread_pinned" -> threadOf(m).put("isPinned", m.getBoolean("isPinned"))
            "set_thread_archived" -> threadOf(m).put("isArchived", m.getBoolean("isArchived"))
            "delete_thread" -> remove(workspace(m.optString("workspaceID")).getJSONArray("threads"), threadOf(m))
            "move_thread" -> {
                val destination = workspace(m.optString("destinationWorkspaceID"))
                val thread = threadOf(m)
                remove(workspace(m.optString("workspaceID")).getJSONArray("threads"), thread)
                destination.getJSONArray("threads").put(thread)
            }
            "set_workspace_pinned" -> workspace(m.optString("workspaceID")).put("isPinned", m.getBoolean("isPinned"))
            "set_workspace_instructions" -> workspace(m.optString("workspaceID")).put("projectInstructions", m.optString("text"))
            "archive_workspace_threads" ->
                workspace(m.optString("workspaceID")).optJSONArray("threads").objects().forEach { it.put("isArchived", true) }
            "prompt" -> prompt(workspace(m.optString("workspaceID")), threadOf(m), m.getString("text"))
            "cancel" -> if (m.optString("task") == "imagine") {
                pending.remove("imagine")?.cancel(false)
                state.put("imagineStatus", "idle").put("imagineLabel", "Cancelled")
            } else {
                val threadId = m.optString("threadID", state.optString("selectedThreadID"))
                pending.remove(threadId)?.cancel(false)
                activity(threadId)?.takeIf { it.optString("status") == "running" }
                    ?.put("status", "interrupted")?.put("statusLabel", "Interrupted")?.put("updatedAt", now)
                    ?: throw NoSuchElementException("No run is active in this task.")
            }
            "queue_remove" -> {
                val queue = threadOf(m).optJSONArray("queuedPrompts")
                remove(queue, queue.objects().firstOrNull { it.optString("id") == m.optString("queuedPromptID") }
                    ?: throw NoSuchElementException("Unknown queued prompt."))
            }
            "queue_clear" -> threadOf(m).put("queuedPrompts", JSONArray())
            "queue_run_next" -> {
                val thread = threadOf(m)
                val next = thread.optJSONArray("queuedPrompts").objects().firstOrNull()
                    ?: throw NoSuchElementException("The queue is empty.")
                remove(thread.getJSONArray("queuedPrompts"), next)
                startRun(workspace(m.optString("workspaceID")), thread, next.optString("text"))
            }
            "branch_thread", "branch_and_send" -> {
                val workspace = workspace(m.optString("workspaceID"))
                val source = threadOf(m)
                val entries = source.optJSONArray("entries").objects()
                val end = entries.indexOfFirst { it.optString("id") == m.optString("entryID") }
                if (end < 0) throw NoSuchElementException("Unknown entry ${m.optString("entryID")}.")
                val branch = JSONObject().put("id", "t-" + UUID.randomUUID().toString().take(8))
                    .put("title", source.optString("title") + " (branch)").put("updatedAt", now)
                    // A branch keeps the entry; branch-and-send resends from just before it.
                    .put("entries", JSONArray(entries.take(if (type == "branch_thread") end + 1 else end).map { JSONObject(it.toString()) }))
                m.optString("providerID").takeIf(String::isNotBlank)?.let { branch.put("preferredProvider", it) }
                workspace.getJSONArray("threads").put(branch)
                state.put("selectedWorkspaceID", workspace.getString("id")).put("selectedThreadID", branch.getString("id"))
                if (type == "branch_and_send") prompt(workspace, branch, m.getString("text"))
            }
            "permission_response" -> {
                val permission = state.optJSONObject("permission")
                if (permission == null || permission.optInt("requestID") != m.optInt("requestID")) {
                    throw NoSuchElementException("Unknown permission request ${m.optInt("requestID")}.")
                }
                permission.optJSONArray("options").objects().firstOrNull { it.optString("id") == m.optString("permissionOptionID") }
                    ?: throw NoSuchElementException("Unknown permission option.")
                state.remove("permission")
            }
            "set_permission_mode" -> mode("permissionMode", m.getString("permissionMode"), null)
            "set_provider_mode" -> mode("providerMode", m.getString("providerMode"), "routingOptions")
            "set_session_model" -> state.put("sessionModelID", m.getString("sessionModelID"))
                .put("sessionModelLabel", option("sessionModelOptions", m.getString("sessionModelID")))
            "set_session_effort" -> mode("sessionEffort", m.getString("sessionEffort"), "sessionEffortOptions")
            "set_workflow_mode" -> mode("workflowMode", m.getString("workflowMode"), null)
            "set_task_workspace_mode" -> selectedThread().put("workspaceMode", m.getString("taskWorkspaceMode"))
            "create_checkpoint" -> selectedThread().let { it.put("checkpointCount", it.optInt("checkpointCount") + 1) }
            "provider_handoff" -> {
                val provider = m.getString("providerMode")
                val label = option("providers", provider)
                state.put("sessionProvider", provider).put("sessionProviderLabel", label)
                if (m.optString("handoffScope") == "continue_task") selectedThread().put("preferredProvider", provider)
            }
            "usage_refresh" -> usages().forEach { it.put("resetsAt", now + 5 * 3600) }
            "usage_reset" -> usages().forEach {
                it.put("primaryUsedPercent", 0).put("secondaryUsedPercent", 0).put("exhausted", false)
                    .put("manualResetCredits", (it.optInt("manualResetCredits") - 1).coerceAtLeast(0))
            }
            "host_update_request" -> {
                val update = update()
                val parts = update.optString("currentVersion").split('.').map { it.toIntOrNull() ?: 0 }
                val next = "${parts.getOrElse(0) { 0 }}.${parts.getOrElse(1) { 0 } + 1}.0"
                update.put("phase", "ready").put("availableVersion", next)
                    .put("requiresDecision", true).put("activeWorkCount", activeRuns())
                    .put("message", "Version $next is ready to install.")
            }
            "host_update_decision" -> {
                val update = update().put("requiresDecision", false)
                when (m.optString("permissionOptionID")) {
                    "update_anyway" -> update.put("phase", "idle").put("currentVersion", update.optString("availableVersion"))
                        .put("message", "Updated.").also { it.remove("availableVersion") }
                    "wait_until_idle" -> update.put("phase", "waiting").put("waitingUntilIdle", true)
                        .put("message", "Will update when the Mac is idle.")
                    else -> update.put("phase", "deferred").put("message", "Update postponed.")
                }
            }
            "imagine_generate" -> imagine(m.optString("text"), m.optString("task", "image"))
            "media_request" -> {
                sendMedia(m.getString("mediaID"), peer)
                return false
            }
            "attachment_chunk" -> {
                attachmentChunk(m, peer)
                return false
            }
            else -> throw NoSuchElementException("Unknown command $type.")
        }
        return true
    }

    private fun workspace(id: String) = state.optJSONArray("workspaces").objects().firstOrNull { it.optString("id") == id }
        ?: throw NoSuchElementException("Unknown project $id.")

    private fun thread(workspace: JSONObject, id: String) =
        workspace.optJSONArray("threads").objects().firstOrNull { it.optString("id") == id }
            ?: throw NoSuchElementException("Unknown task $id.")

    private fun threadOf(m: JSONObject) = thread(workspace(m.optString("workspaceID")), m.optString("threadID"))

    private fun selectedThread() = thread(workspace(state.optString("selectedWorkspaceID")), state.optString("selectedThreadID"))

    private fun remove(array: JSONArray, item: JSONObject) {
        (0 until array.length()).firstOrNull { array.opt(it) === item }?.let(array::remove)
    }

    private fun activities() = state.optJSONArray("activities") ?: JSONArray().also { state.put("activities", it) }

    private fun activity(threadId: String) = activities().objects().firstOrNull { it.optString("threadID") == threadId }

    private fun activeRuns() = activities().objects().count { it.optString("status") in setOf("starting", "running", "waitingApproval") }

    private fun usages() = state.optJSONArray("providerUsages").objects()

    private fun update() = state.optJSONObject("updateStatus") ?: JSONObject().also { state.put("updateStatus", it) }

    /** The label of [id] in the options array [options], or an error for an id it lacks. */
    private fun option(options: String, id: String) = state.optJSONArray(options).objects()
        .firstOrNull { it.optString("id") == id }?.optString("label", id) ?: throw NoSuchElementException("Unknown option $id.")

    private fun mode(key: String, value: String, options: String?) {
        state.put(key, value).put(key + "Label", options?.let { option(it, value) } ?: value.replaceFirstChar(Char::uppercase))
    }

    private fun prompt(workspace: JSONObject, thread: JSONObject, text: String) {
        if (activity(thread.getString("id"))?.optString("status") == "running") {
            val queue = thread.optJSONArray("queuedPrompts") ?: JSONArray().also { thread.put("queuedPrompts", it) }
            queue.put(JSONObject().put("id", "q-" + UUID.randomUUID().toString().take(8)).put("text", text)
                .put("createdAt", System.currentTimeMillis() / 1000.0))
        } else {
            startRun(workspace, thread, text)
        }
    }

    /** Adds the user's entry and a running activity; the reply and completion follow after runDelayMs. */
    private fun startRun(workspace: JSONObject, thread: JSONObject, text: String) {
        val now = System.currentTimeMillis() / 1000.0
        val threadId = thread.getString("id")
        thread.getJSONArray("entries").put(entry("user", text, now))
        thread.put("updatedAt", now)
        activity(threadId)?.let { remove(activities(), it) }
        val activity = JSONObject().put("id", "run-$threadId").put("workspaceID", workspace.getString("id"))
            .put("workspaceName", workspace.optString("name")).put("threadID", threadId)
            .put("threadTitle", thread.optString("title")).put("provider", state.optString("activeProvider", "grok"))
            .put("status", "running").put("statusLabel", "Running").put("startedAt", now).put("updatedAt", now)
        activities().put(activity)
        pending[threadId] = executor.schedule({
            pending.remove(threadId)
            val done = System.currentTimeMillis() / 1000.0
            thread.getJSONArray("entries").put(entry("assistant", "You asked: \"$text\". The stand-in host has no agent, so this is its whole reply.", done))
            activity.put("status", "completed").put("statusLabel", "Completed").put("updatedAt", done).put("lastActivityAt", done)
            broadcast(
                JSONObject().put("type", "task_event").put("id", UUID.randomUUID().toString()).put("eventKind", "completed")
                    .put("title", thread.optString("title")).put("text", "The reply is ready.")
                    .put("workspaceID", workspace.getString("id")).put("threadID", threadId),
            )
            broadcast(snapshot())
        }, runDelayMs, TimeUnit.MILLISECONDS)
    }

    private fun entry(kind: String, text: String, at: Double) = JSONObject()
        .put("id", "e-" + UUID.randomUUID().toString().take(8)).put("kind", kind).put("text", text).put("createdAt", at)

    private fun imagine(prompt: String, kind: String) {
        state.put("imagineStatus", "working").put("imagineLabel", "Generating $kind…")
        pending["imagine"] = executor.schedule({
            pending.remove("imagine")
            val id = "img-" + UUID.randomUUID().toString().take(8)
            val fileName = "$id.png"
            File(projectDir, "stubs/placeholder.png").copyTo(File(workDir, "media/$fileName"), overwrite = true)
            val items = state.optJSONArray("imagineItems") ?: JSONArray().also { state.put("imagineItems", it) }
            items.put(JSONObject().put("id", id).put("kind", kind).put("prompt", prompt).put("fileName", fileName)
                .put("createdAt", System.currentTimeMillis() / 1000.0))
            state.put("imagineStatus", "idle").put("imagineLabel", "Ready")
            broadcast(JSONObject().put("type", "task_event").put("id", UUID.randomUUID().toString())
                .put("eventKind", "imagine_completed").put("title", "Imagine").put("text", prompt))
            broadcast(snapshot())
        }, runDelayMs, TimeUnit.MILLISECONDS)
    }

    private fun sendMedia(id: String, peer: Peer) {
        val item = state.optJSONArray("imagineItems").objects().firstOrNull { it.optString("id") == id }
            ?: throw NoSuchElementException("Unknown creation $id.")
        val bytes = File(workDir, "media/" + item.getString("fileName")).readBytes()
        val chunks = bytes.toList().chunked(MEDIA_CHUNK).ifEmpty { listOf(emptyList()) }
        chunks.forEachIndexed { index, chunk ->
            peer.send(JSONObject().put("type", "media_chunk").put("mediaID", id).put("chunkIndex", index)
                .put("chunkCount", chunks.size).put("fileName", item.getString("fileName"))
                .put("data", Base64.getEncoder().encodeToString(chunk.toByteArray())))
        }
    }

    private fun attachmentChunk(m: JSONObject, peer: Peer) {
        val id = m.getString("mediaID")
        val count = m.getInt("chunkCount")
        val chunks = uploads.getOrPut(id) { arrayOfNulls(count) }
        chunks[m.getInt("chunkIndex")] = Base64.getDecoder().decode(m.optString("data"))
        if (chunks.any { it == null }) return
        uploads.remove(id)
        val file = File(workDir, "uploads/$id-" + m.optString("fileName", "attachment").replace(Regex("[^A-Za-z0-9._-]"), "_"))
        file.parentFile.mkdirs()
        file.outputStream().use { out -> chunks.forEach { out.write(it!!) } }
        peer.send(JSONObject().put("type", "attachment_ready").put("mediaID", id).put("text", file.absolutePath))
    }

    companion object {
        const val UPDATE_VERSION_CODE = 40
        private const val UPDATE_VERSION_NAME = "0.23.0"
        private const val MEDIA_CHUNK = 48 * 1024
        private val PASSWORD = "standin".toCharArray()
    }
}

/** Usage: HostStandIn STATE_FILE [--no-lan]. Prints the pairing link and code, then serves. */
fun main(args: Array<String>) {
    val workDir = File("target/standin").apply { mkdirs() }
    val standIn = HostStandIn(File(args.firstOrNull() ?: "stubs/state.json"), workDir, lan = "--no-lan" !in args).start()
    println("Pairing link: ${standIn.link}")
    println("Pairing code: ${standIn.code}")
    Thread.currentThread().join()
}
