/*
 * Shows the selected task as a scrolling transcript, with an inline retry editor, queued prompts,
 * a pending permission and session chips below it, and a composer pinned under the scroll area.
 * The workspace and thread are looked up by the ids in RemoteUiState on each recomposition, so
 * nothing here holds the task itself. The open retry request lives in ChatScreen and is set by
 * transcript items and cleared by the editor. Composer and DictationButton share a voice error
 * state and the draft text, and DictationButton feeds recognized speech back through the
 * composer's setter. Every user action ends in a RemoteViewModel call.
 */
package com.elteren.grokdesk.remote

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
internal fun ChatScreen(
    state: RemoteUiState,
    snapshot: RemoteSnapshot,
    viewModel: RemoteViewModel,
    onProjects: () -> Unit,
) {
    // If either id matches nothing, the lookup gives null; the screen still renders, with the
    // title "Task", an empty transcript and no queue.
    val workspace = snapshot.workspaces.firstOrNull { it.id == state.selectedWorkspaceId }
    val thread = workspace?.threads?.firstOrNull { it.id == state.selectedThreadId }
    // Holds at most one open retry request. It uses plain remember, so unlike the composer text it
    // is not restored after the activity is recreated.
    var retry by remember { mutableStateOf<RemoteRetryRequest?>(null) }
    // Decides whether the composer shows its Stop button.
    val running = snapshot.activities.any { it.threadId == thread?.id && it.isActive }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onProjects) { Icon(Icons.Default.Menu, contentDescription = "Projects") }
            Text(
                thread?.title ?: "Task",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = viewModel::closeThread) {
                Icon(Icons.Default.Close, contentDescription = "Close task")
            }
        }
        // weight(1f) gives the transcript whatever height the composer leaves, so the composer
        // stays at the bottom while this column scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val entries = thread?.entries.orEmpty()
            // The full entry list is passed alongside each grouped item so that a reply can look
            // back for the user prompt before it.
            TranscriptGrouping.items(entries).forEach { item ->
                TranscriptItemView(item, entries, onBranch = viewModel::branchThread, onRetry = { retry = it })
                // The editor is placed directly under the item that contains the request's entry
                // id; if no item contains it, no editor is drawn.
                retry?.takeIf { request -> item.entries.any { it.id == request.entryId } }
                    ?.let { RetryEditor(it, snapshot, viewModel, onDismiss = { retry = null }) }
            }
            // The card is skipped both when there is no thread and when its queue is empty.
            thread?.queuedPrompts?.takeIf(List<RemoteQueuedPrompt>::isNotEmpty)?.let { QueueCard(it, viewModel) }
            snapshot.permission?.let { PermissionCard(it, viewModel) }
            SessionControls(snapshot, thread, viewModel)
        }
        Composer(state, running, viewModel)
    }
}

/**
 * Edits the prompt of a retry, and optionally its provider, then branches and sends it.
 */
@Composable
private fun RetryEditor(
    request: RemoteRetryRequest,
    snapshot: RemoteSnapshot,
    viewModel: RemoteViewModel,
    onDismiss: () -> Unit,
) {
    // Keyed on the request, so opening a retry on another entry resets the choice to null, which
    // is shown as "Same" and passed on as a null provider id.
    var provider by remember(request) { mutableStateOf<RemoteProviderDescriptor?>(null) }
    // InlineEditor calls onConfirm and then onDismiss, so sending also clears the retry state and
    // closes this editor.
    InlineEditor(
        title = "Retry from here",
        initial = request.prompt,
        confirm = "Branch and send",
        singleLine = false,
        onConfirm = { viewModel.branchAndSend(request.entryId, it, provider?.id) },
        onDismiss = onDismiss,
    ) {
        // Only available providers are offered. The chosen id is mapped back to its full
        // descriptor with first, which throws if the id is no longer in snapshot.providers.
        ChoiceMenu(
            "Provider",
            provider?.label ?: "Same",
            snapshot.providers.filter(RemoteProviderDescriptor::available).map { it.id to it.label },
        ) { id -> provider = snapshot.providers.first { it.id == id } }
    }
}

@Composable
private fun TranscriptItemView(
    item: RemoteTranscriptItem,
    entries: List<RemoteEntry>,
    onBranch: (String) -> Unit,
    onRetry: (RemoteRetryRequest) -> Unit,
) {
    // The first entry decides how the whole item renders. first throws on an empty list, so every
    // item must carry at least one entry.
    val entry = item.entries.first()
    // Tool groups render as one card: a title and combined status for the group, then one summary
    // line per entry. The early return skips the author label, attachments and Branch/Retry
    // buttons.
    if (entry.kind == "tool") {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(10.dp)) {
                Text(
                    "${TranscriptGrouping.title(entry)} · ${TranscriptGrouping.status(item.entries)}",
                    style = MaterialTheme.typography.labelLarge,
                )
                item.entries.forEach {
                    Text(TranscriptGrouping.summary(it), style = MaterialTheme.typography.bodySmall, color = MutedText)
                }
            }
        }
        return
    }
    Column {
        // User entries read "You". Other entries show the provider name, or else the kind with its
        // first letter capitalized, so "assistant" becomes "Assistant".
        Text(
            if (entry.kind == "user") "You" else entry.provider ?: entry.kind.replaceFirstChar(Char::uppercase),
            style = MaterialTheme.typography.labelMedium,
            color = if (entry.kind == "user") ModeloadLime else MutedText,
        )
        MarkdownView(entry.text)
        entry.attachments.forEach {
            Text("Attachment: ${it.name}", style = MaterialTheme.typography.bodySmall, color = MutedText)
        }
        // Edit resends a user prompt from its own place; Retry resends the prompt that led to a reply.
        val source = if (entry.kind == "user") {
            entry
        } else {
            // Looks only at entries before this one and takes the nearest user entry. For [u1, a1,
            // u2, a2], a2 gives take(3) = [u1, a1, u2] and so picks u2.
            entries.take(entries.indexOf(entry)).lastOrNull { it.kind == "user" }
        }
        Row {
            TextButton(onClick = { onBranch(entry.id) }) { Text("Branch") }
            // With no earlier user prompt there is nothing to resend, so only Branch is shown.
            source?.let {
                // The request carries the source user entry's id and text, so the editor starts
                // with that prompt and the branch is made at that entry.
                TextButton(
                    onClick = { onRetry(RemoteRetryRequest(it.id, it.text)) },
                ) { Text(if (entry.kind == "user") "Edit" else "Retry") }
            }
        }
    }
}

@Composable
private fun MarkdownView(markdown: String) {
    // Each parsed block maps to one styled Text, or to a column of Texts for lists and tables.
    MarkdownBlocks.parse(markdown).forEach { block ->
        when (block) {
            is MarkdownBlock.Heading -> Text(
                block.text,
                style = if (block.level <= 2) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.titleSmall
                },
                fontWeight = FontWeight.Bold,
            )
            is MarkdownBlock.Paragraph -> Text(block.text)
            is MarkdownBlock.Quote -> Text(
                block.text,
                fontStyle = FontStyle.Italic,
                color = MutedText,
                modifier = Modifier.padding(start = 12.dp),
            )
            is MarkdownBlock.Code -> Text(
                block.text,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().background(RaisedBackground).padding(8.dp),
            )
            is MarkdownBlock.ListBlock -> block.items.forEachIndexed { index, item ->
                val marker = when {
                    item.checked == true -> "[x]"
                    item.checked == false -> "[ ]"
                    block.ordered -> "${index + 1}."
                    else -> "•"
                }
                // Indents 16dp per depth level, so depth 2 starts 32dp in.
                Text("$marker ${item.text}", modifier = Modifier.padding(start = (item.depth * 16).dp))
            }
            is MarkdownBlock.Table -> Column {
                (listOf(block.headers) + block.rows).forEachIndexed { index, row ->
                    Row {
                        row.forEach { cell ->
                            Text(
                                cell,
                                modifier = Modifier.weight(1f),
                                fontWeight = if (index == 0) FontWeight.Bold else null,
                            )
                        }
                    }
                }
            }
            // Divider is matched by equality rather than by is, because it is a single object and
            // not a class with fields.
            MarkdownBlock.Divider -> HorizontalDivider()
        }
    }
}

/**
 * Each prompt is removed by its id, while Run next and Clear queue act on the whole queue through
 * the view model.
 */
@Composable
private fun QueueCard(queue: List<RemoteQueuedPrompt>, viewModel: RemoteViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text("Queued prompts", style = MaterialTheme.typography.labelLarge)
            queue.forEach { prompt ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(prompt.text, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.removeQueuedPrompt(prompt.id) }) {
                        Icon(Icons.Default.Close, contentDescription = "Remove queued prompt ${prompt.text}")
                    }
                }
            }
            Row {
                TextButton(onClick = viewModel::runNextQueuedPrompt) { Text("Run next") }
                TextButton(onClick = viewModel::clearQueuedPrompts) { Text("Clear queue") }
            }
        }
    }
}

@Composable
private fun PermissionCard(permission: RemotePermission, viewModel: RemoteViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(permission.title, style = MaterialTheme.typography.titleSmall, color = ModeloadLime)
            // The message is drawn in a monospace font and left out when blank.
            if (permission.message.isNotBlank()) Text(permission.message, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button sends the request id together with its option id, so the answer is
                // tied to this particular request.
                permission.options.forEach { option ->
                    Button(
                        onClick = { viewModel.respondToPermission(permission.requestId, option.id) },
                    ) { Text(option.label) }
                }
            }
        }
    }
}

/**
 * A chip showing "label: current" that opens a menu of (id, text) options.
 */
@Composable
private fun ChoiceMenu(
    label: String,
    current: String,
    options: List<Pair<String, String>>,
    enabled: (String) -> Boolean = { true },
    onChoose: (String) -> Unit,
) {
    // Each chip keeps its own open flag, so opening one menu does not affect the others.
    var open by remember { mutableStateOf(false) }
    Box {
        // An empty current value shows only the label; Hand off passes an empty value, so it
        // always reads just "Hand off".
        AssistChip(onClick = { open = true }, label = { Text(if (current.isEmpty()) label else "$label: $current") })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (id, text) ->
                DropdownMenuItem(text = { Text(text) }, enabled = enabled(id), onClick = { open = false; onChoose(id) })
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SessionControls(snapshot: RemoteSnapshot, thread: RemoteThread?, viewModel: RemoteViewModel) {
    Text("Session", style = MaterialTheme.typography.labelLarge, color = MutedText)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The permission and workflow chips offer fixed ids, while their current labels come from
        // the snapshot.
        ChoiceMenu(
            "Permissions",
            snapshot.permissionModeLabel,
            listOf("ask" to "Ask", "auto" to "Auto"),
            onChoose = viewModel::setPermissionMode,
        )
        ChoiceMenu(
            "Routing",
            snapshot.providerModeLabel,
            snapshot.routingOptions.map { it.id to it.label },
            enabled = { id -> snapshot.routingOptions.any { it.id == id && it.available } },
            onChoose = viewModel::setProviderMode,
        )
        ChoiceMenu(
            "Model",
            snapshot.sessionModelLabel,
            snapshot.sessionModelOptions.map { it.id to it.label },
            onChoose = viewModel::setSessionModel,
        )
        ChoiceMenu(
            "Effort",
            snapshot.sessionEffortLabel,
            snapshot.sessionEffortOptions.map { it.id to it.label },
            onChoose = viewModel::setSessionEffort,
        )
        ChoiceMenu(
            "Workflow",
            snapshot.workflowModeLabel,
            listOf("build" to "Build", "plan" to "Plan", "review" to "Review"),
            onChoose = viewModel::setWorkflowMode,
        )
        // Without a thread the current value is empty, so the chip shows only its label.
        ChoiceMenu(
            "Task workspace",
            thread?.workspaceMode.orEmpty(),
            listOf("shared" to "Shared", "isolated" to "Isolated"),
            onChoose = viewModel::setTaskWorkspaceMode,
        )
        AssistChip(
            onClick = viewModel::createCheckpoint,
            label = { Text("Checkpoint (${thread?.checkpointCount ?: 0})") },
        )
        ChoiceMenu(
            "Hand off",
            "",
            snapshot.providers.filter(RemoteProviderDescriptor::available).flatMap {
                listOf(
                    "${it.id}|next_message" to "${it.shortLabel} for the next message",
                    "${it.id}|continue_task" to "${it.shortLabel} for the rest of the task",
                )
            },
        ) { choice -> choice.split('|').let { (provider, scope) -> viewModel.handoff(provider, scope) } }
    }
    Text("Provider: ${snapshot.sessionProviderLabel}", style = MaterialTheme.typography.bodySmall, color = MutedText)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Composer(state: RemoteUiState, running: Boolean, viewModel: RemoteViewModel) {
    // The draft text uses rememberSaveable, so it survives recreation, but the voice error is
    // plain remember state shared with DictationButton, which writes to it.
    var text by rememberSaveable { mutableStateOf("") }
    val voiceError = remember { mutableStateOf("") }
    // GetMultipleContents returns a list of uris, which is empty when the picker is cancelled, and
    // every result is handed to the view model.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.uploadAttachments(uris)
    }
    Column(modifier = Modifier.fillMaxWidth().background(PanelBackground).padding(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            state.draftAttachments.forEach { draft ->
                val status = when (draft.status) {
                    DraftAttachmentStatus.UPLOADING -> "uploading"
                    DraftAttachmentStatus.READY -> "ready"
                    DraftAttachmentStatus.FAILED -> "failed"
                }
                InputChip(
                    selected = false,
                    onClick = { viewModel.removeDraftAttachment(draft.id) },
                    label = { Text("${draft.fileName} · $status") },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Remove ${draft.fileName}") },
                )
            }
        }
        // Each failed draft's error is listed under the chips.
        state.draftAttachments.mapNotNull { it.error }.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
        if (voiceError.value.isNotEmpty()) Text(voiceError.value, color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { picker.launch("*/*") }) {
                Icon(Icons.Default.AttachFile, contentDescription = "Attach files")
            }
            // Receives the current text and the setter, so dictation can record the text as it
            // stood when listening began and write results back into the same field.
            DictationButton(text, onText = { text = it }, voiceError)
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("Message") },
                modifier = Modifier.weight(1f),
            )
            // Stop is offered only while an active run belongs to this thread.
            if (running) {
                IconButton(onClick = viewModel::cancel) { Icon(Icons.Default.Stop, contentDescription = "Stop") }
            }
            IconButton(
                onClick = { viewModel.sendPrompt(text); text = "" },
                enabled = text.isNotBlank() && state.draftAttachments.all { it.status == DraftAttachmentStatus.READY },
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
        }
    }
}

@Composable
private fun DictationButton(text: String, onText: (String) -> Unit, errorMessage: MutableState<String>) {
    val context = LocalContext.current
    // These states are handed to the listener below, which sets them from recognizer callbacks
    // while this composable reads them to decide what a tap does.
    val listening = remember { mutableStateOf(false) }
    val ignoreNextError = remember { mutableStateOf(false) }
    val baseText = remember { mutableStateOf("") }
    // The listener is created once, so rememberUpdatedState lets it call the newest onText instead
    // of the one captured at first composition.
    val latestOnText = rememberUpdatedState(onText)
    // One recognizer is created on first composition, from the context at that time, and is kept
    // across recompositions.
    val recognizer = remember { SpeechRecognizer.createSpeechRecognizer(context) }
    // Keyed on the recognizer, so the listener is attached once. RecognizerDisposable is the
    // result that runs when this effect leaves composition.
    DisposableEffect(recognizer) {
        recognizer.setRecognitionListener(
            VoiceDictationListener(listening, ignoreNextError, errorMessage, latestOnText, baseText),
        )
        RecognizerDisposable(recognizer)
    }
    // Each start clears the previous error, resets the stop flag and records the current text as
    // the base, then asks for free-form recognition with partial results.
    val start = {
        errorMessage.value = ""
        ignoreNextError.value = false
        baseText.value = text
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }
    // start runs only once the permission is granted here; a denial shows the message in the
    // composer's error line.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else errorMessage.value = "Microphone permission is required for voice dictation."
    }
    IconButton(onClick = {
        when {
            listening.value -> {
                // The flag is set before stopListening, so it is already in place when any
                // callback caused by the manual stop arrives.
                ignoreNextError.value = true
                recognizer.stopListening()
            }
            // Starts at once if microphone permission is already held; otherwise the permission is
            // requested, and the launcher's callback starts listening if it is granted.
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED -> start()
            else -> permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }) {
        // The tint and description switch with the listening state, so the same button reads as
        // Stop dictation while listening.
        Icon(
            Icons.Default.Mic,
            contentDescription = if (listening.value) "Stop dictation" else "Dictate",
            tint = if (listening.value) ModeloadLime else MaterialTheme.colorScheme.onSurface,
        )
    }
}
