/*
 * Reconciles the map's marker overlays with a list of places, keyed by place id. It first drops
 * markers whose related object is not an id from the list. It then updates matching markers in
 * place or creates new pin markers. Last, it moves the location overlay stored in the view tag to
 * the end of the overlay list, so it draws above the pins.
 */
package de.caltevio.app.ui.map

import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import de.caltevio.app.R
import de.caltevio.app.data.LostUrbexArt
import de.caltevio.app.data.MapPlace
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Aktualisiert Pushpin-Marker nach der Ortsliste ([places]); Marker, deren `relatedObject`
 * nicht mehr in [places] liegt, werden entfernt. Standort-Overlay bleibt ganz oben.
 */
private class MapPlaceMarkerSync(
    private val places: List<MapPlace>,
    private val mapView: MapView,
    private val appLanguageTag: String,
    private val pinIconTemplate: BitmapDrawable,
    private val pinSizePx: Int,
    private val handler: Handler,
    private val onPlaceClick: (MapPlace) -> Unit,
) {
    fun sync() {
        val ids = places.map { it.id }.toSet()
        // Any marker without a string related object is removed too, not only stale ones.
        mapView.overlays.removeAll { o ->
            if (o !is Marker) return@removeAll false
            val tag = o.relatedObject as? String
            tag == null || tag !in ids
        }

        places.forEach { place ->
            val marker =
                mapView.overlays.filterIsInstance<Marker>()
                    .firstOrNull { (it.relatedObject as? String) == place.id }
            marker?.let { m ->
                val nextPos = GeoPoint(place.latitude, place.longitude)
                if (m.position.latitude != place.latitude || m.position.longitude != place.longitude) {
                    m.position = nextPos
                }
                m.title = place.name
                m.snippet = LostUrbexArt.displayName(place.art, appLanguageTag)
                return@forEach
            }

            // Each new marker gets its own drawable copy, so setting bounds leaves the shared
            // template untouched. Without a constant state, the template itself is shared.
            val icon = pinIconTemplate.constantState?.newDrawable()?.mutate() ?: pinIconTemplate
            icon.setBounds(0, 0, pinSizePx, pinSizePx)
            val m = Marker(mapView).apply {
                position = GeoPoint(place.latitude, place.longitude)
                title = place.name
                snippet = LostUrbexArt.displayName(place.art, appLanguageTag)
                relatedObject = place.id
                this.icon = icon
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                setOnMarkerClickListener { _, _ ->
                    handler.post { onPlaceClick(place) }
                    true
                }
            }
            mapView.overlays.add(m)
        }

        (mapView.getTag(R.id.map_location_overlay) as? MyLocationNewOverlay)?.let { locOv ->
            mapView.overlays.remove(locOv)
            mapView.overlays.add(locOv)
        }
        mapView.invalidate()
    }
}
