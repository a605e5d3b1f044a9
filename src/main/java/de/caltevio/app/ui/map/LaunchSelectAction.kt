/*
 * Callback that, in one coroutine on the given scope, hides the list, sets the centering target
 * after 220 ms and selects the place 450 ms later.
 */
package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import de.caltevio.app.data.MapPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LaunchSelectAction(
    private val scope: CoroutineScope,
    private val place: MapPlace,
    private val showList: MutableState<Boolean>,
    private val centerOnPlaceTarget: MutableState<MapPlace?>,
    private val centerOnPlaceTrigger: MutableState<Int>,
    private val selectedPlace: MutableState<MapPlace?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            showList.value = false
            delay(220)
            centerOnPlaceTarget.value = place
            // Incrementing the counter makes each call a distinct change, even when the target is
            // already this place.
            centerOnPlaceTrigger.value += 1
            delay(450)
            selectedPlace.value = place
        }
    }
}
