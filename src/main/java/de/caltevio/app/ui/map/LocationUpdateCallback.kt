/*
 * Location callback that copies each update's latitude and longitude into two Compose states that
 * the UI can observe.
 */
package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationUpdateCallback(
    private val userLat: MutableState<Double?>,
    private val userLon: MutableState<Double?>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // A result without a last location is ignored, so the previous coordinates stay in place.
        val loc = result.lastLocation ?: return
        userLat.value = loc.latitude
        userLon.value = loc.longitude
    }
}
