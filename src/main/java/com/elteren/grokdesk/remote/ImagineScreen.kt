/*
 * Sends image or video generation requests to the host and shows the items it returns. The prompt
 * and chosen kind are kept in saveable local state, and Generate is disabled while the host
 * reports the status "working". Each item asks the view model for its media once per id. The local
 * path later found in RemoteUiState.mediaPaths is decoded as a bitmap when possible, and otherwise
 * shown as text.
 */
package com.elteren.grokdesk.remote

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
internal fun ImagineScreen(state: RemoteUiState, snapshot: RemoteSnapshot, viewModel: RemoteViewModel) {
    var prompt by rememberSaveable { mutableStateOf("") }
    var kind by rememberSaveable { mutableStateOf("image") }
    // Only the exact status string "working" counts as busy; any other value enables Generate and
    // hides Cancel.
    val working = snapshot.imagineStatus == "working"
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = prompt,
            onValueChange = { prompt = it },
            label = { Text("Imagine prompt") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = kind == "image", onClick = { kind = "image" }, label = { Text("Image") })
            FilterChip(selected = kind == "video", onClick = { kind = "video" }, label = { Text("Video") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sends the literal kind "image" or "video" along with the prompt text.
            Button(
                onClick = { viewModel.generateImagine(prompt, kind) },
                enabled = prompt.isNotBlank() && !working,
            ) { Text("Generate") }
            if (working) OutlinedButton(onClick = viewModel::cancelImagine) { Text("Cancel") }
        }
        Text(snapshot.imagineLabel, color = MutedText)
        snapshot.imagineItems.forEach { item ->
            LaunchedEffect(item.id) { viewModel.requestMedia(item.id) }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(10.dp)) {
                    // A blank prompt falls back to the file name.
                    Text("${item.kind}: ${item.prompt.ifBlank { item.fileName }}")
                    val path = state.mediaPaths[item.id]
                    // Decoding happens during composition and is remembered per path. decodeFile
                    // returns null for files it cannot read as images, such as video, and those
                    // fall to the "Saved to" line.
                    val bitmap = remember(path) { path?.let(BitmapFactory::decodeFile)?.asImageBitmap() }
                    when {
                        bitmap != null -> Image(
                            bitmap,
                            contentDescription = "Creation ${item.fileName}",
                            modifier = Modifier.fillMaxWidth(),
                        )
                        path != null -> Text("Saved to $path", color = MutedText)
                        else -> Text("Fetching ${item.fileName}…", color = MutedText)
                    }
                }
            }
        }
    }
}
