/*
 * Lists each workspace with a header, then its open tasks, then its archived tasks, all in the
 * same sorted order. Header and row menus turn each choice into a RemoteViewModel call, mostly
 * through small callback objects built from the view model and the workspace. Menu and editor
 * visibility are per-row remembered flags. InlineEditor, defined here, is also used by the chat
 * screen's retry editor.
 */
package com.elteren.grokdesk.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The projects list: each workspace with its tasks, pinned first and then newest, archived apart.
 * [onOpened] runs once a task is opened or started; [onBack], when given, returns to the open task.
 */
@Composable
internal fun ProjectsScreen(
    snapshot: RemoteSnapshot,
    viewModel: RemoteViewModel,
    onOpened: () -> Unit,
    onBack: (() -> Unit)?,
) {
    // The display order comes from these two comparators. It is applied before partitioning, so
    // the open and archived lists both keep it.
    val order = UpdatedAtComparator(PinnedFirstComparator())
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            onBack?.let {
                IconButton(onClick = it) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back to task")
                }
            }
            Text("Projects", style = MaterialTheme.typography.titleLarge)
        }
        snapshot.workspaces.forEach { workspace ->
            WorkspaceHeader(workspace, viewModel, onOpened)
            // partition keeps the relative order and puts the matching threads, here the archived
            // ones, in the first list.
            val (archived, open) = workspace.threads.sortedWith(order).partition(RemoteThread::isArchived)
            open.forEach { ThreadRow(workspace, it, snapshot.workspaces, viewModel, onOpened) }
            if (archived.isNotEmpty()) {
                Text(
                    "Archived",
                    style = MaterialTheme.typography.labelMedium,
                    color = MutedText,
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                )
                // Archived tasks use the same row, so their menu offers Restore in place of
                // Archive.
                archived.forEach { ThreadRow(workspace, it, snapshot.workspaces, viewModel, onOpened) }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        }
    }
}

@Composable
private fun WorkspaceHeader(workspace: RemoteWorkspace, viewModel: RemoteViewModel, onOpened: () -> Unit) {
    // These flags are local to each header, so only one workspace's menu or instructions editor
    // reacts to a tap.
    var menu by remember { mutableStateOf(false) }
    var editingInstructions by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(modifier = Modifier.weight(1f)) {
            Text(workspace.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            if (workspace.isPinned) {
                Text("Pinned project", style = MaterialTheme.typography.bodySmall, color = ModeloadLime)
            }
        }
        // The new thread is requested before onOpened navigates away.
        TextButton(onClick = { viewModel.newThread(workspace.id); onOpened() }) { Text("New task") }
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Project menu for ${workspace.name}")
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The callback receives the negated flag, so the same item toggles between pin and
                // unpin.
                val pin = WorkspacePinnedCallback(viewModel, workspace)
                DropdownMenuItem(
                    text = { Text(if (workspace.isPinned) "Unpin project" else "Pin project") },
                    onClick = { menu = false; pin(!workspace.isPinned) },
                )
                DropdownMenuItem(
                    text = { Text("Instructions") },
                    onClick = { menu = false; editingInstructions = true },
                )
                val archiveAll = ArchiveWorkspaceThreadsAction(viewModel, workspace)
                DropdownMenuItem(text = { Text("Archive all tasks") }, onClick = { menu = false; archiveAll() })
            }
        }
    }
    if (editingInstructions) {
        // WorkspaceInstructionsCallback is used directly as the (String) -> Unit confirm handler;
        // after it runs, InlineEditor's onDismiss hides the editor.
        InlineEditor(
            title = "Instructions for ${workspace.name}",
            initial = workspace.projectInstructions,
            confirm = "Save",
            singleLine = false,
            onConfirm = WorkspaceInstructionsCallback(viewModel, workspace),
            onDismiss = { editingInstructions = false },
        )
    }
}

@Composable
private fun ThreadRow(
    workspace: RemoteWorkspace,
    thread: RemoteThread,
    workspaces: List<RemoteWorkspace>,
    viewModel: RemoteViewModel,
    onOpened: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Clicking anywhere on the row opens the task through this callback, with the thread id.
    val select = SelectThreadCallback(viewModel, workspace, onOpened)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable { select(thread.id) }.padding(start = 12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(thread.title, maxLines = 1)
            if (thread.isPinned) Text("Pinned", style = MaterialTheme.typography.bodySmall, color = ModeloadLime)
        }
        Box {
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Task menu for ${thread.title}")
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Rename") }, onClick = { menu = false; renaming = true })
                val move = MoveThreadCallback(viewModel, workspace)
                // The current workspace is left out of the destinations, so with only one
                // workspace there are no move items.
                workspaces.filter { it.id != workspace.id }.forEach { destination ->
                    DropdownMenuItem(
                        text = { Text("Move to ${destination.name}") },
                        onClick = { menu = false; move(thread, destination.id) },
                    )
                }
                val pin = ThreadPinnedCallback(viewModel, workspace)
                DropdownMenuItem(
                    text = { Text(if (thread.isPinned) "Unpin" else "Pin") },
                    onClick = { menu = false; pin(thread, !thread.isPinned) },
                )
                val archive = ThreadArchivedCallback(viewModel, workspace)
                DropdownMenuItem(
                    text = { Text(if (thread.isArchived) "Restore" else "Archive") },
                    onClick = { menu = false; archive(thread, !thread.isArchived) },
                )
                // Deletion is requested as soon as the item is tapped; no confirmation step is
                // shown.
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = { menu = false; viewModel.deleteThread(workspace.id, thread.id) },
                )
            }
        }
    }
    // The rename editor appears below its row while renaming is set and sends the edited title
    // through RenameThreadCallback.
    if (renaming) {
        val rename = RenameThreadCallback(viewModel, workspace)
        InlineEditor(
            title = "Rename task",
            initial = thread.title,
            confirm = "Save name",
            singleLine = true,
            onConfirm = { rename(thread, it) },
            onDismiss = { renaming = false },
        )
    }
}

/**
 * An editor shown in place, with one field; confirm hands on its text and closes it.
 */
@Composable
internal fun InlineEditor(
    title: String,
    initial: String,
    confirm: String,
    singleLine: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // The field is seeded from initial only on first composition, so a later change to initial
    // does not reset text that is being edited.
    var text by remember { mutableStateOf(initial) }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(10.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = singleLine,
                label = { Text(title) },
                modifier = Modifier.fillMaxWidth(),
            )
            // An optional slot between the field and the buttons, which the retry editor fills
            // with its provider menu.
            extra()
            Row {
                // Confirm passes the text as it stands, even if blank, and then closes the editor
                // through onDismiss.
                TextButton(onClick = { onConfirm(text); onDismiss() }) { Text(confirm) }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        }
    }
}
