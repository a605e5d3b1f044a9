package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun updateMapContentReady(mapContentReady: MutableState<Boolean>, showList: MutableState<Boolean>) {
    // Bei geschlossener Ortsliste den Karteninhalt nach kurzer Verzögerung wieder freigeben.
    if (!showList.value) {
        // Reset first so observers see a false-to-true change after the 200 ms wait.
        mapContentReady.value = false
        delay(200)
        mapContentReady.value = true
    } else {
        mapContentReady.value = false
    }
}
