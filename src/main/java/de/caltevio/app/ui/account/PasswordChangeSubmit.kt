/*
 * Submits a password change from the form states; on success it stores the new code and dismisses,
 * otherwise it sets an error message.
 */
package de.caltevio.app.ui.account

import androidx.compose.runtime.MutableState
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError
import de.caltevio.app.prefs.SessionPrefs

internal suspend fun submitPasswordChange(
    accountService: AccountService,
    u: String,
    oldCode: MutableState<String>,
    newCode: MutableState<String>,
    loading: MutableState<Boolean>,
    sessionPrefs: SessionPrefs,
    onDismiss: () -> Unit,
    passwordErrorFailedStr: String,
    errorMsg: MutableState<String?>,
) {
    val r = accountService.changePassword(u, oldCode.value, newCode.value)
    // Cleared before branching, so loading stops on success and on failure alike.
    loading.value = false
    if (r.isSuccess) {
        sessionPrefs.saveNewPasswordSync(newCode.value)
        onDismiss()
    } else {
        val ex = r.exceptionOrNull()
        // A server error shows its own message; any other failure shows the supplied fallback
        // text.
        errorMsg.value = if (ex is AccountServiceError.ServerError) ex.msg else passwordErrorFailedStr
    }
}
