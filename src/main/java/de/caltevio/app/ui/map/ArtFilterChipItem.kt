/*
 * Draws one full-width filter chip per lazy-list index, marked selected when that item's string is
 * in the selected set; a click passes the string to onToggle.
 */
package de.caltevio.app.ui.map

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class ArtFilterChipItem(
    private val items: List<Any?>,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
    private val appLanguageTag: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item must be a String; any other value, null included, makes this cast throw.
        val value = items[index] as String
        val isSelected = value in selected
        FilterChip(
            modifier = Modifier.fillMaxWidth(),
            selected = isSelected,
            onClick = remember(onToggle, value) { ToggleArtChip(onToggle, value) },
            label = { ArtChipLabel(value, appLanguageTag)() },
        )
    }
}
