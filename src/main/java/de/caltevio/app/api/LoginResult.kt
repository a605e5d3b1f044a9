package de.caltevio.app.api

/** Loginantwort: Username + serverseitige Freischaltungen. */
data class LoginResult(
    val username: String,
    val freigeschalteteKmz: List<String>,
    val country: String,
    /** Avatar aus dem Server-Profil; optional */
    val avatar: String? = null,
    /** Noch verbleibende Gutschein-Karten; optional */
    val losturbexCouponMapsRemaining: Int? = null,
)
