/*
 * Builds the login form and the two-step sign-up form over a background image. AuthScreen owns all
 * form state as remembered MutableState holders and passes the holders themselves, not their
 * values, to authScreenItems. authScreenItems decides from isSignUp and step which list items to
 * emit, and each item composable reads and writes those same holders. The submit button calls
 * submitAuthForm, which checks the input locally and then either advances the sign-up step or sets
 * loading and launches createAccountAndRegister or loginAndExport in the screen's coroutine scope.
 * Two effects keyed on mode and step load the country list when sign-up step 2 opens, and close
 * the menus and the legal dialog when it is left.
 */
package de.caltevio.app.ui.auth

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.theme.BrandMuted
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable of the auth flow. accountService defaults to a fresh AccountService() when the
 * caller passes none. onAuthenticated is not called here; it is forwarded as onLoginSuccess down
 * to submitAuthForm and the login call.
 */
@Composable
fun AuthScreen(
    onAuthenticated: () -> Unit,
    sessionPrefs: SessionPrefs,
    accountService: AccountService = AccountService()
) {
    // The state holders are kept so the list content can read and update them.
    val isSignUpState = remember { mutableStateOf(false) }
    // The by-delegates in this function let the effects and the dialog below read and assign plain
    // values, while the same holders still reach the list as MutableState.
    var isSignUp by isSignUpState
    // The username is prefilled from the stored session username, or is empty when none is stored.
    val usernameState = remember { mutableStateOf(sessionPrefs.username ?: "") }
    val codeState = remember { mutableStateOf("") }
    val codeRepeatState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val registrationSuccessMessageState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    // Sign-up steps are 1 (code and repeat) and 2 (country, security question, legal links). Login
    // ignores step, but the mode buttons reset it to 1.
    val stepState = remember { mutableStateOf(1) }
    var step by stepState
    // An empty string means no country is chosen yet. submitAuthForm rejects step 2 while this
    // stays empty.
    val selectedCountryState = remember { mutableStateOf("") }
    var selectedCountry by selectedCountryState
    val countryMenuExpandedState = remember { mutableStateOf(false) }
    var countryMenuExpanded by countryMenuExpandedState
    val securityQuestionMenuExpandedState = remember { mutableStateOf(false) }
    var securityQuestionMenuExpanded by securityQuestionMenuExpandedState
    val countriesState = remember { mutableStateOf<List<String>>(emptyList()) }
    var countries by countriesState
    val countriesLoadingState = remember { mutableStateOf(false) }
    var countriesLoading by countriesLoadingState
    // The default key "game" is also the fallback label in authSecurityQuestionField, so an
    // unknown key shows the same question as the default.
    val securityQuestionKeyState = remember { mutableStateOf("game") }
    val securityAnswerState = remember { mutableStateOf("") }
    val legalDocumentState = remember { mutableStateOf<LegalDocumentKind?>(null) }
    var legalDocument by legalDocumentState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Uses the first configured locale, and falls back to Locale.getDefault() only when the
    // configuration lists none.
    val locale = LocalConfiguration.current.locales.let { locales ->
        if (!locales.isEmpty) locales.get(0) else Locale.getDefault()
    }
    // Only the language part is compared, so a locale such as de-AT gives true and en-GB gives
    // false. This flag picks the German or English legal titles.
    val registrationLocaleIsDe = locale.language.equals("de", ignoreCase = true)

    // Keyed on mode and step, so it runs on entering sign-up step 2 and again whenever either key
    // changes.
    LaunchedEffect(isSignUp, step) {
        // The countries.isEmpty() guard fetches only once. A list loaded earlier is kept when the
        // user goes back to step 1 and returns.
        if (isSignUp && step == 2 && countries.isEmpty()) {
            countriesLoading = true
            // fetchCountries is suspended inside the effect's coroutine, so the spinner flag set
            // just above stays true until it returns.
            val fetched = accountService.fetchCountries()
            // Aggregate regions are not selectable as a country.
            countries = fetched.filter { it.lowercase() != "weltweit" && it.lowercase() != "europa" && it.lowercase() != "vip" }
            // Auto-selects only when exactly one country is left and nothing was picked. For
            // example, ["Weltweit", "Deutschland"] filters to ["Deutschland"], and that entry is
            // selected.
            if (countries.size == 1 && selectedCountry.isEmpty()) {
                selectedCountry = countries[0]
            }
            countriesLoading = false
        }
    }

    // Closes both dropdowns and any open legal dialog when the screen leaves sign-up step 2,
    // through the back button or a mode switch. Without this, a menu or dialog state set in step 2
    // would still be set when the step is shown again.
    LaunchedEffect(step, isSignUp) {
        if (!isSignUp || step != 2) {
            countryMenuExpanded = false
            securityQuestionMenuExpanded = false
            legalDocument = null
        }
    }

    // The children draw in order: background image, then the translucent veil, then the scrolling
    // form, so the form stays on top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.auth_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(0.dp)
        ) {
            // A full-size surface at 0.72 alpha sits between the image and the form, so the image
            // shows through dimmed.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFFF9F9F9).copy(alpha = 0.72f)
            ) { }
        }
        // The 32.dp bottom content padding keeps the last item (the stay-logged-in row) off the
        // bottom edge once scrolled to the end.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The holders are passed as MutableState, so the items both read and update the
            // screen's state. The values read while building the list decide which items exist, so
            // changing mode or step rebuilds the item set.
            authScreenItems(isSignUpState, errorMessageState, registrationSuccessMessageState, stepState, usernameState, codeState, codeRepeatState, countriesLoadingState, countryMenuExpandedState, selectedCountryState, countriesState, context, securityQuestionKeyState, securityQuestionMenuExpandedState, securityAnswerState, legalDocumentState, registrationLocaleIsDe, scope, accountService, sessionPrefs, onAuthenticated, loadingState)
        }
    }

    // The dialog is composed outside the Box, after it, so it appears above the whole form.
    // Dismissing it resets the kind to null, which removes it.
    legalDocument?.let { document ->
        LegalDocumentFullscreenDialog(
            kind = document,
            onDismiss = { legalDocument = null }
        )
    }
}

/**
 * Each get/set pair below only reads or writes .value of the holder passed in, with no checks.
 * Writes through them act like direct assignment and recompose any reader.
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

private fun getSelectedCountry(state: androidx.compose.runtime.MutableState<String>) = state.value

internal fun setSelectedCountry(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getCountryMenuExpanded(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setCountryMenuExpanded(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun isSecurityQuestionExpanded(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setSecurityQuestionExpanded(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getCountries(state: androidx.compose.runtime.MutableState<List<String>>) = state.value

private fun setCountries(state: androidx.compose.runtime.MutableState<List<String>>, v: List<String>) { state.value = v }

private fun getLoadingCountries(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun setLoadingCountries(state: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { state.value = v }

private fun getSecurityQuestionKey(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setSecurityQuestionKey(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getSecurityAnswer(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun setSecurityAnswer(state: androidx.compose.runtime.MutableState<String>, v: String) { state.value = v }

private fun getLegalDialog(state: androidx.compose.runtime.MutableState<LegalDocumentKind?>) = state.value

private fun setLegalDialog(state: androidx.compose.runtime.MutableState<LegalDocumentKind?>, v: LegalDocumentKind?) { state.value = v }

/**
 * Emits the form rows in a fixed order: header, mode switch, username, code, then the optional
 * step rows, the messages, submit, back and footer. Error and success messages are independent, so
 * both can show at once.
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
    selectedCountry: androidx.compose.runtime.MutableState<String>,
    countries: androidx.compose.runtime.MutableState<List<String>>,
    context: Context,
    securityQuestionKey: androidx.compose.runtime.MutableState<String>,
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
    // Header and mode switch appear in every mode and step.
    item { authHeader(isSignUp) }
            item { authModeSwitch(isSignUp, errorMessage, registrationSuccessMessage, step) }
            item { authUsernameField(username, errorMessage) }
            item { authCodeField(code, errorMessage, isSignUp) }
            // The repeat field shows only at sign-up step 1. Step 2, and any other step value,
            // shows just the username and code fields from this group.
            if (getIsSignUp(isSignUp) && getStep(step) == 1) {
                    item { authCodeRepeatField(codeRepeat, errorMessage) }
            }
            // All four step-2 rows appear together, only during sign-up step 2.
            if (getIsSignUp(isSignUp) && getStep(step) == 2) {
                    item { authCountryField(getLoadingCountries(loadingCountries), countryMenuExpanded, selectedCountry, getCountries(countries)) }
                        item {
                            authSecurityQuestionField(context, securityQuestionKey, securityQuestionExpanded)
                        }
                            item { authSecurityAnswerField(securityAnswer) }
                                item { authLegalLinks(legalDialog, registrationLocaleIsDe) }
            }
        // The value is read into a local first, so the item lambda captures a non-null String.
        val errorText = getErrorMessage(errorMessage)
        if (errorText != null) {
                    item { authErrorMessage(errorText) }
                        }
            // The success text is not cleared by submitAuthForm, only by the mode buttons, so it
            // can stay visible beside a new error.
            val successText = getRegistrationSuccessMessage(registrationSuccessMessage)
            if (successText != null) {
                    item { authSuccessMessage(successText) }
                        }

            // Receives every holder that submitAuthForm and the account calls may read or reset.
            item { authSubmitButton(
                context = context, scope = scope, accountService = accountService, sessionPrefs = sessionPrefs, onLoginSuccess = onLoginSuccess,
                errorMessage = errorMessage, username = username, code = code, isSignUp = isSignUp, step = step, codeRepeat = codeRepeat, selectedCountry = selectedCountry,
                securityAnswer = securityAnswer, loading = loading, securityQuestionKey = securityQuestionKey, registrationSuccessMessage = registrationSuccessMessage, countries = countries
            ) }
                // Back is offered only in sign-up step 2; step 1 and login have nowhere to go back
                // to.
                if (getIsSignUp(isSignUp) && getStep(step) == 2) {
                        item { authBackButton(step) }
                        }
        item { authFooter(sessionPrefs) }
}

/**
 * The title is a fixed literal; only the subtitle follows the mode.
 */
@Composable
private fun LazyItemScope.authHeader(isSignUp: androidx.compose.runtime.MutableState<Boolean>) {
    Spacer(modifier = Modifier.height(48.dp))
            Text(
                text = "LostUrbex",
                style = MaterialTheme.typography.headlineLarge
            )
            // Sign-up shows the create-account string and login shows the login string, the same
            // pair authButtonLabel uses for its step-2 and login labels.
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
    // The segmented row allows one choice, so exactly one of the two buttons in authModeOptions is
    // shown selected.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        authModeOptions(isSignUp, errorMessage, registrationSuccessMessage, step)
    }
    Spacer(modifier = Modifier.height(24.dp))
}

// Switching between sign-in and sign-up clears both messages and returns to the first step.
@Composable
private fun SingleChoiceSegmentedButtonRowScope.authModeOptions(
    isSignUp: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    registrationSuccessMessage: MutableState<String?>,
    step: MutableState<Int>
) {
    // Tapping an already selected mode still clears both messages and resets the step, so tapping
    // Sign up during step 2 returns to step 1.
    SegmentedButton(
        selected = !isSignUp.value,
        onClick = {
            isSignUp.value = false
            errorMessage.value = null
            registrationSuccessMessage.value = null
            step.value = 1
        },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        label = { Text(stringResource(R.string.login)) }
    )
    SegmentedButton(
        selected = isSignUp.value,
        onClick = {
            isSignUp.value = true
            errorMessage.value = null
            registrationSuccessMessage.value = null
            step.value = 1
        },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        label = { Text(stringResource(R.string.signup)) }
    )
}

@Composable
private fun LazyItemScope.authUsernameField(
    username: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Any edit clears the current error, so a message from the last submit disappears as soon as
    // the user corrects a field.
    OutlinedTextField(
        value = username.value,
        onValueChange = {
            username.value = it
            errorMessage.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.username)) },
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun LazyItemScope.authCodeField(
    code: MutableState<String>,
    errorMessage: MutableState<String?>,
    isSignUp: MutableState<Boolean>
) {
    // In sign-up the label shows the minimum-length hint, and submitAuthForm reuses that string as
    // its error when the trimmed code is shorter than 6.
    OutlinedTextField(
        value = code.value,
        onValueChange = {
            code.value = it
            errorMessage.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(if (isSignUp.value) R.string.code_min else R.string.password)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
}

@Composable
private fun LazyItemScope.authCodeRepeatField(
    codeRepeat: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // The spacer sits inside this item, so the gap above the repeat field exists only while the
    // field is shown.
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = codeRepeat.value,
        onValueChange = {
            codeRepeat.value = it
            errorMessage.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.password_repeat)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
}

// The security question dropdown and the security answer field, as items of the auth form.
// The state accessors used here (isSecurityQuestionExpanded, getSecurityQuestionKey, ...) are
// declared above with the rest of AuthScreen.

@OptIn(
    androidx.compose.foundation.ExperimentalFoundationApi::class,
    androidx.compose.material3.ExperimentalMaterial3Api::class
)
@Composable
private fun LazyItemScope.authSecurityQuestionField(
    context: Context,
    securityQuestionKey: MutableState<String>,
    securityQuestionExpanded: MutableState<Boolean>
) {
    // This list fixes the order of the menu entries. The stored value is always one of these keys,
    // never the displayed text.
    val securityQuestionKeys = listOf("car", "dog", "friend", "school", "game")
    val securityQuestionKeyValue = getSecurityQuestionKey(securityQuestionKey)
    // Maps the stored key to its localized question. Any key not listed falls to the game
    // question.
    val securityQuestionLabel = when (securityQuestionKeyValue) {
        "friend" -> context.getString(R.string.security_question_friend)
        "school" -> context.getString(R.string.security_question_school)
        "car" -> context.getString(R.string.security_question_car)
        "dog" -> context.getString(R.string.security_question_dog)
        else -> context.getString(R.string.security_question_game)
    }
    // Opening and closing go through the shared holder, which AuthScreen's effect also resets when
    // step 2 is left.
    ExposedDropdownMenuBox(
        expanded = isSecurityQuestionExpanded(securityQuestionExpanded),
        onExpandedChange = { setSecurityQuestionExpanded(securityQuestionExpanded, it) }
    ) {
        // Read-only, so the question can change only through a menu pick.
        OutlinedTextField(
            value = securityQuestionLabel,
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.security_question)) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = isSecurityQuestionExpanded(securityQuestionExpanded)
                )
            },
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
        )
        ExposedDropdownMenu(
            expanded = isSecurityQuestionExpanded(securityQuestionExpanded),
            onDismissRequest = { setSecurityQuestionExpanded(securityQuestionExpanded, false) },
            modifier = Modifier.heightIn(max = 280.dp)
        ) {
            // Labels are rebuilt from the same key mapping used for the field, so the field and
            // menu always show identical text for a key.
            securityQuestionKeys.forEach { key ->
                val label = when (key) {
                    "friend" -> context.getString(R.string.security_question_friend)
                    "school" -> context.getString(R.string.security_question_school)
                    "car" -> context.getString(R.string.security_question_car)
                    "dog" -> context.getString(R.string.security_question_dog)
                    else -> context.getString(R.string.security_question_game)
                }
                // A pick stores the key and closes the menu in one click.
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        setSecurityQuestionKey(securityQuestionKey, key)
                        setSecurityQuestionExpanded(securityQuestionExpanded, false)
                    }
                )
            }
        }
    }
    // Spacing before the answer field is kept inside this item.
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun LazyItemScope.authSecurityAnswerField(securityAnswer: MutableState<String>) {
    // Unlike the username and code fields, editing the answer does not clear the error message.
    // submitAuthForm rejects an answer that is blank after trimming whitespace.
    OutlinedTextField(
        value = getSecurityAnswer(securityAnswer),
        onValueChange = { setSecurityAnswer(securityAnswer, it) },
        label = { Text(stringResource(R.string.security_answer)) },
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
}

// Links to the terms and the privacy policy, titled in the registration locale.
@Composable
private fun LazyItemScope.authLegalLinks(
    legalDialog: MutableState<LegalDocumentKind?>,
    registrationLocaleIsDe: Boolean,
) {
    // Two text buttons split by a separator string. Each only sets the dialog kind, and AuthScreen
    // then shows the fullscreen dialog.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selecting AGB replaces any kind already set, so only one legal dialog is ever open.
        TextButton(
            onClick = { setLegalDialog(legalDialog, LegalDocumentKind.AGB) },
            colors = ButtonDefaults.textButtonColors(contentColor = Color.Black),
        ) {
            // The title language follows registrationLocaleIsDe, choosing between the _de and _en
            // resources rather than the app's resource locale.
            Text(
                text = stringResource(
                    if (registrationLocaleIsDe) R.string.agb_title_de else R.string.agb_title_en,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The separator uses the muted brand color, so it reads as text rather than a link.
        Text(
            text = stringResource(R.string.registration_legal_separator),
            color = BrandMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Same pattern as the AGB button, with the POLICY kind.
        TextButton(
            onClick = { setLegalDialog(legalDialog, LegalDocumentKind.POLICY) },
            colors = ButtonDefaults.textButtonColors(contentColor = Color.Black),
        ) {
            Text(
                text = stringResource(
                    if (registrationLocaleIsDe) R.string.policy_title_de else R.string.policy_title_en,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Shown only when errorMessage is non-null, in the theme's error color.
 */
@Composable
private fun LazyItemScope.authErrorMessage(msg: String) {
    Spacer(Modifier.height(12.dp))
    Text(
        text = msg,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shown only when the success message is non-null, in a fixed green color.
 */
@Composable
private fun LazyItemScope.authSuccessMessage(msg: String) {
    Spacer(Modifier.height(12.dp))
    Text(
        text = msg,
        color = Color(0xFF1B5E20),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The Button only forwards to submitAuthForm. All checks and branching happen there.
 */
@Composable
private fun LazyItemScope.authSubmitButton(
    context: Context,
    scope: CoroutineScope,
    accountService: AccountService,
    sessionPrefs: SessionPrefs,
    onLoginSuccess: () -> Unit,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    code: MutableState<String>,
    isSignUp: MutableState<Boolean>,
    step: MutableState<Int>,
    codeRepeat: MutableState<String>,
    selectedCountry: MutableState<String>,
    securityAnswer: MutableState<String>,
    loading: MutableState<Boolean>,
    securityQuestionKey: MutableState<String>,
    registrationSuccessMessage: MutableState<String?>,
    countries: MutableState<List<String>>,
) {
    // Spacer is part of the button item, so the gap moves with it.
    Spacer(Modifier.height(24.dp))
    // Disabled while loading is true, which is what stops a second submit during a pending
    // request.
    Button(
        onClick = {
            submitAuthForm(context, scope, errorMessage, username, code, isSignUp, step, codeRepeat, selectedCountry, securityAnswer, loading, accountService, securityQuestionKey, sessionPrefs, registrationSuccessMessage, countries, onLoginSuccess)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading.value,
        shape = MaterialTheme.shapes.medium,
    ) {
        // The label switches to a spinner while loading is true.
        authButtonLabel(loading, isSignUp, step)
    }
}

/**
 * A plain composable, not a LazyItemScope extension, that takes the loading flag and the list as
 * values while the menu and selection stay holders.
 */
@Composable
private fun authCountryField(
    loadingCountries: Boolean,
    countryMenuExpandedState: MutableState<Boolean>,
    selectedCountryState: MutableState<String>,
    countries: List<String>
) {
    // Delegates let the menu callbacks assign the screen's holders directly.
    var countryMenuExpanded by countryMenuExpandedState
    var selectedCountry by selectedCountryState
    Spacer(Modifier.height(20.dp))
    // While loading, a spinner replaces the whole dropdown, so no selection can be made until the
    // fetch finishes.
    if (loadingCountries) { CircularProgressIndicator() } else {
        // The expand state is the screen's shared holder, so AuthScreen's effect can close it when
        // step 2 is left.
        ExposedDropdownMenuBox(
            expanded = countryMenuExpanded,
            onExpandedChange = { countryMenuExpanded = it }
        ) {
            // Read-only with an empty default, so the placeholder shows until a country is picked.
            OutlinedTextField(
                value = selectedCountry,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                label = { Text(stringResource(R.string.country)) },
                placeholder = { Text(stringResource(R.string.please_choose)) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryMenuExpanded) },
                shape = MaterialTheme.shapes.medium
            )
            // Height is capped at 280.dp so a long country list scrolls inside the menu.
            ExposedDropdownMenu(
                expanded = countryMenuExpanded,
                onDismissRequest = { countryMenuExpanded = false },
                modifier = Modifier.heightIn(max = 280.dp)
            ) {
                // Shown when no selectable country is left. Tapping it only closes the menu and
                // keeps the current selection.
                if (countries.isEmpty()) {
                    DropdownMenuItem(text = { Text(stringResource(R.string.country_list_empty)) }, onClick = { countryMenuExpanded = false })
                } else {
                    // The selection stores the country name exactly as listed, and the menu closes
                    // after each pick.
                    countries.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(c) },
                            onClick = {
                                selectedCountry = c
                                countryMenuExpanded = false
                            }
                        )
                    }
                }
            }
        }
    }
    // Trailing spacer in the same item keeps the gap before the security question.
    Spacer(Modifier.height(12.dp))
}

/**
 * Sign-up runs in two steps (code, then country and security question); login is a single step.
 * Step 1 checks the code locally, step 2 sends the registration.
 */
private fun submitAuthForm(
    context: Context,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    code: MutableState<String>,
    isSignUp: MutableState<Boolean>,
    step: MutableState<Int>,
    codeRepeat: MutableState<String>,
    selectedCountry: MutableState<String>,
    securityAnswer: MutableState<String>,
    loading: MutableState<Boolean>,
    accountService: AccountService,
    securityQuestionKey: MutableState<String>,
    sessionPrefs: SessionPrefs,
    registrationSuccessMessage: MutableState<String?>,
    countries: MutableState<List<String>>,
    onLoginSuccess: () -> Unit,
) {
    // Clears any earlier error first, so the message shown after this call comes only from the
    // current attempt.
    setErrorMessage(errorMessage, null)
    // Both values are trimmed before any check. For example, the code " abc12 " becomes "abc12"
    // (length 5) and fails the 6-character minimum.
    val user = getUsername(username).trim()
    val pass = getCode(code).trim()
    if (getIsSignUp(isSignUp)) {
        // Step 1 sends nothing. It only checks the code and moves to step 2, where the country
        // effect starts loading.
        if (getStep(step) == 1) {
            if (pass.length < 6) {
                setErrorMessage(errorMessage, context.getString(R.string.code_min))
                return
            }
            // The repeat is trimmed too, so "secret1" and "secret1 " count as equal.
            if (pass != getCodeRepeat(codeRepeat).trim()) {
                setErrorMessage(errorMessage, context.getString(R.string.auth_passwords_no_match))
                return
            }
            setStep(step, 2)
            return
        }
        // Country must be non-empty and the answer non-blank. An answer of only spaces fails here.
        if (getSelectedCountry(selectedCountry).isEmpty() || getSecurityAnswer(securityAnswer).isBlank()) {
            setErrorMessage(errorMessage, context.getString(R.string.registration_missing_fields))
            return
        }
        // loading disables the submit button until the request ends, so a second request
        // cannot start while one is pending.
        setLoading(loading, true)
        // Runs in the screen's scope. The launched call receives the holders, so it can set the
        // messages, the step and loading itself.
        scope.launch {
            createAccountAndRegister(
                accountService, user, pass, selectedCountry, securityQuestionKey, securityAnswer, loading, sessionPrefs,
                context, registrationSuccessMessage, errorMessage, isSignUp, step, username, code, codeRepeat, countries,
            )
        }
    } else {
        // Login needs both fields non-blank after trimming. A username of only spaces fails here.
        if (user.isBlank() || pass.isBlank()) {
            setErrorMessage(errorMessage, context.getString(R.string.auth_error_username_code))
            return
        }
        // Set before launch, so the button is disabled before the coroutine starts.
        setLoading(loading, true)
        scope.launch {
            loginAndExport(accountService, user, pass, loading, sessionPrefs, onLoginSuccess, registrationSuccessMessage, context, errorMessage)
        }
    }
}

/**
 * The `when` order matters: sign-up step 2 is checked before sign-up in general. So sign-up step 2
 * reads as create account, sign-up step 1 as next, and login as login.
 */
@Composable
private fun RowScope.authButtonLabel(
    loading: MutableState<Boolean>,
    isSignUp: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    // While loading, the spinner replaces the text and uses onPrimary so it shows against the
    // button color.
    if (getLoading(loading)) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary,
        )
    } else {
        Text(
            when {
                getIsSignUp(isSignUp) && getStep(step) == 2 -> stringResource(R.string.create_account)
                getIsSignUp(isSignUp) -> stringResource(R.string.next)
                else -> stringResource(R.string.login)
            },
        )
    }
}

/**
 * Returns to step 1 without clearing the code, country or answer, so they are still filled when
 * the user comes back. The step change triggers AuthScreen's effect, which closes the menus and
 * the legal dialog.
 */
@Composable
private fun LazyItemScope.authBackButton(step: MutableState<Int>) {
    Spacer(Modifier.height(12.dp))
    TextButton(
        onClick = { setStep(step, 1) },
    ) { Text(stringResource(R.string.back)) }
}

/**
 * The remembered copy reads sessionPrefs.autoLogin only on first composition.
 */
@Composable
private fun LazyItemScope.authFooter(sessionPrefs: SessionPrefs) {
    // Mirrors the stored flag, so the checkbox redraws when it is toggled.
    var autoLogin by remember { mutableStateOf(sessionPrefs.autoLogin) }
    Spacer(Modifier.height(24.dp))
    // Checkbox and label form one left-aligned row at the end of the list.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Updates the local copy for redraw and writes the same value to sessionPrefs in one
        // callback, so the two stay equal.
        Checkbox(
            checked = autoLogin,
            onCheckedChange = {
                autoLogin = it
                sessionPrefs.autoLogin = it
            },
        )
        Text(
            stringResource(R.string.stay_logged_in),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
