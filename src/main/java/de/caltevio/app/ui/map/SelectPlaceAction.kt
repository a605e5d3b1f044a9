/*
 * Callback that selects its place at once, without the list hiding and delays of
 * LaunchSelectAction.
 */
package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import de.caltevio.app.data.MapPlace

internal class SelectPlaceAction(
    private val place: MapPlace,
    private val selectedPlace: MutableState<MapPlace?>
) : () -> Unit {
    override fun invoke() {
        selectedPlace.value = place
    }
}
