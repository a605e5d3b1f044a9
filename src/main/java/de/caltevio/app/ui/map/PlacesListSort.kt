/*
 * Sorts a list of map places into a new list by the chosen mode. apply picks a comparator for each
 * mode, and every comparator chain ends in compareNameAZ, so places that tie on every other key
 * still get a fixed order. distMeters gives an approximate distance to the user's position. That
 * distance is the main key for nearest-first and a late tie-breaker for newest-first. The position
 * is optional, and without it distance is skipped.
 */
package de.caltevio.app.ui.map

import de.caltevio.app.data.MapPlace
import kotlin.math.cos
import kotlin.math.sqrt

internal object PlacesListSort {

    private fun compareNameAZ(a: MapPlace, b: MapPlace): Int {
        val c = a.name.compareTo(b.name, ignoreCase = true)
        if (c != 0) return c
        // For equal names, a place without globalId counts as Int.MAX_VALUE, so id 5 comes before
        // a null id.
        return (a.globalId ?: Int.MAX_VALUE).compareTo(b.globalId ?: Int.MAX_VALUE)
    }

    /** Orts_ID numerisch; ohne ID ans Listenende; bei gleicher ID A–Z. */
    private fun compareGlobalId(a: MapPlace, b: MapPlace, lowToHigh: Boolean): Int {
        val ga = a.globalId
        val gb = b.globalId
        if (ga == null && gb == null) return compareNameAZ(a, b)
        // A missing id goes last in both directions, because these two returns are not flipped by
        // lowToHigh.
        if (ga == null) return 1
        if (gb == null) return -1
        if (ga != gb) {
            return if (lowToHigh) ga.compareTo(gb) else gb.compareTo(ga)
        }
        return compareNameAZ(a, b)
    }

    private fun distMeters(lat: Double, lon: Double, userLat: Double?, userLon: Double?): Double? {
        if (userLat == null || userLon == null) return null
        // A flat approximation, not a great-circle distance: a degree of latitude is taken as
        // 111,320 m, and a degree of longitude shrinks with cos(userLat). At 60°, 0.01° of
        // longitude is about 557 m, while 0.01° of latitude is about 1,113 m.
        val dy = (lat - userLat) * 111_320.0
        val dx = (lon - userLon) * 111_320.0 * cos(Math.toRadians(userLat))
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * [userLat]/[userLon] für die Entfernung bei [PlacesListSortMode.DistanceNearest]
     * und als Gleichstandsregel bei [PlacesListSortMode.NewestFirst].
     * Ohne Position: Entfernungssortierung wie A–Z.
     */
    fun apply(
        places: List<MapPlace>,
        mode: PlacesListSortMode,
        userLat: Double?,
        userLon: Double?,
    ): List<MapPlace> {
        // An empty input is returned as the same instance, not as a copy.
        if (places.isEmpty()) return places
        return when (mode) {
            PlacesListSortMode.NameAZ -> places.sortedWith { a, b -> compareNameAZ(a, b) }
            PlacesListSortMode.GlobalIdLowToHigh ->
                places.sortedWith { a, b -> compareGlobalId(a, b, lowToHigh = true) }
            PlacesListSortMode.GlobalIdHighToLow ->
                places.sortedWith { a, b -> compareGlobalId(a, b, lowToHigh = false) }
            PlacesListSortMode.NewestFirst ->
                places.sortedWith { a, b ->
                    val ma = a.createdAtEpochMillis()
                    val mb = b.createdAtEpochMillis()
                    when {
                        ma != null && mb != null -> {
                            // Both places are dated, so the newer one comes first; equal times
                            // fall through to the next keys.
                            if (ma != mb) return@sortedWith mb.compareTo(ma)
                        }
                        // A place without a date goes after every dated one.
                        ma == null && mb != null -> return@sortedWith 1
                        ma != null && mb == null -> return@sortedWith -1
                    }
                    // A missing id counts as Int.MIN_VALUE in this descending order, so ids 7, 3
                    // and null sort as 7, 3, null.
                    val ga = a.globalId ?: Int.MIN_VALUE
                    val gb = b.globalId ?: Int.MIN_VALUE
                    if (ga != gb) return@sortedWith gb.compareTo(ga)
                    // Distance breaks ties only when both coordinates are known; otherwise the
                    // names decide.
                    if (userLat != null && userLon != null) {
                        val da = distMeters(a.latitude, a.longitude, userLat, userLon) ?: Double.MAX_VALUE
                        val db = distMeters(b.latitude, b.longitude, userLat, userLon) ?: Double.MAX_VALUE
                        if (da != db) return@sortedWith da.compareTo(db)
                    }
                    compareNameAZ(a, b)
                }
            PlacesListSortMode.DistanceNearest -> {
                if (userLat != null && userLon != null) {
                    places.sortedWith { a, b ->
                        val da = distMeters(a.latitude, a.longitude, userLat, userLon) ?: Double.MAX_VALUE
                        val db = distMeters(b.latitude, b.longitude, userLat, userLon) ?: Double.MAX_VALUE
                        if (da != db) da.compareTo(db) else compareNameAZ(a, b)
                    }
                } else {
                    // Without a position this gives the same order as NameAZ.
                    places.sortedWith { a, b -> compareNameAZ(a, b) }
                }
            }
        }
    }
}
