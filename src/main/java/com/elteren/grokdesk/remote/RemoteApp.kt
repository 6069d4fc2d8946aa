package com.elteren.grokdesk.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RemoteApp(viewModel: RemoteViewModel) {
    val state by viewModel.state.collectAsState()
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        PairingScreen(state, viewModel)
    }
}

@Composable
internal fun PairingScreen(state: RemoteUiState, viewModel: RemoteViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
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
        Button(onClick = { viewModel.connect() }, enabled = state.pairingText.isNotBlank()) { Text("Connect") }
        Text(linkLabel(state), color = MutedText)
        state.statusMessage?.let { Text(it, color = MutedText) }
        if (state.queuedCount > 0) Text("${state.queuedCount} queued", color = MutedText)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { viewModel.disconnect() }) { Text("Disconnect") }
            OutlinedButton(onClick = { viewModel.disconnect(forget = true) }) { Text("Forget") }
        }
    }
}

internal fun linkLabel(state: RemoteUiState): String {
    val route = when (state.activeRoute) {
        ConnectionRoute.LAN -> " over LAN"
        ConnectionRoute.RELAY -> " over relay"
        null -> ""
    }
    val host = state.hostName?.let { " · $it" }.orEmpty()
    return when (state.linkState) {
        LinkState.DISCONNECTED -> "Disconnected"
        LinkState.CONNECTING -> "Connecting$route$host"
        LinkState.CONNECTED -> "Connected$route$host"
    }
}
