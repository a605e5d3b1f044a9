/*
 * Shows a small rounded badge for the sync state held in NetworkSyncManager. When zero-network
 * mode is on, the badge is green with its own label. Otherwise it is blue and shows a status text
 * built from the remaining sync attempts. Both flows are collected as Compose state, so any new
 * value redraws the badge.
 */
package de.caltevio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.caltevio.app.R
import de.caltevio.app.data.NetworkSyncManager

@Composable
fun NetworkStatusIndicator(modifier: Modifier = Modifier) {
    val syncAttemptsLeft by NetworkSyncManager.syncAttemptsLeft.collectAsState()
    val isZeroNetworkMode by NetworkSyncManager.isZeroNetworkMode.collectAsState()

    val zeroModeText = stringResource(R.string.network_sync_zero_mode)
    // The attempts-left count fills the status string's format argument, so 3 attempts left shows
    // that text with 3 in it.
    val syncingText = stringResource(R.string.network_sync_status, syncAttemptsLeft)

    // The background colour and the text both depend on the same flag, so they always switch
    // together.
    Box(
        modifier = modifier
            .background(
                if (isZeroNetworkMode) Color(0xFF4CAF50)
                else Color(0xFF2196F3),
                RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = when {
                // Zero-network mode wins whatever the attempt count is.
                isZeroNetworkMode -> zeroModeText
                else -> syncingText
            },
            color = Color.White,
            fontSize = 10.sp
        )
    }
}
