package de.caltevio.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import java.util.Locale

@Composable
fun AuthScreen(
    onLoginSuccess: () -> Unit,
    sessionPrefs: SessionPrefs,
    accountService: AccountService = AccountService()
) {
    // The state holders are kept so the list content can read and update them.
    val isSignUpState = remember { mutableStateOf(false) }
    var isSignUp by isSignUpState
    // Prefills the username saved in the session, or leaves it empty when none is stored.
    val usernameState = remember { mutableStateOf(sessionPrefs.username ?: "") }
    val codeState = remember { mutableStateOf("") }
    val codeRepeatState = remember { mutableStateOf("") }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val registrationSuccessMessageState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val stepState = remember { mutableStateOf(1) }
    var step by stepState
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
    val securityQuestionKeyState = remember { mutableStateOf("game") }
    val securityAnswerState = remember { mutableStateOf("") }
    val legalDocumentState = remember { mutableStateOf<LegalDocumentKind?>(null) }
    var legalDocument by legalDocumentState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Uses the first configured locale, falling back to the JVM default when the configuration
    // lists none.
    val locale = LocalConfiguration.current.locales.let { location ->
        if (!location.isEmpty) location.get(0) else Locale.getDefault()
    }
    // Only the language is compared, so any German regional variant such as de-AT also counts as
    // German.
    val registrationLocaleIsDe = locale.language.equals("de", ignoreCase = true)

    LaunchedEffect(isSignUp, step) {
        // Runs only on step 2 of sign-up while no countries are held, so the list is fetched once
        // per screen. If nothing survives the filter, it stays empty and the fetch repeats on the
        // next entry to step 2.
        if (isSignUp && step == 2 && countries.isEmpty()) {
            countriesLoading = true
            val fetched = accountService.fetchCountries()
            // Aggregate regions are not selectable as a country.
            countries = fetched.filter { it.lowercase() != "weltweit" && it.lowercase() != "europa" && it.lowercase() != "vip" }
            // A single remaining country is preselected, but never over a choice the user already
            // made.
            if (countries.size == 1 && selectedCountry.isEmpty()) {
                selectedCountry = countries[0]
            }
            countriesLoading = false
        }
    }

    LaunchedEffect(step, isSignUp) {
        // Leaving step 2 or sign-up closes both menus and the legal dialog, so none of them is
        // still open when step 2 is shown again.
        if (!isSignUp || step != 2) {
            countryMenuExpanded = false
            securityQuestionMenuExpanded = false
            legalDocument = null
        }
    }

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
            // Lays a light tint at 72% opacity over the background image, so about 28% of the
            // image shows through.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFFF9F9F9).copy(alpha = 0.72f)
            ) { }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            contentPadding = PaddingValues(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            authScreenContent(this, isSignUpState, errorMessageState, registrationSuccessMessageState, stepState, usernameState, codeState, codeRepeatState, countriesLoadingState, countryMenuExpandedState, selectedCountryState, countriesState, context, securityQuestionKeyState, securityQuestionMenuExpandedState, securityAnswerState, legalDocumentState, registrationLocaleIsDe, scope, accountService, sessionPrefs, onLoginSuccess, loadingState)
        }
    }

    // The dialog shows whenever a document kind is set; dismissing it clears that kind.
    legalDocument?.let { document ->
        LegalDocumentFullscreenDialog(
            kind = document,
            onDismiss = { legalDocument = null }
        )
    }
}
