/*
 * Draws the whole remote UI from one state flow collected from the view model, and sends every
 * user action back as a view-model call, so the screen changes only when a new state arrives.
 * Until a snapshot exists it shows the pairing form. After that, a tab row picks a section and the
 * box below shows search, projects, chat, build or imagine. The flags for search and the projects
 * list are local saveable state that the view model never sees. The updates dialog is drawn over
 * everything whenever the state asks for it.
 */
package com.elteren.grokdesk.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RemoteApp(viewModel: RemoteViewModel) {
    // Every branch below reads this single value, so nothing can be switched here without the view
    // model emitting a new state.
    val state by viewModel.state.collectAsState()
    // Kept with rememberSaveable so an open search or projects list survives activity recreation,
    // such as a rotation.
    var searching by rememberSaveable { mutableStateOf(false) }
    var showProjects by rememberSaveable { mutableStateOf(false) }
    // A task opened elsewhere (a notification, a run, a search result) replaces the projects list.
    LaunchedEffect(state.selectedThreadId) { showProjects = false }
    val snapshot = state.snapshot
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            TopBar(state, viewModel, onSearch = { searching = true })
            // The test is the snapshot alone, not linkState, so a link that is connected but has
            // no snapshot yet still shows pairing.
            if (snapshot == null) {
                PairingScreen(state, viewModel)
            } else {
                // The selected index is the enum ordinal and the tabs are drawn from entries in
                // declaration order, so reordering the constants moves both together.
                TabRow(selectedTabIndex = state.section.ordinal) {
                    RemoteSection.entries.forEach { section ->
                        Tab(
                            selected = state.section == section,
                            onClick = { viewModel.selectSection(section) },
                            text = { Text(section.name.lowercase().replaceFirstChar(Char::uppercase)) },
                        )
                    }
                }
                // weight(1f) gives this box all the height left below the top bar and the tabs.
                Box(modifier = Modifier.weight(1f)) {
                    when {
                        // Branch order matters: search is checked first, so it covers whichever
                        // section is selected until onDismiss clears the flag.
                        searching -> SearchPanel(snapshot, viewModel, onDismiss = { searching = false })
                        // In CHAT, the projects list appears when asked for or when no thread is
                        // selected yet.
                        state.section == RemoteSection.CHAT && (showProjects || state.selectedThreadId == null) ->
                            ProjectsScreen(
                                snapshot,
                                viewModel,
                                onOpened = { showProjects = false },
                                onBack = { showProjects = false }.takeIf { state.selectedThreadId != null },
                            )
                        // Reached only when a thread is selected and showProjects is false.
                        state.section == RemoteSection.CHAT -> ChatScreen(
                            state,
                            snapshot,
                            viewModel,
                            onProjects = { showProjects = true },
                        )
                        // else catches every section other than CHAT and BUILD.
                        state.section == RemoteSection.BUILD -> BuildScreen(snapshot, viewModel)
                        else -> ImagineScreen(state, snapshot, viewModel)
                    }
                }
            }
        }
        // Sits outside the Column, so the dialog can also appear over the pairing screen.
        if (state.showUpdateDialog) UpdatesDialog(state, viewModel)
    }
}

/**
 * Header showing the host name, a link summary, an optional status message, the queued count, an
 * overflow menu and a dismissible error row.
 */
@Composable
private fun TopBar(state: RemoteUiState, viewModel: RemoteViewModel, onSearch: () -> Unit) {
    // Plain remember, so recreating the activity closes the menu.
    var menu by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().background(PanelBackground).padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the app title while hostName is null.
                Text(state.hostName ?: "modeload remote", style = MaterialTheme.typography.titleMedium)
                Text(linkLabel(state), style = MaterialTheme.typography.bodySmall, color = MutedText)
                state.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MutedText) }
                // The queued line appears only when the count is positive.
                if (state.queuedCount > 0) {
                    Text(
                        "${state.queuedCount} queued",
                        style = MaterialTheme.typography.bodySmall,
                        color = ModeloadLime,
                    )
                }
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Menu") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Search is disabled without a snapshot because SearchPanel needs one to
                    // search.
                    DropdownMenuItem(
                        text = { Text("Search") },
                        enabled = state.snapshot != null,
                        onClick = { menu = false; onSearch() },
                    )
                    // Every item closes the menu before it runs its action.
                    DropdownMenuItem(
                        text = { Text("App updates") },
                        onClick = { menu = false; viewModel.showUpdates() },
                    )
                    DropdownMenuItem(text = { Text("Disconnect") }, onClick = { menu = false; viewModel.disconnect() })
                    // Differs from Disconnect only by passing forget = true.
                    DropdownMenuItem(
                        text = { Text("Forget") },
                        onClick = { menu = false; viewModel.disconnect(forget = true) },
                    )
                }
            }
        }
        // The error row is shown only while error is non-null, and Dismiss clears it through
        // clearError.
        state.error?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::clearError) { Text("Dismiss") }
            }
        }
    }
}

/**
 * The typed text reaches the view model only through updatePairingText, because connect() takes no
 * argument.
 */
@Composable
private fun PairingScreen(state: RemoteUiState, viewModel: RemoteViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Pair with your Mac", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = state.pairingText,
            onValueChange = viewModel::updatePairingText,
            label = { Text("Pairing link or code") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Connect stays disabled while the field is blank or only whitespace.
        Button(onClick = { viewModel.connect() }, enabled = state.pairingText.isNotBlank()) { Text("Connect") }
    }
}

/**
 * Combines the link state with the route, for example CONNECTED with RELAY gives "Connected over
 * relay". DISCONNECTED ignores the route. Both whens list every constant without an else, so
 * adding a constant will not compile until it is handled here.
 */
private fun linkLabel(state: RemoteUiState): String {
    val route = when (state.activeRoute) {
        ConnectionRoute.LAN -> " over LAN"
        ConnectionRoute.RELAY -> " over relay"
        null -> ""
    }
    return when (state.linkState) {
        LinkState.DISCONNECTED -> "Disconnected"
        LinkState.CONNECTING -> "Connecting$route"
        LinkState.CONNECTED -> "Connected$route"
    }
}

@Composable
private fun SearchPanel(snapshot: RemoteSnapshot, viewModel: RemoteViewModel, onDismiss: () -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the query or the snapshot changes, not on every recomposition.
    val results = remember(query, snapshot) { RemoteHistorySearch.matches(snapshot.workspaces, query) }
    // Ignores the third argument. It selects the thread, switches to CHAT, then calls onDismiss,
    // which clears searching so the chat branch shows. The new selectedThreadId also triggers the
    // LaunchedEffect that hides the projects list.
    val open: (String, String, String?) -> Unit = { workspaceId, threadId, _ ->
        viewModel.selectThread(workspaceId, threadId)
        viewModel.selectSection(RemoteSection.CHAT)
        onDismiss()
    }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search history") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss) { Text("Close") }
        }
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The empty message is shown only for a non-blank query.
            if (query.isNotBlank() && results.isEmpty()) Text("No matches.", color = MutedText)
            results.forEach { result ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = OpenSearchResultAction(open, result))
                        .padding(vertical = 6.dp),
                ) {
                    Text(
                        "${result.threadTitle} · ${result.workspaceName}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(result.snippet, style = MaterialTheme.typography.bodySmall, color = MutedText)
                }
            }
        }
    }
}

@Composable
private fun UpdatesDialog(state: RemoteUiState, viewModel: RemoteViewModel) {
    // Tapping outside the dialog and pressing Close both go through hideUpdates.
    AlertDialog(
        onDismissRequest = viewModel::hideUpdates,
        confirmButton = { TextButton(onClick = viewModel::hideUpdates) { Text("Close") } },
        title = { Text("App updates") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.updateManifestURL,
                    onValueChange = viewModel::updateManifestURL,
                    label = { Text("Update manifest URL") },
                    singleLine = true,
                )
                // Disables Check while a check or a download is running, so a second check cannot
                // start over it.
                val busy = state.updateState == AndroidUpdateState.Checking ||
                    state.updateState is AndroidUpdateState.Downloading
                Button(onClick = { viewModel.checkForUpdates() }, enabled = !busy) { Text("Check") }
                // Shows exactly one view for the current updateState.
                when (val update = state.updateState) {
                    AndroidUpdateState.Idle -> Text("Installed: ${BuildConfig.VERSION_NAME}", color = MutedText)
                    AndroidUpdateState.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp))
                        Text("Checking…")
                    }
                    AndroidUpdateState.UpToDate -> Text("modeload remote is up to date.")
                    is AndroidUpdateState.Available -> {
                        Text("Version ${update.release.versionName} is available.")
                        if (update.release.releaseNotes.isNotBlank()) {
                            Text(update.release.releaseNotes, color = MutedText)
                        }
                        Button(onClick = { viewModel.downloadUpdate(update.release) }) { Text("Download") }
                    }
                    is AndroidUpdateState.Downloading -> {
                        Text("Downloading version ${update.release.versionName}…")
                        // A null progress shows an indeterminate bar. Otherwise the value is
                        // passed in lambda form as the fraction done.
                        update.progress
                            ?.let { progress -> LinearProgressIndicator(progress = { progress }) }
                            ?: LinearProgressIndicator()
                    }
                    is AndroidUpdateState.Ready -> {
                        Text("Version ${update.release.versionName} is downloaded and verified.")
                        // Install sends the verified release and its APK back to the view model.
                        Button(onClick = { viewModel.installUpdate(update.release, update.apk) }) { Text("Install") }
                    }
                    is AndroidUpdateState.NeedsInstallPermission -> {
                        Text("Allow modeload remote to install updates, then come back.")
                        // Hands the same release and APK to continueUpdateInstall so the install
                        // can resume once permission is granted.
                        Button(
                            onClick = { viewModel.continueUpdateInstall(update.release, update.apk) },
                        ) { Text("Open settings") }
                    }
                    is AndroidUpdateState.InstallRequested ->
                        Text("Installing version ${update.release.versionName}…")
                    is AndroidUpdateState.Error -> Text(update.message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
