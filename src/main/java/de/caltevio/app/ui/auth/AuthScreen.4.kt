package de.caltevio.app.ui.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.theme.BrandMuted
import kotlinx.coroutines.CoroutineScope

// Links to the terms and the privacy policy, titled in the registration locale.
@Composable
private fun LazyItemScope.RegistrationLegalItem(
    legalDialog: MutableState<LegalDocumentKind>,
    registrationLocaleIsDe: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Titles follow registrationLocaleIsDe rather than the device locale, so both links always
        // show in the same language.
        TextButton(
            onClick = { setLegalDialog(legalDialog, LegalDocumentKind.AGB) },
            colors = ButtonDefaults.textButtonColors(contentColor = Color.Black),
        ) {
            Text(
                text = stringResource(
                    if (registrationLocaleIsDe) R.string.agb_title_de else R.string.agb_title_en,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            text = stringResource(R.string.registration_legal_separator),
            color = BrandMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Sets the dialog kind only; showing the dialog depends on whoever reads legalDialog.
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

@Composable
private fun LazyItemScope.ErrorMessageItem(msg: String) {
    // Keeps the message 12dp below the item above it.
    Spacer(Modifier.height(12.dp))
    Text(
        text = msg,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun LazyItemScope.SuccessMessageItem(msg: String) {
    Spacer(Modifier.height(12.dp))
    // Material3's colour scheme has no success role, so a fixed dark green is used here.
    Text(
        text = msg,
        color = Color(0xFF1B5E20),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The states are passed as objects rather than values, so the click handler works with what they
 * hold at tap time, not at composition.
 */
@Composable
private fun LazyItemScope.AuthFormItem(
    context: Context,
    scope: CoroutineScope,
    accountService: AccountService,
    sessionPrefs: SessionPrefs,
    onLoginSuccess: () -> Unit,
    errorMessage: MutableState<String?>,
    username: MutableState<String>,
    code: MutableState<String>,
    isSignUp: MutableState<Boolean>,
    step: MutableState<AuthStep>,
    codeRepeat: MutableState<Int>,
    selectedCountry: MutableState<Country?>,
    securityAnswer: MutableState<String>,
    loading: MutableState<Boolean>,
    securityQuestionKey: MutableState<String?>,
    registrationSuccessMessage: MutableState<String?>,
    countries: MutableState<List<Country>>,
) {
    Spacer(Modifier.height(24.dp))
    // Disabled while loading, so a second tap cannot start another submit before the running one
    // sets loading back to false.
    Button(
        onClick = {
            submitAuthForm(context, scope, errorMessage, username, code, isSignUp, step, codeRepeat, selectedCountry, securityAnswer, loading, accountService, securityQuestionKey, sessionPrefs, registrationSuccessMessage, countries, onLoginSuccess)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading.value,
        shape = MaterialTheme.shapes.medium,
    ) {
        // The label depends on loading, sign-up mode and the current step, so it changes as the
        // flow moves on.
        authButtonLabel(loading, isSignUp, step)
    }
}
