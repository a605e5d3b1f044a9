/*
 * Disposable effect result that, when disposed, unregisters the given callback from the fused
 * location client, stopping its updates.
 */
package de.caltevio.app.ui.map

internal class RemoveLocationUpdates(
    private val fusedLocationClient: com.google.android.gms.location.FusedLocationProviderClient,
    private val callback: LocationUpdateCallback
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(callback)
    }
}
