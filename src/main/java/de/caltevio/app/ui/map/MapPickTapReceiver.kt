/*
 * Forwards the latitude and longitude of each confirmed single tap to the callback currently held
 * in the map view's tag; long presses are ignored.
 */
package de.caltevio.app.ui.map

import de.caltevio.app.R
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Auswahl-Modus: Tippen liefert die Koordinate an den aktuellen Callback im View-Tag. */
private class MapPickTapReceiver(
    private val mapView: MapView,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        p ?: return false
        (mapView.getTag(R.id.map_pick_callback_holder) as? MapTapCallbackHolder)
            ?.latest
            ?.invoke(p.latitude, p.longitude)
        // The tap counts as consumed even when no holder or callback is set.
        return true
    }

    override fun longPressHelper(p: GeoPoint?): Boolean = false
}
