package de.caltevio.app.ui.map

/** Klick auf einen Kategorie-Chip: schaltet [value] im Filter um. */
class ToggleArtChip(
    private val onToggle: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onToggle(value)
    }
}
