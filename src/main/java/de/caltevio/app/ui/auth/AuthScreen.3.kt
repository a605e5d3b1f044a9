package de.caltevio.app.ui.auth

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.caltevio.app.R

// The security question dropdown and the security answer field, as items of the auth form.
// The state accessors used here are declared with the rest of AuthScreen:
//   private fun isSecurityQuestionExpanded(securityQuestionExpanded: MutableState<Boolean>): Boolean
//   private fun setSecurityQuestionExpanded(securityQuestionExpanded: MutableState<Boolean>, value: Boolean)
//   fun getSecurityQuestionKey(securityQuestionKey: MutableState<String>): String
//   private fun setSecurityQuestionKey(securityQuestionKey: MutableState<String>, key: String)
//   fun getSecurityAnswer(securityAnswer: MutableState<String>): String
//   fun setSecurityAnswer(securityAnswer: MutableState<String>, answer: String)

@OptIn(
    androidx.compose.foundation.ExperimentalFoundationApi::class,
    androidx.compose.material3.ExperimentalMaterial3Api::class
)
@Composable
private fun LazyItemScope.securityQuestionItem(
    context: Context,
    securityQuestionKey: MutableState<String>,
    securityQuestionExpanded: MutableState<Boolean>
) {
    // This order is the order of entries in the menu.
    val securityQuestionKeys = listOf("car", "dog", "friend", "school", "game")
    val securityQuestionKeyValue = getSecurityQuestionKey(securityQuestionKey)
    // Any key outside the five known ones, an empty key included, shows the game question label,
    // so an unset or unknown key still renders a question rather than a blank field.
    val securityQuestionLabel = when (securityQuestionKeyValue) {
        "friend" -> context.getString(R.string.security_question_friend)
        "school" -> context.getString(R.string.security_question_school)
        "car" -> context.getString(R.string.security_question_car)
        "dog" -> context.getString(R.string.security_question_dog)
        else -> context.getString(R.string.security_question_game)
    }
    ExposedDropdownMenuBox(
        expanded = isSecurityQuestionExpanded(securityQuestionExpanded),
        onExpandedChange = { setSecurityQuestionExpanded(securityQuestionExpanded, it) }
    ) {
        // The field is read-only with a no-op change handler; the PrimaryNotEditable anchor makes
        // a tap open the menu instead of the keyboard, and anchors the menu's position.
        OutlinedTextField(
            value = securityQuestionLabel,
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.hint_security_question)) },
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
            securityQuestionKeys.forEach { key ->
                val label = when (key) {
                    "friend" -> context.getString(R.string.security_question_friend)
                    "school" -> context.getString(R.string.security_question_school)
                    "car" -> context.getString(R.string.security_question_car)
                    "dog" -> context.getString(R.string.security_question_dog)
                    else -> context.getString(R.string.security_question_game)
                }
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
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun LazyItemScope.securityAnswerItem(securityAnswer: MutableState<String>) {
    OutlinedTextField(
        value = getSecurityAnswer(securityAnswer),
        onValueChange = { setSecurityAnswer(securityAnswer, it) },
        label = { Text(stringResource(R.string.hint_security_answer)) },
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
}
