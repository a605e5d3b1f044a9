/*
 * Chat message as stored locally or received from the inbox; the timestamp stays a raw string.
 */
package de.caltevio.app.data.chat

import java.time.Instant

/**
 * Nachricht mit ISO-Zeitstempel, optional Bild/Audio,
 * Gruppenfelder bei Gruppennachrichten.
 */
data class ChatMessage(
    val id: String,
    val from: String,
    val text: String,
    val image: String? = null,
    val audio: String? = null,
    val timestamp: String,
    val type: String? = null,
    val groupId: String? = null,
    val groupName: String? = null
) {
    /**
     * Parsed again on every access; an unparseable timestamp yields Instant.EPOCH.
     */
    val instant: Instant
        get() = parseChatTimestamp(timestamp)
}
