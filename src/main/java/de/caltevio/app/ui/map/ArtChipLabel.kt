package de.caltevio.app.ui.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.caltevio.app.data.LostUrbexArt

/** Beschriftung eines Kategorie-Chips in der App-Sprache. */
class ArtChipLabel(
    private val value: String,
    private val appLanguageTag: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(LostUrbexArt.displayName(value, appLanguageTag))
    }
}
