package de.caltevio.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.LoginRequest
import de.caltevio.app.api.RegisterRequest
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Login and sign-up share one screen. Sign-up needs two submits: step 1 checks the code locally,
 * and step 2 sends the registration. step, username, code, codeRepeat and the sign-up choices are
 * rememberSaveable, while isSignUp, the messages and the loading flags use plain remember.
 */
@Composable
fun AuthScreen(
    onLoginSuccess: () -> Unit,
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
) {
    val context = LocalContext.current
    // The AssetManager is remembered so it serves as a stable key for the legalMarkdown cache
    // below.
    val assets = remember { context.assets }
    val scope = rememberCoroutineScope()
    val codeFocusRequester = remember { FocusRequester() }
    val codeRepeatFocusRequester = remember { FocusRequester() }

    var isSignUp by remember { mutableStateOf(false) }
    var step by rememberSaveable { mutableStateOf(1) }
    var username by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeRepeat by rememberSaveable { mutableStateOf("") }
    var selectedCountry by rememberSaveable { mutableStateOf("") }
    var securityQuestionKey by rememberSaveable { mutableStateOf("") }
    var securityAnswer by rememberSaveable { mutableStateOf("") }
    var registrationSuccessMessage by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var countries by remember { mutableStateOf<List<de.caltevio.app.api.CountryDto>>(emptyList()) }
    var countriesLoading by remember { mutableStateOf(true) }
    var securityQuestions by remember { mutableStateOf<List<de.caltevio.app.api.SecurityQuestionDto>>(emptyList()) }
    var questionsLoading by remember { mutableStateOf(true) }
    var legalDialog by remember { mutableStateOf<LegalDocumentKind?>(null) }
    // Keyed on legalDialog, so the markdown is loaded only when a different document is opened. It
    // is an empty string while no dialog is shown.
    val legalMarkdown = remember(assets, legalDialog) {
        legalDialog?.let { loadLegalMarkdown(assets, it) }.orEmpty()
    }

    // Sign-up runs in two steps (code, then country and security question); login is a single step.
    fun submit() {
        // Each submit starts by clearing the previous error, so a stale message never stays next
        // to a new attempt.
        errorMessage = null
        // The username is trimmed for both login and registration. The value sent never carries
        // surrounding spaces.
        val user = username.trim()
        val pass = code.trim()
        if (isSignUp) {
            if (step == 1) {
                // The length check uses the trimmed code, so "  abc12  " counts as 5 characters
                // and is rejected.
                if (pass.length < 6) {
                    errorMessage = context.getString(R.string.code_min)
                    return
                }
                // Both codes are trimmed before comparing, so trailing spaces in only one field
                // still count as a match.
                if (pass != codeRepeat.trim()) {
                    errorMessage = context.getString(R.string.auth_passwords_no_match)
                    return
                }
                // Step 1 makes no request. It only advances after both local checks pass, and the
                // return stops the registration branch below from running on the same submit.
                step = 2
                return
            }
            // securityQuestionKey is not checked here. Both ids are parsed with toInt inside the
            // try, so a parse failure ends in the catch like a failed request.
            if (selectedCountry.isEmpty() || securityAnswer.isBlank()) {
                errorMessage = context.getString(R.string.registration_missing_fields)
                return
            }
            // loading disables the submit button until the finally block runs, so a second request
            // cannot start while one is pending.
            loading = true
            scope.launch {
                try {
                    accountService.register(
                        RegisterRequest(
                            name = user,
                            password = pass,
                            role = de.caltevio.app.api.Role.USER,
                            country = selectedCountry.toInt(),
                            security_question_id = securityQuestionKey.toInt(),
                            security_question_answer = securityAnswer.trim(),
                        ),
                    )
                    // On success the screen switches back to login with both code fields cleared.
                    // The username is kept, so the new account can log in straight away. This
                    // message only renders while !isSignUp.
                    registrationSuccessMessage = context.getString(R.string.registration_successful)
                    isSignUp = false
                    step = 1
                    code = ""
                    codeRepeat = ""
                } catch (e: Exception) {
                    // A German fallback is used when the exception carries no message.
                    errorMessage = e.message ?: "Fehler"
                } finally {
                    loading = false
                }
            }
        } else {
            // Login only requires both fields to be non-blank. The 6-character minimum applies to
            // sign-up only.
            if (user.isBlank() || pass.isBlank()) {
                errorMessage = context.getString(R.string.auth_error_username_code)
                return
            }
            loading = true
            scope.launch {
                try {
                    val resp = accountService.login(LoginRequest(name = user, password = pass))
                    handleAuthResponse(resp, sessionPrefs, onLoginSuccess)
                    registrationSuccessMessage = ""
                } catch (e: Exception) {
                    // A failed login with no exception message falls back to the same text used
                    // for empty fields.
                    errorMessage = e.message ?: context.getString(R.string.auth_error_username_code)
                } finally {
                    loading = false
                }
            }
        }
    }

    // imePadding shrinks the list by the keyboard height, so the fields and submit button can
    // still scroll into view while typing.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
            item {
                Image(
                    painter = painterResource(R.drawable.app_icon),
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier
                        .height(120.dp)
                        .width(120.dp),
                )
            }
            item {
                Spacer(Modifier.height(32.dp))
            }
            item {
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
            }
            item {
                Spacer(Modifier.height(8.dp))
            }
            item {
                Text(
                    text = if (isSignUp) stringResource(R.string.auth_subtitle_register) else stringResource(R.string.auth_subtitle_login),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            item {
                Spacer(Modifier.height(24.dp))
            }
            item {
                // The registration notice is shown only in login mode. It is cleared whenever the
                // mode is toggled.
                registrationSuccessMessage?.let { msg ->
                    if (!isSignUp) {
                        Text(
                            text = msg,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Start,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
            item {
                AuthUsernameOrCode(
                    label = stringResource(R.string.username),
                    value = username,
                    onValueChange = { username = it },
                    modifier = Modifier.testTag("auth_username") then
                            if (!isSignUp && step == 2) Modifier.focusRequester(codeFocusRequester) else Modifier,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        codeFocusRequester.requestFocus()
                    }),
                )
            }
            if (isSignUp) {
                when (step) {
                    1 -> {
                        item {
                            Spacer(Modifier.height(16.dp))
                        }
                        item {
                            OutlinedTextField(
                                value = code,
                                onValueChange = { code = it },
                                label = { Text(stringResource(R.string.code)) },
                                visualTransformation = PasswordVisualTransformation(),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(codeFocusRequester),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = {
                                    scope.launch {
                                        delay(100)
                                        codeRepeatFocusRequester.requestFocus()
                                    }
                                }),
                            )
                        }
                        item {
                            Spacer(Modifier.height(12.dp))
                        }
                        item {
                            OutlinedTextField(
                                value = codeRepeat,
                                onValueChange = { codeRepeat = it },
                                label = { Text(stringResource(R.string.code_repeat)) },
                                visualTransformation = PasswordVisualTransformation(),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(codeRepeatFocusRequester),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { submit() }),
                            )
                        }
                    }
                    2 -> {
                        item {
                            Spacer(Modifier.height(8.dp))
                        }
                        item {
                            // Options are pairs of the id as a string and the display text.
                            // selectedCountry stores that id string, which is later turned back
                            // into an Int for the request.
                            AuthDropdown(
                                label = stringResource(R.string.country),
                                options = countries.map { it.id.toString() to it.country },
                                selectedId = selectedCountry,
                                onSelect = { selectedCountry = it },
                                enabled = !countriesLoading,
                            )
                        }
                        item {
                            Spacer(Modifier.height(12.dp))
                        }
                        item {
                            // Like the country list, this stores the question id as a string.
                            // submit() parses it with toInt.
                            AuthDropdown(
                                label = stringResource(R.string.security_question),
                                options = securityQuestions.map { it.id.toString() to it.question },
                                selectedId = securityQuestionKey,
                                onSelect = { securityQuestionKey = it },
                                enabled = !questionsLoading,
                            )
                        }
                        item {
                            Spacer(Modifier.height(12.dp))
                        }
                        item {
                            OutlinedTextField(
                                value = securityAnswer,
                                onValueChange = { securityAnswer = it },
                                label = { Text(stringResource(R.string.security_answer)) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            } else {
                item {
                    Spacer(Modifier.height(16.dp))
                }
                item {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text(stringResource(R.string.code)) },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("auth_code")
                            .focusRequester(codeFocusRequester),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                    )
                }
            }
            // The terms row appears only during sign-up, in both steps.
            if (isSignUp) {
                item {
                    TermsAcceptanceRow(
                        onOpenLegal = { kind -> legalDialog = kind },
                    )
                }
            }
            item {
                errorMessage?.let { msg ->
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                    )
                }
            }
            item {
                Spacer(Modifier.height(24.dp))
            }
            item {
                Button(
                    onClick = ::submit,
                    enabled = !loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("auth_submit"),
                ) {
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        // The label follows the flow: "create account" on the final sign-up step,
                        // "next" on sign-up step 1, and "login" otherwise.
                        Text(
                            when {
                                isSignUp && step == 2 -> stringResource(R.string.create_account)
                                isSignUp -> stringResource(R.string.next)
                                else -> stringResource(R.string.login)
                            },
                        )
                    }
                }
            }
            // Going back to step 1 keeps everything already entered, because none of the fields
            // are cleared.
            if (isSignUp && step == 2) {
                item {
                    Spacer(Modifier.height(12.dp))
                    TextButton(
                        onClick = { step = 1 },
                    ) { Text(stringResource(R.string.back_to_registration_start)) }
                }
            }
            item {
                Spacer(Modifier.height(16.dp))
            }
            // Toggling the mode clears both messages. Leaving sign-up also resets step to 1, so a
            // later sign-up starts at the code step. The typed code is not cleared and carries
            // over between modes.
            item {
                TextButton(
                    onClick = {
                        isSignUp = !isSignUp
                        registrationSuccessMessage = null
                        errorMessage = null
                        if (!isSignUp) step = 1
                    },
                ) {
                    Text(
                        text = if (isSignUp) stringResource(R.string.already_account) else stringResource(R.string.create_account),
                    )
                }
            }
            if (!isSignUp) {
                item {
                    Spacer(Modifier.height(24.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox is written straight to sessionPrefs when toggled, not when
                        // login succeeds.
                        Checkbox(
                            checked = sessionPrefs.autoLogin,
                            onCheckedChange = { sessionPrefs.autoLogin = it },
                        )
                        Text(
                            stringResource(R.string.stay_logged_in),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

    // legalDialog is a delegated property, so it is not smart-cast to non-null here. The else
    // branch keeps this when exhaustive by covering null.
    if (legalDialog != null) {
        val dialogTitle = when (legalDialog) {
            LegalDocumentKind.TERMS -> stringResource(R.string.auth_terms_link)
            LegalDocumentKind.PRIVACY -> stringResource(R.string.auth_privacy_link)
            else -> ""
        }
        AlertDialog(
            onDismissRequest = { legalDialog = null },
            title = { Text(dialogTitle) },
            text = {
                BasicMarkdown(
                    markdown = legalMarkdown,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp),
                )
            },
            confirmButton = {
                TextButton(onClick = { legalDialog = null }) {
                    Text(stringResource(R.string.auth_legal_close))
                }
            },
        )
    }
}
