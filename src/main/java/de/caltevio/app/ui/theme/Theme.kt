/*
 * Defines the app's light Material 3 color scheme and a composable that applies it to its content.
 */
package de.caltevio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Gedämpfte Markenfarbe für Nebentexte (Trenner, Hinweise)
val BrandMuted = Color(0xFF6E6A64)

/**
 * Only primary, secondary and their on-colors are set; every other role keeps the lightColorScheme
 * defaults.
 */
private val LostUrbexColors = lightColorScheme(
    primary = Color(0xFF8C4A1E),
    onPrimary = Color.White,
    secondary = Color(0xFF4E5B4A),
    onSecondary = Color.White,
)

@Composable
fun LostUrbexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LostUrbexColors, content = content)
}
