/*
 * Place with name, lat/lon, art, global id, country JSON and an optional creation time.
 */
package de.caltevio.app.api

data class MyCreatedPlace(
    val name: String,
    val lat: Double,
    val lon: Double,
    val art: String,
    val globalId: Int,
    val countryJson: String,
    val createdAt: String?,
)
