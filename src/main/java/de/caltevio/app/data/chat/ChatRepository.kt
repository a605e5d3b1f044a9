package de.caltevio.app.data.chat

import java.util.UUID

/**
 * Random UUID string; no collision check is made against existing ids.
 */
fun newMessageId(): String = UUID.randomUUID().toString()

// placeholder until issue 8
class ChatRepository(private val filesDir: java.io.File) {
    fun load() {}
    suspend fun mergeInbox(username: String, code: String, service: de.caltevio.app.api.ChatService, bridge: VoipInboxBridge) {}
}
