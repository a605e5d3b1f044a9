package de.caltevio.app.ui.map

import android.content.Context
import android.location.Geocoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Land zu den Koordinaten über android.location.Geocoder: (ISO-Code, Ländername auf Deutsch, wie
 * die Kartendateien heißen). Beide null, wenn der Geocoder nichts findet oder fehlschlägt; der
 * Server nimmt dann das Land des Nutzers.
 */
internal suspend fun reverseGeocodeIsoAndCountry(context: Context, lat: Double, lon: Double): Pair<String?, String?> =
    withContext(Dispatchers.IO) {
        val address = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.GERMAN).getFromLocation(lat, lon, 1)?.firstOrNull()
        }.getOrNull()
        address?.countryCode to address?.countryName
    }
