package de.caltevio.app.ui.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.caltevio.app.R

// Switching between sign-in and sign-up clears both messages and returns to the first step.
@Composable
private fun SingleChoiceSegmentedButtonRowScope.SegmentedButtonRowContent(
    isSignUp: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    registrationSuccessMessage: MutableState<String?>,
    step: MutableState<Int>
) {
    // Each button sets the mode outright rather than toggling it. Tapping the already selected
    // button still clears both messages and resets step to 1.
    SegmentedButton(
        selected = !isSignUp.value,
        onClick = {
            isSignUp.value = false
            errorMessage.value = null
            registrationSuccessMessage.value = null
            step.value = 1
        },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        label = { Text(stringResource(R.string.sign_in)) }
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
        label = { Text(stringResource(R.string.sign_up)) }
    )
}

@Composable
private fun LazyItemScope.AuthFormUsernameItem(
    username: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Any edit clears errorMessage, so a stale error disappears as soon as the user types.
    OutlinedTextField(
        value = username.value,
        onValueChange = {
            username.value = it
            errorMessage.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.username_min)) },
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
    // The trailing spacer separates this field from whatever item follows.
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun LazyItemScope.AuthFormCodeItem(
    code: MutableState<String>,
    errorMessage: MutableState<String?>,
    isSignUp: MutableState<Boolean>
) {
    // The same field holds the sign-up code and the sign-in password; only the label follows
    // isSignUp. Input stays masked and uses the password keyboard in both modes.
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
private fun LazyItemScope.AuthFormCodeRepeatItem(
    codeRepeat: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // This spacer comes before the field because the code item has no trailing spacer. It supplies
    // the gap between the two fields, so nothing follows the code field when this item is left
    // out.
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = codeRepeat.value,
        onValueChange = {
            codeRepeat.value = it
            errorMessage.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.code_repeat)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
}
