package de.caltevio.app.ui.map

import de.caltevio.app.data.MapPlace

/** Pad in Grad um die Bounds, damit auch Orte knapp außerhalb des Viewports erhalten bleiben. */
suspend fun filterPlacesInBounds(bounds: MapBounds, placesAfterArtFilter: List<MapPlace>): List<MapPlace> {
    val pad = 0.05
    val minLat = bounds.minLat - pad
    val maxLat = bounds.maxLat + pad
    val minLon = bounds.minLon - pad
    val maxLon = bounds.maxLon + pad
    // Edges are inclusive, and pad widens each side by 0.05 degrees.
    var inBounds = placesAfterArtFilter.filter { p ->
        p.latitude >= minLat && p.latitude <= maxLat &&
            p.longitude >= minLon && p.longitude <= maxLon
    }

    val heightM = bounds.heightMeters()
    // Marker-Menge je nach sichtbarer Höhe auf ein Limit drücken.
    val maxMarkers = when {
        heightM > 10_000_000 -> 50
        heightM > 5_000_000 -> 80
        heightM > 2_000_000 -> 120
        heightM > 1_000_000 -> 200
        heightM > 500_000 -> 350
        heightM > 100_000 -> 500
        else -> 800
    }
    if (inBounds.size > maxMarkers) {
        // Keeps every step-th place starting at index 0, so the result can exceed maxMarkers: 1000
        // places with limit 350 give step 2 and 500 markers.
        val step = maxOf(1, inBounds.size / maxMarkers)
        inBounds = inBounds.indices.step(step).map { inBounds[it] }
    }

    return inBounds
}
