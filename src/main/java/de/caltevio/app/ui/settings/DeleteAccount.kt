/*
 * Deletes the account on the server with the given credentials. On success it clears all stored
 * session data and then calls onLogout. On failure it writes an error message into deleteError.
 */
package de.caltevio.app.ui.settings

import androidx.compose.runtime.MutableState

import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError
import de.caltevio.app.prefs.SessionPrefs

internal suspend fun deleteAccountAndLogout(
    accountService: AccountService,
    username: String,
    password: String,
    isDeleting: MutableState<Boolean>,
    sessionPrefs: SessionPrefs,
    onLogout: () -> Unit,
    deleteFailedStr: String,
    deleteError: MutableState<String?>,
) {
    val result = accountService.deleteAccount(username, password)
    // The flag is reset as soon as the call returns, before either branch runs.
    isDeleting.value = false
    result.fold(
        onSuccess = {
            sessionPrefs.clearAllAndLogout()
            onLogout()
        },
        onFailure = {
            deleteError.value = (it as? AccountServiceError.ServerError)?.msg
                ?: deleteFailedStr
        },
    )
}
