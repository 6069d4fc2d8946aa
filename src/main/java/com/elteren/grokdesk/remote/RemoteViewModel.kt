/*
 * Keeps the state of the Android remote-control screen and runs one encrypted socket link to a
 * paired host. User actions become JSON envelopes that go through reliableSend. reliableSend
 * stores each one in a persisted outbox keyed by envelope id. While the link is CONNECTED,
 * flushOutbox resends every command for the current pair every few seconds until an ACK from the
 * host removes it. Socket callbacks post to the main looper and drop events from any client that
 * has since been replaced. handle then turns snapshots, attachment results, errors and media
 * chunks into copies of a single MutableStateFlow. A separate path checks, downloads and installs
 * app updates from a manifest URL kept in shared preferences.
 */
package com.elteren.grokdesk.remote

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Used only when the saved "manifest_url" preference is missing or blank at construction. A blank
 * value set later through updateManifestURL is kept, and checkForUpdates then reports an error.
 */
private const val DEFAULT_UPDATE_MANIFEST_URL = "https://updates.example/android.json"
/**
 * Delay between resend rounds. flushOutbox reschedules itself with this delay after every round
 * until acknowledge empties pendingCommands or disconnect removes the runnable.
 */
private const val OUTBOX_RETRY_MS = 4_000L

class RemoteViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * Reconnect and resend runnables and every socket callback run through this main-looper handler.
   * removeCallbacks only cancels them because the exact Runnable instances are kept in fields.
   */
  internal val main = Handler(Looper.getMainLooper())
  private val pairingStore = PairingStore(application)
  private val outboxStore = RemoteOutboxStore(application)
  /**
   * Holds "manifest_url" and "last_check", the wall-clock millis of the last successful update
   * check.
   */
  private val updatePreferences = application.getSharedPreferences("software_updates", Context.MODE_PRIVATE)
  internal val updateManager = AndroidUpdateManager(application)
  private val taskNotifications = TaskNotificationManager(application)
  /**
   * Single source of UI state; every change replaces the whole value with a copy.
   */
  internal val mutableState = MutableStateFlow(
    RemoteUiState(
      updateManifestURL = updatePreferences.getString(
        "manifest_url",
        "",
      ).orEmpty().ifBlank { DEFAULT_UPDATE_MANIFEST_URL },
    ),
  )
  val state: StateFlow<RemoteUiState> = mutableState.asStateFlow()

  /**
   * The live socket. Listener callbacks compare against it by identity, so nulling or replacing it
   * makes the older client's events be ignored.
   */
  internal var client: EncryptedSocketClient? = null
  /**
   * In-flight short-code lookup. It is cancelled when a new short code is resolved, on disconnect
   * and in onCleared.
   */
  private var pairingResolver: WebSocket? = null
  /**
   * Insertion-ordered so flushOutbox resends in queue order. Keyed by envelope id, so the same id
   * never appears twice. Every change is mirrored to outboxStore through persistOutbox.
   */
  private val pendingCommands = linkedMapOf<String, PendingRemoteCommand>()
  private var outboxRetryRunnable: Runnable? = null
  private var reconnectRunnable: Runnable? = null
  /**
   * Count of consecutive failed links. It feeds the backoff in onDisconnected and resets on a
   * successful connect or a manual connect call.
   */
  private var reconnectAttempt = 0
  /**
   * True from connect until disconnect or onCleared; the reconnect path checks it both when
   * scheduling and when firing.
   */
  private var shouldReconnect = false
  /**
   * Partially received chunked media, keyed by media id.
   */
  private val mediaAssemblies = mutableMapOf<String, MediaAssembly>()
  /**
   * Media ids already requested on this link, so requestMedia asks at most once per id until the
   * set is cleared by a new connection or a disconnect.
   */
  private val requestedMedia = mutableSetOf<String>()

  init {
    // The outbox is restored before connecting, so the first onConnected flush resends commands
    // queued in an earlier process.
    outboxStore.load().forEach { command -> pendingCommands[command.id] = command }
    mutableState.value = mutableState.value.copy(queuedCount = pendingCommands.size)
    val saved = pairingStore.load()
    if (saved != null) {
      mutableState.value = mutableState.value.copy(pairingText = saved)
      // Goes through the public connect, so a saved pairing turns on automatic reconnection from
      // launch.
      connect(saved)
    }
    // Defaults to 0, so a first launch always qualifies for a check. The value is written only
    // after a successful check, so failures are retried at the next construction.
    val lastCheck = updatePreferences.getLong("last_check", 0L)
    // The window is 24*60*60*1000 = 86,400,000 ms. The blank test cannot fail here because the
    // initial state already substitutes the default URL for a blank preference.
    if (
      state.value.updateManifestURL.isNotBlank() &&
      System.currentTimeMillis() - lastCheck >= 24 * 60 * 60 * 1_000
    ) {
      // A background check; showDialog false leaves the dialog closed unless it is already open.
      checkForUpdates(showDialog = false)
    }
  }

  fun updatePairingText(value: String) {
    mutableState.value = mutableState.value.copy(
      pairingText = value,
      error = null,
    )
  }

  /**
   * Public entry point: enables reconnection, resets the backoff and cancels any scheduled retry.
   * The retry runnable and the resolver callback call beginConnect directly, so they keep the
   * current attempt count.
   */
  fun connect(value: String = state.value.pairingText) {
    shouldReconnect = true
    reconnectAttempt = 0
    reconnectRunnable?.let(main::removeCallbacks)
    reconnectRunnable = null
    beginConnect(value)
  }

  /**
   * Starts one link attempt from either a short code or a full pairing link. A resolved short code
   * re-enters this method with the resulting URL.
   */
  private fun beginConnect(value: String) {
    val trimmed = value.trim()
    val shortCode = normalizePairingCode(trimmed)
    // Text containing "://" always skips resolution and is parsed as a full link, even if
    // normalizePairingCode would accept it.
    if (shortCode != null && !trimmed.contains("://")) {
      pairingResolver?.cancel()
      // Closing and nulling the old client makes its pending callbacks fail the identity check.
      client?.close()
      client = null
      mutableState.value = mutableState.value.copy(
        linkState = LinkState.CONNECTING,
        pairingText = trimmed.uppercase(),
        error = null,
        statusMessage = "Resolving secure pairing code…",
      )
      pairingResolver = PairingCodeResolver.resolve(shortCode) { result ->
        main.post {
          pairingResolver = null
          result
            .onSuccess { pairingURL -> beginConnect(pairingURL) }
            .onFailure { error ->
              mutableState.value = mutableState.value.copy(
                linkState = LinkState.DISCONNECTED,
                error = error.message ?: "The pairing code could not be resolved.",
                statusMessage = null,
              )
            }
        }
      }
      return
    }
    // A parse failure only sets the error. linkState and any existing client are left as they
    // were.
    val pairing = runCatching { PairingInfo.parse(value) }.getOrElse { error ->
      mutableState.value = mutableState.value.copy(
        error = error.message ?: "Invalid pairing link.",
      )
      return
    }
    client?.close()
    // Saved before the link succeeds, so the next launch retries this pairing even if this attempt
    // fails.
    pairingStore.save(pairing.uri)
    mutableState.value = mutableState.value.copy(
      linkState = LinkState.CONNECTING,
      pairingText = pairing.uri,
      hostName = pairing.name,
      activeRoute = null,
      error = null,
      statusMessage = "Trying the local network…",
    )
    // Cleared so media can be requested again on the new link, and so chunks from the old link
    // never mix into new assemblies.
    requestedMedia.clear()
    mediaAssemblies.clear()
    // lateinit lets the listener refer to the client it belongs to. Each callback then checks
    // client !== nextClient and ignores events once this client is no longer current.
    lateinit var nextClient: EncryptedSocketClient
    nextClient = EncryptedSocketClient(
      pairing = pairing,
      listener = object : EncryptedSocketClient.Listener {
        override fun onConnected(route: ConnectionRoute) {
          main.post {
            if (client !== nextClient) return@post
            reconnectAttempt = 0
            mutableState.value = mutableState.value.copy(
              linkState = LinkState.CONNECTED,
              activeRoute = route,
              error = null,
              statusMessage = null,
            )
            // HELLO goes out first; the queued outbox follows it on the same socket.
            nextClient.send(envelope(MessageType.HELLO))
            flushOutbox()
          }
        }

        // A relay was reached but the host is absent. The state stays CONNECTING, so flushOutbox,
        // which needs CONNECTED, sends nothing yet.
        override fun onWaitingForMac() {
          main.post {
            if (client !== nextClient) return@post
            mutableState.value = mutableState.value.copy(
              linkState = LinkState.CONNECTING,
              activeRoute = ConnectionRoute.RELAY,
              error = null,
              statusMessage = "Secure relay reached; waiting for the paired Mac…",
            )
          }
        }

        override fun onMessage(message: JSONObject) {
          main.post {
            if (client === nextClient) handle(message)
          }
        }

        override fun onDisconnected(message: String?) {
          main.post {
            if (client !== nextClient) return@post
            // Nulling the client lets the retry runnable's client == null test pass and stops
            // flushOutbox from using this socket.
            client = null
            if (shouldReconnect) {
              reconnectAttempt += 1
              // The delay is min(30000, 1000 shl min(attempt-1, 4)). Attempt 1 waits 1000 ms, 2
              // waits 2000, 3 waits 4000, 4 waits 8000, and 5 or later waits 16000. The 30 s
              // ceiling is therefore not reached.
              val delayMillis = min(
                30_000L,
                1_000L shl (reconnectAttempt - 1).coerceAtMost(4),
              )
              mutableState.value = mutableState.value.copy(
                linkState = LinkState.CONNECTING,
                activeRoute = null,
                error = null,
                statusMessage = message ?: "Connection lost; retrying automatically…",
              )
              // Rechecks both flags, because a disconnect or a manual connect may have happened
              // during the delay. It reconnects with pairing.uri, so a short code is not resolved
              // again.
              val runnable = Runnable {
                reconnectRunnable = null
                if (shouldReconnect && client == null) beginConnect(pairing.uri)
              }
              reconnectRunnable = runnable
              main.postDelayed(runnable, delayMillis)
            } else {
              mutableState.value = mutableState.value.copy(
                linkState = LinkState.DISCONNECTED,
                activeRoute = null,
                error = message,
                statusMessage = null,
              )
            }
          }
        }
      },
    )
    // Assigned before connect(), so callbacks, which all post to main first, already see
    // nextClient as current.
    client = nextClient
    nextClient.connect()
  }

  /**
   * Stops both timers, closes the socket and resolver, and drops media caches. With forget false,
   * queued commands and the pairing survive and are resent on the next link for the same pairId.
   * State is rebuilt from defaults, which drops the snapshot, selection and drafts.
   */
  fun disconnect(forget: Boolean = false) {
    shouldReconnect = false
    reconnectRunnable?.let(main::removeCallbacks)
    reconnectRunnable = null
    outboxRetryRunnable?.let(main::removeCallbacks)
    outboxRetryRunnable = null
    client?.close()
    client = null
    pairingResolver?.cancel()
    pairingResolver = null
    requestedMedia.clear()
    mediaAssemblies.clear()
    TaskMonitorService.sync(getApplication(), false)
    if (forget) {
      pairingStore.clear()
      pendingCommands.clear()
      outboxStore.clear()
    }
    val old = state.value
    mutableState.value = RemoteUiState(
      pairingText = if (forget) "" else old.pairingText,
      updateManifestURL = old.updateManifestURL,
      updateState = old.updateState,
      showUpdateDialog = old.showUpdateDialog,
      queuedCount = pendingCommands.size,
    )
  }

  fun showUpdates() {
    mutableState.value = mutableState.value.copy(showUpdateDialog = true)
  }

  fun hideUpdates() {
    mutableState.value = mutableState.value.copy(showUpdateDialog = false)
  }

  /**
   * Prefs receive the trimmed value while state keeps the raw text; checkForUpdates trims again
   * before use. Resetting to Idle hides a result that belonged to the previous URL.
   */
  fun updateManifestURL(value: String) {
    mutableState.value = mutableState.value.copy(
      updateManifestURL = value,
      updateState = AndroidUpdateState.Idle,
    )
    updatePreferences.edit { putString("manifest_url", value.trim()) }
  }

  /**
   * A blank URL is reported as an error without any network call. OR-ing with the current flag
   * means a background call never closes an already open dialog.
   */
  fun checkForUpdates(showDialog: Boolean = true) {
    val manifestURL = state.value.updateManifestURL.trim()
    if (manifestURL.isBlank()) {
      mutableState.value = mutableState.value.copy(
        updateState = AndroidUpdateState.Error("Add your HTTPS update manifest URL first."),
        showUpdateDialog = showDialog || state.value.showUpdateDialog,
      )
      return
    }
    mutableState.value = mutableState.value.copy(
      updateState = AndroidUpdateState.Checking,
      showUpdateDialog = showDialog || state.value.showUpdateDialog,
    )
    // checkManifest runs on the IO dispatcher. A null release is shown as UpToDate, and any thrown
    // exception becomes an Error with its message.
    viewModelScope.launch {
      runCatching {
        withContext(Dispatchers.IO) {
          checkManifest(manifestURL)
        }
      }.onSuccess { release ->
        updatePreferences.edit { putLong("last_check", System.currentTimeMillis()) }
        mutableState.value = mutableState.value.copy(
          updateState = release?.let(AndroidUpdateState::Available) ?: AndroidUpdateState.UpToDate,
        )
      }.onFailure { error ->
        mutableState.value = mutableState.value.copy(
          updateState = AndroidUpdateState.Error(
            error.message ?: "Could not check for updates.",
          ),
        )
      }
    }
  }

  /**
   * The Downloading state is set before the IO work starts. Success yields Ready with the
   * downloaded file, which installUpdate and continueUpdateInstall need.
   */
  fun downloadUpdate(release: AndroidUpdateRelease) {
    mutableState.value = mutableState.value.copy(
      updateState = AndroidUpdateState.Downloading(release, null),
    )
    viewModelScope.launch {
      runCatching {
        withContext(Dispatchers.IO) {
          downloadRelease(release)
        }
      }.onSuccess { apk ->
        mutableState.value = mutableState.value.copy(
          updateState = AndroidUpdateState.Ready(release, apk),
        )
      }.onFailure { error ->
        mutableState.value = mutableState.value.copy(
          updateState = AndroidUpdateState.Error(
            error.message ?: "Could not download the update.",
          ),
        )
      }
    }
  }

  /**
   * Without install permission, the release and file are stored in NeedsInstallPermission so
   * continueUpdateInstall can reuse the same file after settings. An exception from install
   * becomes an Error state.
   */
  fun installUpdate(release: AndroidUpdateRelease, apk: File) {
    if (!updateManager.canInstallPackages()) {
      mutableState.value = mutableState.value.copy(
        updateState = AndroidUpdateState.NeedsInstallPermission(release, apk),
      )
      return
    }
    runCatching {
      updateManager.install(apk)
    }.onSuccess {
      mutableState.value = mutableState.value.copy(
        updateState = AndroidUpdateState.InstallRequested(release),
      )
    }.onFailure { error ->
      mutableState.value = mutableState.value.copy(
        updateState = AndroidUpdateState.Error(error.message ?: "Could not start the installer."),
      )
    }
  }

  fun openInstallPermissionSettings() {
    updateManager.openInstallPermissionSettings()
  }

  /**
   * Retries the install if permission has since been granted, otherwise sends the user to the
   * permission settings again.
   */
  fun continueUpdateInstall(release: AndroidUpdateRelease, apk: File) {
    if (updateManager.canInstallPackages()) {
      installUpdate(release, apk)
    } else {
      openInstallPermissionSettings()
    }
  }

  /**
   * Drafts are cleared because uploadAttachments binds each upload to the workspace and thread
   * selected at upload time.
   */
  fun selectThread(workspaceId: String, threadId: String) {
    mutableState.value = mutableState.value.copy(
      selectedWorkspaceId = workspaceId,
      selectedThreadId = threadId,
      draftAttachments = emptyList(),
    )
    reliableSend(
      envelope(MessageType.SELECT_THREAD).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
      },
    )
  }

  fun openNotificationTarget(workspaceId: String?, threadId: String?, section: String?) {
    // An unknown or null section name yields null (valueOf's exception is caught), so the current
    // section is kept.
    val targetSection = runCatching { section?.let(RemoteSection::valueOf) }.getOrNull()
    val old = mutableState.value
    mutableState.value = old.copy(
      selectedWorkspaceId = workspaceId ?: old.selectedWorkspaceId,
      selectedThreadId = threadId ?: old.selectedThreadId,
      section = targetSection ?: old.section,
    )
    // Null ids keep the current local selection, and the host is told only when both ids are
    // given.
    if (workspaceId != null && threadId != null) {
      reliableSend(
        envelope(MessageType.SELECT_THREAD).apply {
          put("workspaceID", workspaceId)
          put("threadID", threadId)
        },
      )
    }
  }

  fun closeThread() {
    mutableState.value = mutableState.value.copy(
      selectedThreadId = null,
      draftAttachments = emptyList(),
    )
  }

  /**
   * With no snapshot yet, permissionMode is null and is left alone, but workflowMode is also null,
   * so a "build" request is still queued.
   */
  fun selectSection(section: RemoteSection) {
    mutableState.value = mutableState.value.copy(section = section)
    // Opening the chat resets the host to the "ask" permission mode and the "build" workflow.
    if (section == RemoteSection.CHAT) {
      if (state.value.snapshot?.permissionMode == "full_access") setPermissionMode("ask")
      if (state.value.snapshot?.workflowMode != "build") setWorkflowMode("build")
    }
  }

  fun newThread(workspaceId: String) {
    mutableState.value = mutableState.value.copy(
      selectedWorkspaceId = workspaceId,
      selectedThreadId = null,
      draftAttachments = emptyList(),
    )
    reliableSend(
      envelope(MessageType.NEW_THREAD).apply {
        put("workspaceID", workspaceId)
      },
    )
  }

  /**
   * Requires a selected workspace and thread, and every draft READY. A pending or failed
   * attachment makes the call return silently without clearing anything. Empty text is not
   * rejected here.
   */
  fun sendPrompt(text: String) {
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    if (current.draftAttachments.any { it.status != DraftAttachmentStatus.READY }) return
    val paths = current.draftAttachments.mapNotNull { it.remotePath }
    // Example: text "fix" with one path "src/a.kt" becomes "fix\n\nAttached context:\n-
    // @src/a.kt".
    val prompt = if (paths.isEmpty()) text
    else text + "\n\nAttached context:\n" + paths.joinToString("\n") { "- @$it" }
    TaskMonitorService.sync(getApplication(), true)
    reliableSend(
      envelope(MessageType.PROMPT).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("text", prompt)
      },
    )
    // Drafts are cleared even when the command is only queued offline.
    mutableState.value = mutableState.value.copy(draftAttachments = emptyList())
  }

  fun branchThread(entryId: String) {
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    reliableSend(
      envelope(MessageType.BRANCH_THREAD).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("entryID", entryId)
      },
    )
  }

  /**
   * The trimmed text must be non-empty; providerID is sent only when a provider is given.
   */
  fun branchAndSend(entryId: String, text: String, providerId: String? = null) {
    val prompt = text.trim()
    if (prompt.isEmpty()) return
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    TaskMonitorService.sync(getApplication(), true)
    reliableSend(
      envelope(MessageType.BRANCH_AND_SEND).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("entryID", entryId)
        put("text", prompt)
        providerId?.let { put("providerID", it) }
      },
    )
  }

  /**
   * Blank titles are ignored and the trimmed title is sent.
   */
  fun renameThread(workspaceId: String, threadId: String, title: String) {
    val clean = title.trim()
    if (clean.isEmpty()) return
    reliableSend(
      envelope(MessageType.RENAME_THREAD).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("text", clean)
      },
    )
  }

  fun moveThread(workspaceId: String, threadId: String, destinationWorkspaceId: String) {
    reliableSend(
      envelope(MessageType.MOVE_THREAD).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("destinationWorkspaceID", destinationWorkspaceId)
      },
    )
  }

  fun setWorkspacePinned(workspaceId: String, pinned: Boolean) {
    reliableSend(
      envelope(MessageType.SET_WORKSPACE_PINNED).apply {
        put("workspaceID", workspaceId)
        put("isPinned", pinned)
      },
    )
  }

  fun setWorkspaceInstructions(workspaceId: String, instructions: String) {
    reliableSend(
      envelope(MessageType.SET_WORKSPACE_INSTRUCTIONS).apply {
        put("workspaceID", workspaceId)
        put("text", instructions.trim())
      },
    )
  }

  fun archiveWorkspaceThreads(workspaceId: String) {
    reliableSend(
      envelope(MessageType.ARCHIVE_WORKSPACE_THREADS).apply {
        put("workspaceID", workspaceId)
      },
    )
  }

  fun setThreadPinned(workspaceId: String, threadId: String, pinned: Boolean) {
    reliableSend(
      envelope(MessageType.SET_THREAD_PINNED).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("isPinned", pinned)
      },
    )
  }

  fun setThreadArchived(workspaceId: String, threadId: String, archived: Boolean) {
    val old = state.value
    // Archiving the open thread drops the local selection first; the next snapshot's selection
    // logic then picks another thread.
    if (archived && old.selectedWorkspaceId == workspaceId && old.selectedThreadId == threadId) {
      mutableState.value = old.copy(selectedThreadId = null, draftAttachments = emptyList())
    }
    reliableSend(
      envelope(MessageType.SET_THREAD_ARCHIVED).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("isArchived", archived)
      },
    )
  }

  fun deleteThread(workspaceId: String, threadId: String) {
    reliableSend(
      envelope(MessageType.DELETE_THREAD).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
      },
    )
  }

  /**
   * Duplicate URIs are removed. Each upload gets a random UUID, which later ATTACHMENT_READY or
   * ATTACHMENT_ERROR messages match through mediaID. Workspace and thread are captured now, so a
   * later selection change does not redirect in-flight uploads.
   */
  fun uploadAttachments(uris: List<Uri>) {
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    val context = getApplication<Application>()
    val resolver = context.contentResolver
    uris.distinct().forEach { uri ->
      val id = UUID.randomUUID().toString()
      // The name falls back to "attachment" when the query returns null, has no row, or gives a
      // blank name.
      val fileName = resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null,
      )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      }?.ifBlank { null } ?: "attachment"
      val mimeType = resolver.getType(uri) ?: "application/octet-stream"
      val attachment = RemoteDraftAttachment(id, fileName, mimeType)
      // The draft is added before its upload starts, so status updates for this id always find it
      // in the list.
      mutableState.value = mutableState.value.copy(
        draftAttachments = mutableState.value.draftAttachments + attachment,
      )
      viewModelScope.launch {
        uploadAttachment(
          resolver = resolver,
          uri = uri,
          uploadId = id,
          workspaceId = workspaceId,
          threadId = threadId,
          mimeType = mimeType,
          fileName = fileName,
        )
      }
    }
  }

  /**
   * After removal, a late ready or error message for this id matches nothing and leaves the list
   * unchanged.
   */
  fun removeDraftAttachment(id: String) {
    val old = mutableState.value
    mutableState.value = old.copy(
      draftAttachments = old.draftAttachments.filterNot { it.id == id },
    )
  }

  fun removeQueuedPrompt(id: String) {
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    reliableSend(
      envelope(MessageType.QUEUE_REMOVE).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
        put("queuedPromptID", id)
      },
    )
  }

  fun runNextQueuedPrompt() {
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    reliableSend(
      envelope(MessageType.QUEUE_RUN_NEXT).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
      },
    )
  }

  fun clearQueuedPrompts() {
    val current = state.value
    val workspaceId = current.selectedWorkspaceId ?: return
    val threadId = current.selectedThreadId ?: return
    reliableSend(
      envelope(MessageType.QUEUE_CLEAR).apply {
        put("workspaceID", workspaceId)
        put("threadID", threadId)
      },
    )
  }

  fun cancel() {
    reliableSend(
      envelope(MessageType.CANCEL).apply {
        // With no thread selected the value is null, and org.json's put with null removes the key,
        // so threadID is left out.
        put("threadID", state.value.selectedThreadId)
      },
    )
  }

  fun generateImagine(prompt: String, kind: String) {
    TaskMonitorService.sync(getApplication(), true)
    reliableSend(
      envelope(MessageType.IMAGINE_GENERATE).apply {
        put("text", prompt)
        put("task", kind)
      },
    )
  }

  fun cancelImagine() {
    reliableSend(
      envelope(MessageType.CANCEL).apply {
        put("task", "imagine")
      },
    )
  }

  fun requestMedia(id: String) {
    // Skipped if the file is already saved or was already requested. This goes straight to the
    // current client rather than the outbox. If no client exists, the id is still marked as
    // requested and is not asked for again until the set is cleared.
    if (state.value.mediaPaths.containsKey(id) || !requestedMedia.add(id)) return
    client?.send(
      envelope(MessageType.MEDIA_REQUEST).apply {
        put("mediaID", id)
      },
    )
  }

  fun respondToPermission(requestId: Int, optionId: String) {
    reliableSend(
      envelope(MessageType.PERMISSION_RESPONSE).apply {
        put("requestID", requestId)
        put("permissionOptionID", optionId)
      },
    )
  }

  // Only the "ask" and "auto" modes can be requested from here.
  fun setPermissionMode(mode: String) {
    if (mode != "ask" && mode != "auto") return
    reliableSend(
      envelope(MessageType.SET_PERMISSION_MODE).apply {
        put("permissionMode", mode)
      },
    )
  }

  fun setProviderMode(mode: String) {
    // Accepted only when the latest snapshot lists this id as an available routing option; with no
    // snapshot, nothing is sent.
    if (state.value.snapshot?.routingOptions?.any { it.id == mode && it.available } != true) return
    reliableSend(
      envelope(MessageType.SET_PROVIDER_MODE).apply {
        put("providerMode", mode)
      },
    )
  }

  fun setSessionModel(modelId: String) {
    reliableSend(
      envelope(MessageType.SET_SESSION_MODEL).apply {
        put("sessionModelID", modelId)
      },
    )
  }

  fun setSessionEffort(effort: String) {
    reliableSend(
      envelope(MessageType.SET_SESSION_EFFORT).apply {
        put("sessionEffort", effort)
      },
    )
  }

  fun setWorkflowMode(mode: String) {
    // Only these three workflow names are forwarded; anything else is dropped silently.
    if (mode !in setOf("build", "plan", "review")) return
    reliableSend(
      envelope(MessageType.SET_WORKFLOW_MODE).apply {
        put("workflowMode", mode)
      },
    )
  }

  fun setTaskWorkspaceMode(mode: String) {
    if (mode !in setOf("shared", "isolated")) return
    reliableSend(
      envelope(MessageType.SET_TASK_WORKSPACE_MODE).apply {
        put("taskWorkspaceMode", mode)
      },
    )
  }

  fun createCheckpoint() {
    reliableSend(
      envelope(MessageType.CREATE_CHECKPOINT).apply {
        put("text", "Android checkpoint")
      },
    )
  }

  fun handoff(provider: String, scope: String) {
    // Scopes outside the two listed values are dropped silently.
    if (scope !in setOf("next_message", "continue_task")) return
    reliableSend(
      envelope(MessageType.PROVIDER_HANDOFF).apply {
        put("providerMode", provider)
        put("handoffScope", scope)
      },
    )
  }

  fun refreshUsage() {
    reliableSend(envelope(MessageType.USAGE_REFRESH))
  }

  fun resetUsage() {
    reliableSend(envelope(MessageType.USAGE_RESET))
  }

  fun requestHostUpdate() {
    reliableSend(envelope(MessageType.HOST_UPDATE_REQUEST))
  }

  fun respondToHostUpdate(decision: String) {
    // Any decision outside the three listed values is ignored.
    if (decision !in setOf("update_anyway", "wait_until_idle", "not_now")) return
    reliableSend(
      envelope(MessageType.HOST_UPDATE_DECISION).apply {
        put("permissionOptionID", decision)
      },
    )
  }

  fun clearError() {
    mutableState.value = mutableState.value.copy(error = null)
  }

  fun showError(message: String) {
    mutableState.value = mutableState.value.copy(
      error = message,
    )
  }

  private fun handle(message: JSONObject) {
    // optString gives "" for a missing type, and unmatched types fall through without effect.
    when (message.optString("type")) {
      // An ACK removes the outbox entry whose envelope id matches, which ends its resends.
      MessageType.ACK -> acknowledge(message.optString("acknowledgesID"))
      MessageType.SNAPSHOT -> message.optJSONObject("snapshot")?.let { applySnapshot(RemoteSnapshot.fromJson(it)) }
      MessageType.TASK_EVENT -> taskNotifications.onTaskEvent(RemoteTaskEvent.fromJson(message))
      MessageType.ERROR -> {
        val text = message.optString("text", "Remote error")
        // Reported to notifications with the current snapshot before the UI error is replaced.
        taskNotifications.onRemoteError(message.optString("id"), text, state.value.snapshot)
        mutableState.value = mutableState.value.copy(error = text)
      }
      MessageType.ATTACHMENT_READY -> {
        val id = message.optString("mediaID")
        val path = message.optString("text")
        updateDraftAttachment(id) { attachment ->
          attachment.copy(status = DraftAttachmentStatus.READY, remotePath = path, error = null)
        }
      }
      MessageType.ATTACHMENT_ERROR -> {
        val id = message.optString("mediaID")
        val text = message.optString("text", "Upload failed.")
        taskNotifications.onRemoteError(message.optString("id"), text, state.value.snapshot)
        updateDraftAttachment(id) { attachment ->
          attachment.copy(status = DraftAttachmentStatus.FAILED, error = text)
        }
      }
      MessageType.MEDIA_CHUNK -> handleMediaChunk(message)
    }
  }

  /**
   * Requires pairing text that still parses, because its pairId tags the command. Commands without
   * an id, or made while the text is unparsable, are dropped without queuing.
   */
  private fun reliableSend(message: JSONObject) {
    val pairing = runCatching { PairingInfo.parse(state.value.pairingText) }.getOrNull() ?: return
    val id = message.optString("id")
    if (id.isBlank()) return
    // Re-queuing an existing id replaces the stored entry and restarts its attempt count.
    pendingCommands[id] = PendingRemoteCommand(id, pairing.pairId, message.toString(), System.currentTimeMillis())
    persistOutbox()
    flushOutbox()
  }

  /**
   * Sends only while CONNECTED, with a client and a parsable pairing. Commands tagged with another
   * pairId stay stored but are not sent.
   */
  private fun flushOutbox() {
    if (state.value.linkState != LinkState.CONNECTED) return
    val pairing = runCatching { PairingInfo.parse(state.value.pairingText) }.getOrNull() ?: return
    val socket = client ?: return
    val commands = pendingCommands.values.filter { it.pairId == pairing.pairId }
    if (commands.isEmpty()) return
    // Every pending command for this pair is resent each round under its same id, and its attempt
    // count goes up by one.
    commands.forEach { command ->
      socket.send(JSONObject(command.payload))
      pendingCommands[command.id] = command.copy(attempts = command.attempts + 1)
    }
    persistOutbox()
    // Any earlier timer is removed first, so only one resend round is ever scheduled.
    outboxRetryRunnable?.let(main::removeCallbacks)
    val runnable = Runnable {
      outboxRetryRunnable = null
      flushOutbox()
    }
    outboxRetryRunnable = runnable
    main.postDelayed(runnable, OUTBOX_RETRY_MS)
  }

  private fun acknowledge(id: String) {
    // Blank or unknown ids, such as a second ACK for the same command, change nothing.
    if (id.isBlank() || pendingCommands.remove(id) == null) return
    persistOutbox()
    // The timer stops only when the whole outbox is empty; otherwise the next round resends the
    // rest.
    if (pendingCommands.isEmpty()) {
      outboxRetryRunnable?.let(main::removeCallbacks)
      outboxRetryRunnable = null
    }
  }

  private fun persistOutbox() {
    // A failed save raises an error only while commands are queued; otherwise any existing error
    // is kept.
    val saved = outboxStore.save(pendingCommands.values)
    mutableState.value = mutableState.value.copy(
      queuedCount = pendingCommands.size,
      error = if (!saved && pendingCommands.isNotEmpty()) {
        "Android could not securely save the queued action. Keep modeload open and try again."
      } else {
        mutableState.value.error
      },
    )
  }

  /**
   * Replaces the draft with a matching id; an unknown id leaves the list as it was.
   */
  internal fun updateDraftAttachment(
    id: String,
    transform: (RemoteDraftAttachment) -> RemoteDraftAttachment,
  ) {
    val old = mutableState.value
    mutableState.value = old.copy(
      draftAttachments = old.draftAttachments.map { item ->
        if (item.id == id) transform(item) else item
      },
    )
  }

  /**
   * Keeps the local workspace only if it still exists and still contains the selected thread, or
   * no thread is selected. Otherwise it falls back to the host's workspace, then the first one.
   * The thread follows the same fallback within the chosen workspace.
   */
  private fun applySnapshot(snapshot: RemoteSnapshot) {
    val old = state.value
    taskNotifications.onSnapshot(old.snapshot, snapshot)
    TaskMonitorService.sync(
      getApplication(),
      snapshot.activities.any(RemoteRunActivity::isActive) || snapshot.imagineStatus == "working",
    )
    // Example: the local selection is W1/T2 and the snapshot's W1 lacks T2.
    // localSelectionStillExists is then false, so the host's selected workspace is used. If the
    // host selects none, the first listed workspace is used.
    val localWorkspace = snapshot.workspaces.firstOrNull {
      it.id == old.selectedWorkspaceId
    }
    val localSelectionStillExists = old.selectedThreadId?.let { selectedThreadId ->
      localWorkspace?.threads?.any { it.id == selectedThreadId } == true
    } ?: true
    val workspaceID = old.selectedWorkspaceId
      ?.takeIf { localWorkspace != null && localSelectionStillExists }
      ?: snapshot.selectedWorkspaceId
      ?: snapshot.workspaces.firstOrNull()?.id
    val workspace = snapshot.workspaces.firstOrNull { it.id == workspaceID }
    // Becomes null when the chosen workspace has no threads.
    val threadID = old.selectedThreadId
      ?.takeIf { id -> workspace?.threads?.any { it.id == id } == true }
      ?: snapshot.selectedThreadId?.takeIf { id -> workspace?.threads?.any { it.id == id } == true }
      ?: workspace?.threads?.firstOrNull()?.id
    // Receiving a snapshot marks the link CONNECTED and clears any error.
    mutableState.value = old.copy(
      linkState = LinkState.CONNECTED,
      hostName = snapshot.hostName,
      snapshot = snapshot,
      selectedWorkspaceId = workspaceID,
      selectedThreadId = threadID,
      error = null,
    )
    // If the local choice differs from the host's, the host is told directly through the client;
    // this message is not queued in the outbox.
    if (workspaceID != null && threadID != null &&
      (workspaceID != snapshot.selectedWorkspaceId || threadID != snapshot.selectedThreadId)
    ) {
      client?.send(
        envelope(MessageType.SELECT_THREAD).apply {
          put("workspaceID", workspaceID)
          put("threadID", threadID)
        },
      )
    }
  }

  /**
   * The index must lie in 0 until count, so a missing count (0) or an index of 3 with count 3 is
   * rejected. The first chunk fixes the array size, and chunks with a different count are dropped.
   * A repeated index overwrites the earlier data. The file is written only when no slot is null.
   */
  private fun handleMediaChunk(message: JSONObject) {
    val id = message.optString("mediaID")
    val index = message.optInt("chunkIndex", -1)
    val count = message.optInt("chunkCount", 0)
    val data = message.optString("data")
    if (id.isBlank() || index !in 0 until count || data.isBlank()) return
    val assembly = mediaAssemblies.getOrPut(id) {
      MediaAssembly(fileName = message.optString("fileName", id), chunks = arrayOfNulls(count))
    }
    if (assembly.chunks.size != count) return
    assembly.chunks[index] = Base64.decode(data, Base64.DEFAULT)
    if (assembly.chunks.any { it == null }) return

    val directory = File(getApplication<Application>().cacheDir, "imagine")
    directory.mkdirs()
    // Every character outside letters, digits, dot, underscore and hyphen becomes "_". For
    // example, "my pic/1.png" becomes "my_pic_1.png". The media id is then prefixed.
    val safeName = assembly.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val file = File(directory, "${id}_$safeName")
    // Files whose resolved path is not inside the imagine directory are discarded along with their
    // chunks.
    if (!file.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
      mediaAssemblies.remove(id)
      return
    }
    // Chunks are written in index order; the null check above guarantees every slot is filled.
    file.outputStream().use { output ->
      assembly.chunks.forEach { chunk -> output.write(chunk!!) }
    }
    mediaAssemblies.remove(id)
    // Recording the path makes requestMedia skip this id from now on.
    mutableState.value = mutableState.value.copy(
      mediaPaths = mutableState.value.mediaPaths + (id to file.path),
    )
  }

  /**
   * Stops reconnection before closing the client, so a late disconnect callback cannot schedule
   * another attempt.
   */
  override fun onCleared() {
    shouldReconnect = false
    reconnectRunnable?.let(main::removeCallbacks)
    outboxRetryRunnable?.let(main::removeCallbacks)
    pairingResolver?.cancel()
    client?.close()
    client = null
    super.onCleared()
  }
}
