package de.caltevio.app.ui.map

/** Sichtbarer Kartenausschnitt in Grad (Süd/Nord, West/Ost). */
data class MapBounds(
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
) {
    /** Höhe des Ausschnitts in Metern (1° Breite ≈ 111.320 m). */
    fun heightMeters(): Double = (maxLat - minLat) * 111_320.0
}
