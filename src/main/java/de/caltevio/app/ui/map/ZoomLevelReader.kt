package de.caltevio.app.ui.map

import org.osmdroid.views.MapView

/**
 * Liest den aktuellen Zoom (double) aus einem [MapView].
 */
private class ZoomLevelReader(
    private val mapView: MapView,
) {
    /**
     * Fractional level such as 14.5, not the integer zoomLevel.
     */
    fun read(): Double = mapView.zoomLevelDouble
}
