package de.caltevio.app.api

/**
 * Ergebnis einer Gutschein-Einlösung.
 * Enthält die freigeschalteten KMZ-Dateinamen plus JSON-Dateien.
 */
data class RedeemCouponResult(
	/**
	 * KMZ-Dateinamen/IDs, die durch diesen Gutschein freigeschaltet wurden.
	 */
	val freigeschalteteKmz: List<String>,
	/**
	 * Exakte JSON-Dateinamen für LOSTURBEX-Gutscheine (Länder/Regionen).
	 */
	val jsonFilesExact: List<String>,
	/**
	 * LOSTURBEX-Aktionscodes: verbleibende Freischaltungen (Karten) nach dieser Einlösung.
	 */
	val losturbexCouponMapsRemaining: Int,
)
