/*
 * Locally stored group chat; createdBy is null when unknown.
 */
package de.caltevio.app.data.chat

data class ChatGroupLocal(
    val id: String,
    val name: String,
    val members: List<String>,
    val messages: List<ChatMessage>,
    val createdBy: String? = null
)
