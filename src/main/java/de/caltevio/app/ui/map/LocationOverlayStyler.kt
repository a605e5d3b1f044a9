package de.caltevio.app.ui.map

import android.graphics.Bitmap
import de.caltevio.app.R
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Wendet Person-Icon, Pfeil und Hotspot auf das [MyLocationNewOverlay] an.
 * Speichert den Zoom im View-Tag.
 */
private class LocationOverlayStyler(
    private val locOverlay: MyLocationNewOverlay,
    private val bitmap: Bitmap,
    private val mapView: MapView,
    private val zoom: Double,
) {
    fun update() {
        locOverlay.setPersonIcon(bitmap)
        locOverlay.setDirectionArrow(bitmap, bitmap)
        // Centres the hotspot, so a 24-px bitmap is anchored at 12,12 and the dot sits on the
        // position.
        locOverlay.setPersonHotspot(bitmap.width / 2f, bitmap.height / 2f)
        mapView.setTag(R.id.map_last_zoom, zoom)
        mapView.invalidate()
    }
}
