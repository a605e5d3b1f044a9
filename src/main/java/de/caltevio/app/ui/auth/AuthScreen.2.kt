package de.caltevio.app.ui.auth

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.theme.BrandMuted

/**
 * These getters and setters read and write state.value. A read inside a composable or this list
 * builder subscribes it to that state, so later writes cause an update. The getters are private,
 * and some setters are internal so other files in the module can change the same state.
 */
private fun getIsSignUp(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

internal fun setIsSignUp(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getUsername(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun setUsername(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getCode(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun setCode(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getCodeRepeat(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun setCodeRepeat(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getErrorMessage(state: androidx.compose.runtime.MutableState<String?>) = state.value

internal fun setErrorMessage(state: androidx.compose.runtime.MutableState<String?>, v: String?) { state.value = v }

private fun getRegistrationSuccessMessage(state: androidx.compose.runtime.MutableState<String?>) = state.value

internal fun setRegistrationSuccessMessage(state: androidx.compose.runtime.MutableState<String?>, v: String?) { state.value = v }

private fun getLoading(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

internal fun setLoading(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getStep(state: androidx.compose.runtime.MutableState<Int>) = state.value

internal fun setStep(state: androidx.compose.runtime.MutableState<Int>, v: Int) { state.value = v }

private fun getSelectedCountry(state: androidx.compose.runtime.MutableState<String?>) = state.value

internal fun setSelectedCountry(state: androidx.compose.runtime.MutableState<String?>, v: String?) { state.value = v }

private fun getCountryMenuExpanded(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setCountryMenuExpanded(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getSecurityQuestionExpanded(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setSecurityQuestionExpanded(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getCountries(state: androidx.compose.runtime.MutableState<List<String>?>) = state.value

private fun setCountries(state: androidx.compose.runtime.MutableState<List<String>?>, v: List<String>?) { state.value = v }

private fun getLoadingCountries(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setLoadingCountries(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getSecurityQuestionKey(state: androidx.compose.runtime.MutableState<String?>) = state.value

private fun setSecurityQuestionKey(state: androidx.compose.runtime.MutableState<String?>, v: String?) { state.value = v }

private fun getSecurityAnswer(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setSecurityAnswer(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getLegalDialog(state: androidx.compose.runtime.MutableState<LegalDocumentKind?>) = state.value

private fun setLegalDialog(state: androidx.compose.runtime.MutableState<LegalDocumentKind?>, v: LegalDocumentKind?) { state.value = v }

/**
 * Builds the login and sign-up form as lazy list items. Which items appear depends on isSignUp,
 * step and the two message states, read when this builder runs, so changing any of them changes
 * the item set.
 */
internal fun LazyListScope.authScreenItems(
    isSignUp: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    registrationSuccessMessage: androidx.compose.runtime.MutableState<String?>,
    step: androidx.compose.runtime.MutableState<Int>,
    username: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    codeRepeat: androidx.compose.runtime.MutableState<String>,
    loadingCountries: androidx.compose.runtime.MutableState<Boolean>,
    countryMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    selectedCountry: androidx.compose.runtime.MutableState<String?>,
    countries: androidx.compose.runtime.MutableState<List<String>?>,
    context: Context,
    securityQuestionKey: androidx.compose.runtime.MutableState<String?>,
    securityQuestionExpanded: androidx.compose.runtime.MutableState<Boolean>,
    securityAnswer: androidx.compose.runtime.MutableState<String>,
    legalDialog: androidx.compose.runtime.MutableState<LegalDocumentKind?>,
    registrationLocaleIsDe: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    accountService: AccountService,
    sessionPrefs: SessionPrefs,
    onLoginSuccess: () -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    item { authHeader(isSignUp) }
            item { authModeSwitch(isSignUp, errorMessage, registrationSuccessMessage, step) }
            item { authUsernameField(username, errorMessage) }
            item { authCodeField(code, errorMessage, isSignUp) }
            // The repeat field shows only at sign-up step 1. Steps 0 and 2, and any other step
            // value, show just the username and code fields from this group.
            if (getIsSignUp(isSignUp) && getStep(step) == 1) {
                    item { authCodeRepeatField(codeRepeat, errorMessage) }
            }
            // Step 2 replaces the repeat field with the country, security question, answer and
            // legal links. The code fields above stay visible, so the submit button still gets the
            // earlier input.
            if (getIsSignUp(isSignUp) && getStep(step) == 2) {
                    item { authCountryField(loadingCountries, countryMenuExpanded, selectedCountry, countries) }
                        item {
                            authSecurityQuestionField(context, securityQuestionKey, securityQuestionExpanded)
                        }
                            item { authSecurityAnswerField(securityAnswer) }
                                item { authLegalLinks(legalDialog, registrationLocaleIsDe) }
            }
        // Read once here so the item gets a non-null string. A null message adds no item and
        // leaves no empty space.
        val errorText = getErrorMessage(errorMessage)
        if (errorText != null) {
                    item { authErrorMessage(errorText) }
                        }
            // Independent of the error check above. If both messages are non-null, both are shown,
            // error first.
            val successText = getRegistrationSuccessMessage(registrationSuccessMessage)
            if (successText != null) {
                    item { authSuccessMessage(successText) }
                        }

            // The submit button gets every form state, including countries and the security
            // fields. Its handler decides by isSignUp and step, so this one item serves every mode
            // and step.
            item { authSubmitButton(
                context = context, scope = scope, accountService = accountService, sessionPrefs = sessionPrefs, onLoginSuccess = onLoginSuccess,
                errorMessage = errorMessage, username = username, code = code, isSignUp = isSignUp, step = step, codeRepeat = codeRepeat, selectedCountry = selectedCountry,
                securityAnswer = securityAnswer, loading = loading, securityQuestionKey = securityQuestionKey, registrationSuccessMessage = registrationSuccessMessage, countries = countries
            ) }
                // The back button exists only at step 2. Step 1 has no back item in this list.
                if (getIsSignUp(isSignUp) && getStep(step) == 2) {
                        item { authBackButton(step) }
                        }
        item { authFooter(sessionPrefs) }
}

@Composable
private fun LazyItemScope.authHeader(isSignUp: androidx.compose.runtime.MutableState<Boolean>) {
    Spacer(modifier = Modifier.height(48.dp))
            Text(
                text = "LostUrbex",
                style = MaterialTheme.typography.headlineLarge
            )
            // The subtitle follows the selected mode, which the mode switch sets.
            val subtitle = if (getIsSignUp(isSignUp)) {
        stringResource(de.caltevio.app.R.string.create_account)
                    } else {
        stringResource(de.caltevio.app.R.string.login)
                    }
    Text(
                text = subtitle,
                color = BrandMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(32.dp))
}

@Composable
private fun LazyItemScope.authModeSwitch(
    isSignUp: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    registrationSuccessMessage: androidx.compose.runtime.MutableState<String?>,
    step: androidx.compose.runtime.MutableState<Int>,
) {
    // Single-choice row: exactly one button is selected, which is login when isSignUp is false.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        authModeOptions(isSignUp, errorMessage, registrationSuccessMessage, step)
    }
    Spacer(modifier = Modifier.height(24.dp))
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.authModeOptions(
    isSignUp: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    registrationSuccessMessage: androidx.compose.runtime.MutableState<String?>,
    step: androidx.compose.runtime.MutableState<Int>,
) {
SegmentedButton(
                    selected = !getIsSignUp(isSignUp),
                    onClick = {
                        setIsSignUp(isSignUp, false)
                  setStep(step, 0)
                  setErrorMessage(errorMessage, null)
                  setRegistrationSuccessMessage(registrationSuccessMessage, null)
                    },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
                ) {
                    Text(stringResource(de.caltevio.app.R.string.login))
}
SegmentedButton(
                    selected = getIsSignUp(isSignUp),
                    onClick = {
                        setIsSignUp(isSignUp, true)
                  setStep(step, 0)
                  setErrorMessage(errorMessage, null)
                  setRegistrationSuccessMessage(registrationSuccessMessage, null)
                    },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
                ) {
                    Text(stringResource(de.caltevio.app.R.string.sign_up))
}
}
