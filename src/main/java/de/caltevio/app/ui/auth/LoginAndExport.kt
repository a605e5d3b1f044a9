/*
 * Logs a user in and, on success, stores the session and a copy of the exported account data
 * before handing control back through onLoginSuccess. A failed login sets errorMessage and returns
 * early; a failed export is ignored and the callback still runs.
 */
package de.caltevio.app.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError
import de.caltevio.app.data.LostUrbexUserdata
import de.caltevio.app.prefs.SessionPrefs

internal suspend fun loginAndExport(
    accountService: AccountService,
    u: String,
    c: String,
    loading: MutableState<Boolean>,
    sessionPrefs: SessionPrefs,
    onLoginSuccess: () -> Unit,
    registrationSuccessMessage: MutableState<String?>,
    context: Context,
    errorMessage: MutableState<String?>,
) {
    val loginResult = accountService.login(u, c)
    loading.value = false
    loginResult
        .onFailure { e ->
            errorMessage.value = when (e) {
                is AccountServiceError.ServerError -> e.msg
                is AccountServiceError.Network -> context.getString(R.string.auth_error_network)
                else -> context.getString(R.string.auth_error_login_failed)
            }
            // Since onFailure is inline, this returns from loginAndExport itself.
            return
        }
        .onSuccess { login ->
            registrationSuccessMessage.value = null
            // The plain code c is saved with the session, and the stored username comes from the
            // server reply, not from u.
            sessionPrefs.saveLoginSessionSync(
                username = login.username,
                code = c,
                freigeschalteteKmz = login.freigeschalteteKmz,
                country = login.country,
                avatar = login.avatar,
                couponMapsRemaining = login.losturbexCouponMapsRemaining,
            )
            sessionPrefs.markDeferMapSyncThreeSecondsAfterLogin()
            // Runs only after the session and the map-sync mark are saved; a failure here is
            // dropped without any message.
            accountService.exportAccount(login.username, c)
                .onSuccess { json ->
                    LostUrbexUserdata.saveAccountDbJson(
                        context,
                        login.username,
                        json.toByteArray(Charsets.UTF_8),
                    )
                }
            onLoginSuccess()
        }
}
