/*
 * Immutable record of one place's fields, using lat and lon for coordinates and lacking the id and
 * source filename that MapPlace carries.
 */
package de.caltevio.app.data

data class ParsedPlace(
    val name: String,
    val lat: Double,
    val lon: Double,
    val art: String,
    val upvoteCount: Int,
    val downvoteCount: Int,
    val chatMessages: List<String>,
    val imageBase64List: List<String>,
    val globalId: Int?,
    val description: String?,
    val nameEn: String?,
    val descriptionEn: String?,
    val createdAt: String? = null
)
