/*
 * Draws a call card over the app whenever the shared VoipCallController state is not IDLE, and
 * routes its buttons to accept, decline or hang up on that controller. Accepting an incoming call
 * without RECORD_AUDIO first opens the rationale dialog and marks the accept as pending. However
 * the dialog or the system prompt ends, acceptIfAsked then completes that accept. During outgoing
 * ringing the same dialog appears without the pending flag, so closing it leaves the call
 * unchanged.
 */
package de.caltevio.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.caltevio.app.R
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.voip.VoipCallController
import de.caltevio.app.voip.VoipCallController.Phase

/**
 * Anruf-Overlays ueber der App: eingehender Anruf (annehmen/ablehnen), ausgehendes Klingeln und
 * laufender Anruf mit Auflegen. Vor der Mikrofon-Nutzung kommt der Hinweis zur Berechtigung.
 */
@Composable
fun GlobalVoipOverlays(sessionPrefs: SessionPrefs) {
    val context = LocalContext.current
    // collectAsState recomposes the overlay on every state emission from the controller.
    val call by VoipCallController.state.collectAsState()
    // Nach einer Anmeldung in der App startet hier das Polling (beim App-Start startet es die Application).
    LaunchedEffect(sessionPrefs.savedUsername, sessionPrefs.savedCode) {
        // The saved credentials are the keys, so this runs again whenever a recomposition reads
        // changed values for either of them.
        VoipCallController.ensureIdlePolling()
    }

    var askMic by remember { mutableStateOf(false) }
    // Annehmen wartet auf die Antwort zur Berechtigung; ohne Mikrofon wird nur zugehoert.
    var acceptAfterAsk by remember { mutableStateOf(false) }
    // This is a lambda rather than a value, so each use checks the permission at that moment
    // instead of at the last recomposition.
    val micGranted = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }
    // The flag is cleared before accept is called, so a pending request is accepted at most once,
    // even if more than one dialog or permission path reaches here.
    val acceptIfAsked = {
        if (acceptAfterAsk) {
            acceptAfterAsk = false
            VoipCallController.accept()
        }
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The granted value is ignored. A grant or a denial both complete a pending accept.
        acceptIfAsked()
    }
    // Der Anrufer wird beim Klingeln gefragt, damit das Mikrofon bei der Annahme bereit ist.
    LaunchedEffect(call.phase) {
        // This runs only when the phase changes. With the permission already granted, the caller
        // sees no dialog.
        if (call.phase == Phase.OUTGOING && !micGranted()) askMic = true
    }

    // INCOMING gets accept and decline buttons. Every other non-IDLE phase shows the peer name and
    // a hang-up button.
    if (call.phase != Phase.IDLE) {
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
            Card {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null peer is shown as an empty title rather than hiding the line.
                    Text(call.peer.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    when (call.phase) {
                        Phase.INCOMING -> Text(stringResource(R.string.chat_incoming_call))
                        Phase.OUTGOING -> Text(stringResource(R.string.chat_call_ringing))
                        else -> {}
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (call.phase == Phase.INCOMING) {
                            // With the permission granted, the call is accepted at once. Otherwise
                            // the accept waits for the dialog and possibly the system prompt.
                            Button(onClick = {
                                if (micGranted()) {
                                    VoipCallController.accept()
                                } else {
                                    acceptAfterAsk = true
                                    askMic = true
                                }
                            }) { Text(stringResource(R.string.chat_accept)) }
                            OutlinedButton(onClick = { VoipCallController.decline() }) {
                                Text(stringResource(R.string.chat_decline))
                            }
                        } else {
                            Button(
                                onClick = { VoipCallController.hangUp() },
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                            ) {
                                Icon(Icons.Filled.CallEnd, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.chat_hang_up))
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing the dialog and the not-now button both complete a pending accept without
    // requesting the permission. Only the continue button launches the system request.
    if (askMic) {
        AlertDialog(
            onDismissRequest = {
                askMic = false
                acceptIfAsked()
            },
            title = { Text(stringResource(R.string.permission_rationale_title_mic)) },
            text = { Text(stringResource(R.string.permission_rationale_body_mic)) },
            confirmButton = {
                TextButton(onClick = {
                    askMic = false
                    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text(stringResource(R.string.permission_rationale_continue)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    askMic = false
                    acceptIfAsked()
                }) { Text(stringResource(R.string.permission_rationale_not_now)) }
            },
        )
    }
}
