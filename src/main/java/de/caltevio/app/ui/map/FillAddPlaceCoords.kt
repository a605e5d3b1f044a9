/*
 * Fills the add-place latitude and longitude text fields from the device's last known location, or
 * else from the stored user position, and shows a snackbar only when neither gives both
 * coordinates.
 */
package de.caltevio.app.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.FusedLocationProviderClient
import de.caltevio.app.R
import java.util.Locale
import kotlinx.coroutines.tasks.await

/** User-Standort in Add-Place-Koordinatenfelder. Zeigt Snackbar nur, wenn keine verwertbare Position verfügbar ist. */
suspend fun fillAddPlaceCoords(
    snackbarHostState: SnackbarHostState,
    context: Context,
    fusedLocationClient: FusedLocationProviderClient,
    userLat: MutableState<Double?>,
    userLon: MutableState<Double?>,
    addPlaceLatText: MutableState<String>,
    addPlaceLonText: MutableState<String>
) {
    // runCatching turns a failing location task into null, so the stored user position is used
    // instead of an exception.
    val result = runCatching {
        // OS-Standort bevorzugt; ohne gecachten Fix die In-Memory-Position.
        fusedLocationClient.lastLocation.await()
    }.getOrNull()
    val lat = result?.latitude ?: userLat.value
    val lon = result?.longitude ?: userLon.value
    if (lat != null && lon != null) {
        // Locale.US keeps a dot as the decimal separator, and six decimals are always written, so
        // 52.52 becomes "52.520000".
        addPlaceLatText.value = String.format(Locale.US, "%.6f", lat)
        addPlaceLonText.value = String.format(Locale.US, "%.6f", lon)
    } else {
        snackbarHostState.showSnackbar(context.getString(R.string.add_place_validation_coords))
    }
}
