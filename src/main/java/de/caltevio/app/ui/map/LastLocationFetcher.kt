package de.caltevio.app.ui.map

import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.tasks.await

/**
 * Wraps Google Play Services Fused Location Provider für die letzte bekannte Position.
 * Liefert `null`, wenn keine Position bekannt ist oder die Abfrage fehlschlägt.
 */
internal class LastLocationFetcher(
    private val context: Context,
) {
    /**
     * Any exception, including a SecurityException when location permission is missing, becomes
     * null like an absent fix.
     */
    suspend fun fetch(): Location? = runCatching {
        val client = LocationServices.getFusedLocationProviderClient(context)
        client.lastLocation.await()
    }.getOrNull()
}
