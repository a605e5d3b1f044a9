/*
 * Submits a sign-up to the account service and turns the result into screen state. On success it
 * stores the session in SessionPrefs, builds a local account record on a background dispatcher,
 * saves it through LostUrbexUserdata, then switches the form to the login step with the new
 * username filled in. On failure it maps the AccountServiceError to a localized message and leaves
 * the form fields as they were.
 */
package de.caltevio.app.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError
import de.caltevio.app.data.LostUrbexAccountDbMirror
import de.caltevio.app.data.LostUrbexUserdata
import de.caltevio.app.prefs.SessionPrefs
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs in a coroutine; the MutableState parameters are both inputs and the outputs the screen
 * reads back, and u and c are sent unchanged while the security answer is trimmed.
 */
internal suspend fun createAccountAndRegister(
    accountService: AccountService,
    u: String,
    c: String,
    selectedCountry: MutableState<String>,
    securityQuestionKey: MutableState<String>,
    securityAnswer: MutableState<String>,
    loading: MutableState<Boolean>,
    sessionPrefs: SessionPrefs,
    context: Context,
    registrationSuccessMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isSignUp: MutableState<Boolean>,
    step: MutableState<Int>,
    username: MutableState<String>,
    code: MutableState<String>,
    codeRepeat: MutableState<String>,
    countries: MutableState<List<String>>,
) {
    // Both consent flags are always sent as true, and the same trimmed answer later goes into the
    // local record, so the two copies match.
    val result = accountService.createAccount(
        u, c, selectedCountry.value, securityQuestionKey.value, securityAnswer.value.trim(),
        agbAccepted = true, policyAccepted = true
    )

    // Loading is cleared on either outcome before the result is inspected, so it is already false
    // while the local record is still being built.
    loading.value = false
    // A blank server country is stored in prefs as null but falls back to the picked country for
    // the record: a server value of "" with "DE" selected gives null and "DE". A missing createdAt
    // becomes the current instant in ISO-8601 form. Server codes not listed below are shown as
    // their raw message.
    result.fold(
        onSuccess = { data ->
            sessionPrefs.saveAfterRegistrationSync(
                data.username,
                data.freigeschalteteKmz,
                data.country.takeIf { it.isNotBlank() },
            )
            val createdAtIso =
                data.createdAt ?: Instant.now().toString()
            val countryForServer =
                data.country.takeIf { it.isNotBlank() } ?: selectedCountry.value
            // The salted hash is slow, so the record is built off the main thread.
            val accountJson = withContext(Dispatchers.Default) {
                // Uses the server's username and freigeschalteteKmz with the plain code c; the
                // result is saved as two-space indented UTF-8 text.
                LostUrbexAccountDbMirror.buildJsonForNewAccount(
                    username = data.username,
                    codePlain = c,
                    country = countryForServer,
                    securityQuestionKey = securityQuestionKey.value,
                    securityAnswer = securityAnswer.value.trim(),
                    agbAccepted = true,
                    policyAccepted = true,
                    freigeschalteteKmz = data.freigeschalteteKmz,
                    createdAtIso = createdAtIso,
                )
            }
            LostUrbexUserdata.saveAccountDbJson(
                context,
                data.username,
                accountJson.toString(2).toByteArray(Charsets.UTF_8),
            )
            registrationSuccessMessage.value =
                context.getString(R.string.registration_success_login)
            errorMessage.value = null
            isSignUp.value = false
            step.value = 1
            username.value = data.username
            code.value = ""
            codeRepeat.value = ""
            selectedCountry.value = ""
            securityAnswer.value = ""
            countries.value = emptyList()
        },
        onFailure = { e ->
            errorMessage.value = when (e) {
                is AccountServiceError.UsernameTaken -> context.getString(R.string.auth_error_username_taken)
                is AccountServiceError.StorageNotConfigured -> context.getString(R.string.auth_error_storage)
                is AccountServiceError.CodeTooShort -> context.getString(R.string.code_min)
                is AccountServiceError.ServerError -> when (e.msg) {
                    "security_question_missing" -> context.getString(R.string.auth_error_security_question_missing)
                    "security_answer_missing" -> context.getString(R.string.auth_error_security_answer_missing)
                    "code_too_short" -> context.getString(R.string.code_min)
                    "country_missing" -> context.getString(R.string.auth_error_country_missing)
                    else -> e.msg
                }
                is AccountServiceError.Network -> context.getString(R.string.auth_error_network)
                else -> e.message ?: context.getString(R.string.auth_error_registration_failed)
            }
        },
    )
}
