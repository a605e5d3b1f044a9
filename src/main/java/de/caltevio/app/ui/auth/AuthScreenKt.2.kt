package de.caltevio.app.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.caltevio.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AuthScreen(
    modifier: Modifier = Modifier,
    vm: AuthViewModel = viewModel(),
    dashboardVm: DashboardViewModel = viewModel()
) {
    var isLogin by remember { mutableStateOf(true) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var clipModeration by remember { mutableStateOf(false) }
    var privacyAccepted by remember { mutableStateOf(false) }
    // ISO-2 für Profil (optional)
    val selectedCountryState = remember { mutableStateOf("") }
    // The state object is kept so countryItemContent can write the selection. This delegate only
    // reads it for submit.
    var selectedCountry by selectedCountryState
    val countryMenuExpandedState = remember { mutableStateOf(false) }
    var countries by remember { mutableStateOf<List<String>>(emptyList()) }
    var loadingCountries by remember { mutableStateOf(true) }
    val locationPermissionState = rememberLocationPermissionState()
    val ctx = LocalContext.current
    val authContext = LocalAuthContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val errorText = authScreenLambda3(
        vm = vm,
        isLogin = isLogin,
        clipModeration = clipModeration,
        privacyAccepted = privacyAccepted
    )

    // Runs once when the screen enters composition. The resume flag is consumed before the country
    // request, so the slow network call does not delay it.
    LaunchedEffect(Unit) {
        vm.consumeAutoEntryClipViewForResume()
        // Any failure is caught, so a network error cannot crash the screen. It only leaves the
        // result empty.
        val nodeResult = withContext(Dispatchers.IO) { runCatching { CaltevioNodeApi.getCountries(ctx) } }
        // Entries without an ISO-2 code are dropped and the rest are sorted alphabetically. A
        // failed request gives an empty list, never null.
        countries = nodeResult.getOrNull()?.countries?.mapNotNull { it.iso2 }?.sorted().orEmpty()
        // Cleared on success and on failure, so the spinner always ends. An empty list then shows
        // the "Kein Land" item.
        loadingCountries = false
    }

    authScreenScaffold(
        authContext = authContext,
        modifier = modifier,
        content = {
            groupContent(
                vm = vm,
                authContext = authContext,
                pd = it,
                errorText = errorText,
                isLogin = isLogin,
                onIsLoginChange = { value -> authScreenLambda20(isLogin) { next -> isLogin = next }.invoke(value) },
                username = username,
                onUsernameChange = { value -> authScreenLambda19(username) { next -> username = next }.invoke(value) },
                email = email,
                onEmailChange = { value -> authScreenLambda21(email) { next -> email = next }.invoke(value) },
                password = password,
                onPasswordChange = { value -> authScreenLambda22(password) { next -> password = next }.invoke(value) },
                countryContent = { countryItemContent(loadingCountries, countryMenuExpandedState, selectedCountryState, countries) },
                clipModeration = clipModeration,
                onClipModerationChange = { value -> authScreenLambda23(clipModeration) { next -> clipModeration = next }.invoke(value) },
                privacyAccepted = privacyAccepted,
                onPrivacyAcceptedChange = { value -> authScreenLambda24(privacyAccepted) { next -> privacyAccepted = next }.invoke(value) },
                locationPermissionState = locationPermissionState,
                onOpenPrivacy = { uriHandler.openUri(BuildConfig.CALTEVIO_WEB_BASE_URL.trimEnd('/') + "/datenschutz") },
                onSubmitClick = {
                    if (authScreenLambda9(vm, scope, isLogin, email, privacyAccepted).isAnonymousAccount) {
                        // Verknüpft das anonyme Konto mit E-Mail + Passwort.
                        vm.upgradeAnonymousToEmail(
                            username.trim(),
                            email.trim(),
                            password,
                            selectedCountry.trim().ifEmpty { null }
                        )
                    } else {
                        // An empty or whitespace-only selection is sent as null, never as an empty
                        // string.
                        val country = selectedCountry.trim().ifEmpty { null }
                        // The first call passes no auto-entry values. The trailing lambda repeats
                        // the call with identical arguments plus the two auto-entry values from
                        // the request it receives.
                        authScreenLambda8(
                            vm = vm,
                            isLogin = isLogin,
                            username = username,
                            password = password,
                            email = email,
                            country = country,
                            autoEntryHomeCountryIso2 = null,
                            autoEntryExternal = null
                        ) { autoEntryRequest ->
                            authScreenLambda8(
                                vm = vm,
                                isLogin = isLogin,
                                username = username,
                                password = password,
                                email = email,
                                country = country,
                                autoEntryHomeCountryIso2 = autoEntryRequest.autoEntryHomeCountryIso2,
                                autoEntryExternal = autoEntryRequest.autoEntryExternal
                            )
                        }
                    }
                },
                onGoogleClick = {
                    if (privacyAccepted) {
                        // privacyAccepted is always true on this path because of the check above.
                        authScreenLambda17(authContext, vm, scope, privacyAccepted)
                    } else {
                        // Google sign-in is refused until the checkbox is ticked, and it starts
                        // unticked.
                        vm.setError("Bitte Datenschutz und Community-Regeln akzeptieren.")
                    }
                },
                onPasskeyClick = { authScreenLambda18(authContext, vm) },
                onProfileClick = { authScreenLambda16(vm) },
                onAdminClick = { authScreenLambda5(vm, isLogin, privacyAccepted) },
                onLogoutClick = { authScreenLambda4(vm, scope, isLogin, dashboardVm) }
            )
        }
    )
}

@Composable
fun countryItemContent(
    loadingCountries: Boolean,
    countryMenuExpandedState: MutableState<Boolean>,
    selectedCountryState: MutableState<String>,
    countries: List<String>
) {
    var countryMenuExpanded by countryMenuExpandedState
    var selectedCountry by selectedCountryState
    Spacer(Modifier.height(20.dp))
    // The spinner replaces the dropdown while loading, so no country can be picked before the list
    // arrives.
    if (loadingCountries) { CircularProgressIndicator() } else {
        ExposedDropdownMenuBox(
            expanded = countryMenuExpanded,
            onExpandedChange = { countryMenuExpanded = it }
        ) {
            // The field is read-only and ignores typed input. The value can only change through a
            // menu item.
            OutlinedTextField(
                value = selectedCountry,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                label = { Text("Land (optional)") },
                placeholder = { Text("z. B. DE, AT, CH …") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryMenuExpanded) },
                shape = MaterialTheme.shapes.medium
            )
            // Capped at 280dp so a long country list stays inside the screen.
            ExposedDropdownMenu(
                expanded = countryMenuExpanded,
                onDismissRequest = { countryMenuExpanded = false },
                modifier = Modifier.heightIn(max = 280.dp)
            ) {
                // Shown when loading failed or no country had an ISO-2 code. Tapping it only
                // closes the menu and keeps the current selection.
                if (countries.isEmpty()) {
                    DropdownMenuItem(text = { Text("Kein Land") }, onClick = { countryMenuExpanded = false })
                } else {
                    // The selection stores the ISO-2 code exactly as listed, and the menu closes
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
    Spacer(Modifier.height(12.dp))
}
