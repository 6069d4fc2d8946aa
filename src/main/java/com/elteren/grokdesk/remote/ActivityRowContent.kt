/*
 * Renders one remote run activity as a full-width row: a status indicator chosen from
 * activity.status, then the thread title over a status detail line, then a trailing arrow icon.
 * The class is itself a composable lambda, so an instance can fill any @Composable () -> Unit
 * content slot, and each invocation draws the row from the activity captured at construction.
 */
package com.elteren.grokdesk.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ActivityRowContent(
    private val activity: RemoteRunActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 11.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the exact strings "starting" and "running" show a 16dp spinner; every other
            // status, including unrecognized ones, falls to the icon branch below.
            if (activity.status in setOf("starting", "running")) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = if (activity.status == "waitingApproval") {
                        ModeloadLime
                    } else {
                        MaterialTheme.colorScheme.error
                    }
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all width left after the indicator, spacer and
            // arrow, so the arrow stays at the row's end; maxLines = 1 keeps a long title from
            // growing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(activity.threadTitle, fontWeight = FontWeight.Medium, maxLines = 1)
                ActivityStatusDetail(activity)
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MutedText
            )
        }
    }
}
