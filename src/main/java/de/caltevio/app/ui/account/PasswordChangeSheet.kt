/*
 * Shows a modal sheet with three masked fields and a submit button. Input is checked locally
 * first, and the request is then passed to submitPasswordChange in a coroutine. Field text, the
 * loading flag and the error message are MutableState holders passed by reference, so that
 * function can set the error, clear loading, or call onDismiss after success. Strings are resolved
 * up front because the coroutine runs outside composition, where stringResource cannot be called.
 */
package de.caltevio.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.launch

/**
 * Passwort ändern: aktueller Code, neuer Code zweimal. Lokale Prüfungen (Länge, Gleichheit) vor
 * dem Request; bei Erfolg wird der neue Code gespeichert und das Sheet geschlossen.
 */
@Composable
fun PasswordChangeSheet(
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // stringResource works only during composition, so the failure text is read here and reaches
    // the coroutine as plain text.
    val passwordErrorFailedStr = stringResource(R.string.password_error_failed)
    val passwordErrorMinStr = stringResource(R.string.password_error_min)
    val passwordsDontMatchStr = stringResource(R.string.passwords_dont_match)
    // Field values survive recomposition but not closing, because the caller removes the whole
    // sheet from composition.
    val oldCode = remember { mutableStateOf("") }
    val newCode = remember { mutableStateOf("") }
    val newCodeRepeat = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.change_password), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = oldCode.value,
                onValueChange = { oldCode.value = it },
                label = { Text(stringResource(R.string.current_password)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newCode.value,
                onValueChange = { newCode.value = it },
                label = { Text(stringResource(R.string.new_password_min)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newCodeRepeat.value,
                onValueChange = { newCodeRepeat.value = it },
                label = { Text(stringResource(R.string.new_password_repeat)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // A later submit that passes both local checks resets this to null before the request
            // starts.
            errorMsg.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Without a saved username the click does nothing and shows no message. The current
            // password is not checked locally; only the new one is.
            Button(
                onClick = {
                    val u = sessionPrefs.savedUsername ?: return@Button
                    // Same minimum as AccountService.changePassword (6 characters after trimming).
                    errorMsg.value = when {
                        // The checks run in order, so a too-short entry reports the length error
                        // even if the two entries differ. Length uses trimmed text: " abc12 "
                        // trims to 5 and fails, "abc123" passes. Equality compares untrimmed text,
                        // so "abc123 " and "abc123" count as different.
                        newCode.value.trim().length < 6 -> passwordErrorMinStr
                        newCode.value != newCodeRepeat.value -> passwordsDontMatchStr
                        else -> null
                    }
                    if (errorMsg.value != null) return@Button
                    loading.value = true
                    scope.launch {
                        // loading is set before the launch, so the button is disabled in the same
                        // frame and a second tap cannot start a second request.
                        submitPasswordChange(
                            accountService, u, oldCode, newCode, loading, sessionPrefs, onDismiss,
                            passwordErrorFailedStr, errorMsg,
                        )
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                // While loading, the spinner replaces the label inside a button of fixed height,
                // so the layout does not jump.
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.change_password_button))
                }
            }
        }
    }
}
