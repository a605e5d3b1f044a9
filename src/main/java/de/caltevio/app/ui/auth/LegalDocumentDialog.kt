/*
 * Shows one legal text, the AGB or POLICY document, fullscreen in German or English. The language
 * starts from the device locale and can be switched in a dropdown. Each switch picks a matching
 * title string and raw resource and rereads the text. The body is read as UTF-8 into one string
 * and shown as a single scrolling item. The close button and any dismiss request both call
 * onDismiss, and the caller decides whether the dialog stays.
 */
package de.caltevio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.caltevio.app.R
import java.util.Locale
import kotlin.text.Charsets

@Composable
fun LegalDocumentFullscreenDialog(
    kind: LegalDocumentKind,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Starts as "de" only when the default locale's language is German; any other locale falls
    // back to "en", so a French device opens in English. The remember has no keys, so the user's
    // choice survives recompositions but is lost once the dialog leaves composition.
    var lang by remember {
        mutableStateOf(
            if (Locale.getDefault().language.equals("de", ignoreCase = true)) "de" else "en",
        )
    }
    var langMenuExpanded by remember { mutableStateOf(false) }
    // titleRes and rawRes are derived on every recomposition from kind and lang. Both when
    // expressions cover the two kinds exhaustively, so a new kind needs a branch in each.
    val titleRes = when (kind) {
        LegalDocumentKind.AGB -> if (lang == "de") R.string.agb_title_de else R.string.agb_title_en
        LegalDocumentKind.POLICY -> if (lang == "de") R.string.policy_title_de else R.string.policy_title_en
    }
    val rawRes = when (kind) {
        LegalDocumentKind.AGB ->
            if (lang == "de") R.raw.legal_agb_de else R.raw.legal_agb_en
        LegalDocumentKind.POLICY ->
            if (lang == "de") R.raw.legal_policy_de else R.raw.legal_policy_en
    }
    // Keyed on kind and lang, so the raw file is read once per combination rather than on every
    // recomposition. rawRes is not a key but depends only on those two. The read runs
    // synchronously during composition, and use closes the stream even if reading throws.
    val bodyText = remember(kind, lang) {
        context.resources.openRawResource(rawRes).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFFF5F5F5),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                CenterAlignedTopAppBar(
                    title = { Text(stringResource(titleRes)) },
                    actions = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    },
                )
                // onExpandedChange toggles the menu when the anchored field is tapped, and the
                // menu's own dismiss request closes it again.
                ExposedDropdownMenuBox(
                    expanded = langMenuExpanded,
                    onExpandedChange = { langMenuExpanded = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    val langLabel =
                        if (lang == "de") stringResource(R.string.language_option_de)
                        else stringResource(R.string.language_option_en)
                    // The field only displays the current choice: it is read-only, onValueChange
                    // ignores input, and PrimaryNotEditable makes it act purely as the menu
                    // anchor.
                    OutlinedTextField(
                        value = langLabel,
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable),
                        readOnly = true,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = langMenuExpanded)
                        },
                        singleLine = true,
                    )
                    ExposedDropdownMenu(
                        expanded = langMenuExpanded,
                        onDismissRequest = { langMenuExpanded = false },
                    ) {
                        // Setting lang recomposes the dialog with the other title and invalidates
                        // the remembered body text. The menu is closed in the same click.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.language_option_de)) },
                            onClick = {
                                lang = "de"
                                langMenuExpanded = false
                            },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.language_option_en)) },
                            onClick = {
                                lang = "en"
                                langMenuExpanded = false
                            },
                        )
                    }
                }
                HorizontalDivider()
                // weight(1f) gives the list the height left below the top bar and dropdown, so
                // only the text scrolls. The whole body sits in one item and is laid out as a
                // single Text.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                ) {
                    item {
                        Text(
                            text = bodyText,
                            color = Color.Black,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
