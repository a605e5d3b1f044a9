/*
 * Click handler that centers the map on a place, then selects it. In one launched coroutine it
 * clears the search text, waits 50 ms, sets the centering target and bumps the trigger counter,
 * then waits 450 ms before setting the selected place.
 */
package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import de.caltevio.app.data.MapPlace
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CenterOnPlaceClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val place: MapPlace,
    private val searchQuery: MutableState<String>,
    private val centerOnPlaceTarget: MutableState<MapPlace?>,
    private val centerOnPlaceTrigger: MutableState<Int>,
    private val selectedPlace: MutableState<MapPlace?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            searchQuery.value = ""
            delay(50)
            centerOnPlaceTarget.value = place
            // Incrementing ensures the trigger value changes even when the same place is targeted
            // twice in a row, for example 3 becomes 4.
            centerOnPlaceTrigger.value = centerOnPlaceTrigger.value + 1
            delay(450)
            selectedPlace.value = place
        }
    }
}
