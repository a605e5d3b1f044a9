/*
 * Immutable chat state; direct chats and unread counts are keyed by partner, groups by id.
 */
package de.caltevio.app.data.chat

data class ChatSnapshot(
    val conversations: Map<String, List<ChatMessage>> = emptyMap(),
    val groups: Map<String, ChatGroupLocal> = emptyMap(),
    val unreadCounts: Map<String, Int> = emptyMap(),
    val pendingInvites: List<GroupInvite> = emptyList()
)
