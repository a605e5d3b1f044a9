/*
 * Models one map place with editable name, type, images, chat and vote counts, plus optional
 * English text and a creation time. Equality and hashing use only id, while voteKey joins name and
 * coordinates, so renaming a place changes its key. Helpers choose English text for language codes
 * starting with "en" and turn createdAt into epoch milliseconds.
 */
package de.caltevio.app.data

import java.time.Instant
import java.time.format.DateTimeParseException

data class MapPlace(
    val id: String,
    var name: String,
    var art: String,
    val latitude: Double,
    val longitude: Double,
    var imageBase64List: List<String> = emptyList(),
    var chatMessages: List<String> = emptyList(),
    var upvoteCount: Int = 0,
    var downvoteCount: Int = 0,
    var sourceJsonFilename: String? = null,
    val globalId: Int? = null,
    val description: String? = null,
    val nameEn: String? = null,
    val descriptionEn: String? = null,
    val createdAt: String? = null
) {
    val voteKey: String get() = "${name}|${latitude}|${longitude}"

    /**
     * Trims createdAt and returns null when it is missing, blank or not an ISO-8601 instant.
     */
    fun createdAtEpochMillis(): Long? =
        createdAt?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            try {
                Instant.parse(raw).toEpochMilli()
            } catch (e: DateTimeParseException) {
                null
            }
        }

    /** Localized name: English variant if available and lang=en, otherwise name. */
    fun localizedName(langCode: String): String {
        // Only the first two letters count, lowercased, so "en-US" and "EN" both select English.
        val code = langCode.take(2).lowercase()
        return if (code == "en" && !nameEn.isNullOrBlank()) nameEn else name
    }

    /** Localized description: English variant if available and lang=en, otherwise description. */
    fun localizedDescription(langCode: String): String? {
        val code = langCode.take(2).lowercase()
        return if (code == "en" && !descriptionEn.isNullOrBlank()) descriptionEn else description
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapPlace) return false
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
