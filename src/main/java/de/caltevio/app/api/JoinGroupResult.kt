/*
 * Result of joining a group: ok flag, members, chat messages, and a creator that may be null.
 */
package de.caltevio.app.api

import de.caltevio.app.data.chat.ChatMessage

data class JoinGroupResult(
    val ok: Boolean,
    val members: List<String>,
    val messages: List<ChatMessage>,
    val createdBy: String?,
)
