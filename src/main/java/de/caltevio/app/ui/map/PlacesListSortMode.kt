package de.caltevio.app.ui.map

/**
 * Sortierung der Ortsliste.
 */
enum class PlacesListSortMode {
    /** Entfernung zur Position (nur wenn vorhanden), sonst A–Z wie „Name A–Z“. */
    DistanceNearest,
    /**
     * Case-insensitive; equal names by lower Orts_ID, places without ID last.
     */
    NameAZ,
    /** Neueste zuerst ([MapPlace.createdAtEpochMillis]); ohne Datum bzw. bei Gleichstand höhere Orts_ID zuerst. */
    NewestFirst,
    /** Von niedriger zu hoher Orts_ID (Orte ohne ID zuletzt). */
    GlobalIdLowToHigh,
    /** Von hoher zu niedriger Orts_ID (Orte ohne ID zuletzt). */
    GlobalIdHighToLow,
}
