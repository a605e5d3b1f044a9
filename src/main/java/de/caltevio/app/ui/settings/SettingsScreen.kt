/*
 * Builds the settings screen as one Compose column of controls backed by SessionPrefs, followed by
 * up to four overlays (the password sheet and three alert dialogs) that are shown or hidden by
 * remembered boolean and string states. Language and gallery choices are written straight to
 * SessionPrefs on tap. Manual sync and account deletion run in coroutines from the screen's scope
 * and get the MutableState holders themselves, so they can update the UI after the click handler
 * has returned. Deletion has to go through two confirm dialogs in order, and any message placed in
 * deleteError opens the error dialog.
 */
package de.caltevio.app.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.account.PasswordChangeSheet
import kotlinx.coroutines.launch

/**
 * Settings screen: language, password change, chat media gallery toggle,
 * manual sync, logout and account deletion.
 */
@Composable
fun SettingsScreen(
    sessionPrefs: SessionPrefs,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
    accountService: AccountService = AccountService(),
) {
    // Coroutines launched from this scope are cancelled when SettingsScreen leaves the
    // composition, and that includes a sync or a delete still in flight.
    val scope = rememberCoroutineScope()
    // stringResource is composable and cannot be called inside onClick lambdas or coroutines, so
    // the strings those paths need are resolved here during composition.
    val deleteFailedStr = stringResource(R.string.delete_account_error_failed)
    val notSignedInShort = stringResource(R.string.not_signed_in_short)
    val okStr = stringResource(R.string.ok)
    // This is read again on every recomposition and falls back to username. When both are null,
    // the password-change and delete buttons are not shown. The second delete dialog reads
    // savedUsername itself, without this fallback.
    val savedUsername = sessionPrefs.savedUsername ?: sessionPrefs.username
    var showPasswordChange by remember { mutableStateOf(false) }
    var showDeleteConfirm1 by remember { mutableStateOf(false) }
    var showDeleteConfirm2 by remember { mutableStateOf(false) }
    // Each of these states is kept both as a holder and as a delegated var. The var serves reads
    // and writes in this function, and the holder is what gets passed to deleteAccountAndLogout.
    val isDeletingState = remember { mutableStateOf(false) }
    var isDeleting by isDeletingState
    val deleteErrorState = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteErrorState
    // The preference is read only once, when this is first remembered. If the preference changes
    // elsewhere, the switch does not follow it while this state lives.
    var saveChatMediaToGallery by remember {
        mutableStateOf(sessionPrefs.saveChatImagesToGallery)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        TopAppBar(
            title = { Text(stringResource(R.string.settings_title)) },
            navigationIcon = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.legal_close)) }
            },
        )
        Spacer(Modifier.height(16.dp))

        // Language
        Text(
            stringResource(R.string.settings_language),
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip stores the tag and then applies it app-wide through AppCompatDelegate.
            // selected compares against the exact strings, so a stored tag such as "de-DE" or a
            // null leaves neither chip selected.
            FilterChip(
                selected = sessionPrefs.appLanguageTag == "en-US",
                onClick = {
                    sessionPrefs.appLanguageTag = "en-US"
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en-US"))
                },
                label = { Text("English") },
                modifier = Modifier.weight(1f),
            )
            FilterChip(
                selected = sessionPrefs.appLanguageTag == "de",
                onClick = {
                    sessionPrefs.appLanguageTag = "de"
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("de"))
                },
                label = { Text("Deutsch") },
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(20.dp))

        // The password change entry is offered only when a username is known. The sheet itself is
        // drawn after the column.
        if (savedUsername != null) {
            FilledTonalButton(
                onClick = { showPasswordChange = true },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = MaterialTheme.shapes.medium,
            ) {
                Text(stringResource(R.string.change_password))
            }
            Spacer(Modifier.height(12.dp))
        }

        // Chat-image gallery export toggle, persisted in SessionPrefs.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.settings_save_chat_media_gallery),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.settings_save_chat_media_gallery_summary),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The local state is updated so the switch redraws at once, and the preference is
            // written so the choice persists. Both get the same value on every toggle.
            Switch(
                checked = saveChatMediaToGallery,
                onCheckedChange = {
                    saveChatMediaToGallery = it
                    sessionPrefs.saveChatImagesToGallery = it
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        // Manual sync state: the button shows a spinner and ignores further
        // taps while a sync is running.
        val syncingState = remember { mutableStateOf(false) }
        // syncingState is created inside the column but is still remembered across recompositions,
        // because remember is keyed by its position in the composition.
        var syncing by syncingState
        Text(
            stringResource(R.string.settings_manual_sync_description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Two guards block a second sync. syncing is set to true synchronously before the
        // coroutine starts, so a tap in the same frame hits the early return, and enabled =
        // !syncing disables the button from the next frame. syncing goes back to false only
        // in runManualSync's finally.
        OutlinedButton(
            onClick = {
                if (syncing) return@OutlinedButton
                syncing = true
                scope.launch {
                    // The holder is passed rather than the current value, so writes made inside
                    // runManualSync reach this screen's state.
                    runManualSync(syncingState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !syncing,
        ) {
            // The spinner and the sync icon take turns in the same slot, and each is followed by
            // the same 8dp gap, so the label does not shift when the state flips.
            if (syncing) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            } else {
                Icon(Icons.Default.Sync, contentDescription = null)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                if (syncing) stringResource(R.string.settings_manual_sync_progress)
                else stringResource(R.string.settings_manual_sync),
            )
        }
        Spacer(Modifier.height(12.dp))

        // Logout clears the stored session, then hands off to the caller.
        OutlinedButton(
            onClick = { sessionPrefs.clearAllAndLogout(); onLogout() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
        ) { Text(stringResource(R.string.logout)) }

        // The delete button stays disabled while isDeleting is true. A second deletion cannot be
        // started until the first one has reset the flag.
        if (savedUsername != null) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { showDeleteConfirm1 = true },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isDeleting,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                if (isDeleting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                } else {
                    Text(
                        stringResource(R.string.delete_account),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        }
    }

    // The sheet is composed outside the column, so it appears over the screen. Its onDismiss is
    // the only place in this file that clears the flag.
    if (showPasswordChange) {
        PasswordChangeSheet(
            sessionPrefs = sessionPrefs,
            accountService = accountService,
            onDismiss = { showPasswordChange = false },
        )
    }

    // The first confirm step makes no request. Its confirm button only hides this dialog and shows
    // the second one, and cancel or an outside tap ends the flow.
    if (showDeleteConfirm1) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm1 = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm1 = false
                    showDeleteConfirm2 = true
                }) { Text(stringResource(R.string.delete_next)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm1 = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_account_confirm_1_title)) },
            text = { Text(stringResource(R.string.delete_account_confirm_1_message)) },
        )
    }

    // This dialog hides itself before checking the credentials. Whether deletion starts or fails
    // here, it does not stay open.
    if (showDeleteConfirm2) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm2 = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm2 = false
                    val u = sessionPrefs.savedUsername
                    val c = sessionPrefs.savedCode
                    if (u != null && c != null) {
                        // isDeleting disables the delete button and shows its spinner until the
                        // answer arrives. On success the session is cleared and onLogout runs,
                        // so the screen is expected to go away.
                        isDeleting = true
                        // Username and savedCode were captured into locals before launch. The
                        // coroutine therefore uses the values read at tap time, even if the prefs
                        // change later.
                        scope.launch {
                            deleteAccountAndLogout(
                                accountService = accountService,
                                username = u,
                                password = c,
                                isDeleting = isDeletingState,
                                sessionPrefs = sessionPrefs,
                                onLogout = onLogout,
                                deleteFailedStr = deleteFailedStr,
                                deleteError = deleteErrorState,
                            )
                        }
                    } else {
                        // When either savedUsername or savedCode is null, no coroutine starts and
                        // isDeleting stays false. Only the error dialog appears, showing the
                        // not-signed-in text.
                        deleteError = notSignedInShort
                    }
                }) { Text(stringResource(R.string.delete_account)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm2 = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_account_confirm_2_title)) },
            text = { Text(stringResource(R.string.delete_account_confirm_2_message)) },
        )
    }

    // Any non-null message opens this dialog, whether it was set directly above or written through
    // deleteErrorState by deleteAccountAndLogout. Both the OK button and an outside tap set it
    // back to null, which removes the dialog.
    deleteError?.let {
        AlertDialog(
            onDismissRequest = { deleteError = null },
            confirmButton = {
                TextButton(onClick = { deleteError = null }) { Text(okStr) }
            },
            title = { Text(stringResource(R.string.delete_account_error_title)) },
            text = { Text(it) },
        )
    }
}
