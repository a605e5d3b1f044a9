package de.caltevio.app.api

/** Ein Eintrag aus dem Nachrichten-Eingang. */
data class InboxMessageDto(
    val id: String,
    val from: String,
    val text: String,
    val image: String?,
    val audio: String?,
    val timestamp: String,
    val type: String?,
    val groupId: String?,
    val groupName: String?,
)
