/*
 * Keeps all chat state as one immutable ChatSnapshot and mirrors it to a JSON file. load() reads
 * the file and replaces the snapshot without writing. Every other mutation passes a function to
 * update(), which applies it under the instance lock and saves only when the result differs.
 * mergeInbox() fetches server messages, sends call signals to a VoipInboxBridge and folds the rest
 * in through merge(). messageToJson and messageFromJson store optional fields as empty strings and
 * read them back as null.
 */
package de.caltevio.app.data.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.caltevio.app.api.ChatService
import de.caltevio.app.api.InboxMessageDto
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Random UUID string; each call gives a new value.
 */
fun newMessageId(): String = UUID.randomUUID().toString()

/**
 * Lokaler Chat-Speicher: Direktchats nach Partner, Gruppen, ungelesene Zähler (Partner bzw.
 * groupId) und offene Einladungen. Jede Änderung ersetzt [snapshot] (Compose-State) und schreibt
 * filesDir/chat/chat_store.json.
 */
class ChatRepository(private val filesDir: File) {
    // Only load() and update() assign this, so observers always see whole snapshot swaps, never
    // partial edits.
    var snapshot by mutableStateOf(ChatSnapshot())
        private set

    /** Anzeigename je Direktchat, wie der Server ihn beim Start des Chats nannte (nur im Speicher). */
    val displayNames = mutableStateMapOf<String, String>()

    private val storeFile: File
        get() = File(filesDir, "chat/chat_store.json")

    fun load() {
        // A missing, unreadable or malformed file leaves the current snapshot as it is.
        val json = runCatching { JSONObject(storeFile.readText()) }.getOrNull() ?: return
        val conversations = json.optJSONObject("conversations")
        val unread = json.optJSONObject("unreadCounts")
        val groups = json.optJSONArray("groups").objects<JSONObject>().map {
            // save() writes a null createdBy as an empty string, so an empty value is read back as
            // null.
            ChatGroupLocal(
                id = it.optString("id"),
                name = it.optString("name"),
                members = it.optJSONArray("members").objects<String>(),
                messages = it.optJSONArray("messages").objects<JSONObject>().map(::messageFromJson),
                createdBy = it.optString("createdBy").ifEmpty { null },
            )
        }
        // Replaces the snapshot wholesale without calling save(); missing sections become empty
        // maps or lists.
        snapshot = ChatSnapshot(
            conversations = conversations?.keys()?.asSequence()?.associateWith { k ->
                conversations.optJSONArray(k).objects<JSONObject>().map(::messageFromJson)
            }.orEmpty(),
            groups = groups.associateBy { it.id },
            unreadCounts = unread?.keys()?.asSequence()?.associateWith { unread.optInt(it) }.orEmpty(),
            pendingInvites = json.optJSONArray("pendingInvites").objects<JSONObject>().map {
                GroupInvite(it.optString("id"), it.optString("groupId"), it.optString("groupName"),
                    it.optString("from"), it.optString("timestamp"))
            },
        )
    }

    /**
     * Holt den Server-Eingang und führt jede Nachricht einmal (per id) ein: Direktnachrichten in den
     * Chat des Absenders, Gruppennachrichten in ihre Gruppe, Einladungen in pendingInvites,
     * Anruf-Signale an die VoIP-Bridge (callId steht in text).
     */
    suspend fun mergeInbox(username: String, code: String, service: ChatService, bridge: VoipInboxBridge) {
        // Runs outside the lock; an exception from fetchInbox propagates before the snapshot is
        // touched.
        val inbox = service.fetchInbox(username, code)
        // Call signals go to the bridge for every fetched entry, in server order, before the
        // snapshot changes.
        for (dto in inbox) when (dto.type) {
            "call_incoming" -> bridge.setIncoming(dto.from, dto.text)
            "call_accepted" -> bridge.handleAccepted(dto.text)
            "call_rejected" -> bridge.handleRejected(dto.text)
        }
        // fold applies merge to each entry in turn on the running snapshot, so an id repeated
        // within one batch is still added only once.
        if (inbox.isNotEmpty()) update { s -> inbox.fold(s, ::merge) }
    }

    // Returns s itself when nothing should change, which lets update() skip the save through
    // equality.
    private fun merge(s: ChatSnapshot, dto: InboxMessageDto): ChatSnapshot {
        val msg = ChatMessage(dto.id, dto.from, dto.text, dto.image, dto.audio, dto.timestamp, dto.type,
            dto.groupId, dto.groupName)
        return when (dto.type) {
            "call_incoming", "call_accepted", "call_rejected" -> s
            "group_invite" -> {
                val gid = dto.groupId ?: return s
                // Skipped when the group is already stored locally, or when an invite with the
                // same message id or group is pending; the name falls back to the text.
                if (gid in s.groups || s.pendingInvites.any { it.id == dto.id || it.groupId == gid }) return s
                s.copy(pendingInvites = s.pendingInvites + GroupInvite(dto.id, gid, dto.groupName ?: dto.text, dto.from, dto.timestamp))
            }
            "group_message" -> {
                // A message without groupId is dropped; a group created from it has the sender as
                // its only member and no createdBy.
                val gid = dto.groupId ?: return s
                // Unbekannte Gruppe (z. B. nach Neuinstallation) wird aus der Nachricht angelegt.
                val g = s.groups[gid] ?: ChatGroupLocal(gid, dto.groupName ?: gid, listOf(dto.from), emptyList())
                // A duplicate id changes nothing; otherwise the message is appended and the unread
                // count rises, e.g. from 2 to 3, or from absent to 1.
                if (g.messages.any { it.id == dto.id }) return s
                s.copy(
                    groups = s.groups + (gid to g.copy(messages = g.messages + msg)),
                    unreadCounts = s.unreadCounts + (gid to (s.unreadCounts[gid] ?: 0) + 1),
                )
            }
            else -> {
                // Every other type, including null, is filed as a direct message under the sender.
                val conv = s.conversations[dto.from].orEmpty()
                if (conv.any { it.id == dto.id }) return s
                s.copy(
                    conversations = s.conversations + (dto.from to conv + msg),
                    unreadCounts = s.unreadCounts + (dto.from to (s.unreadCounts[dto.from] ?: 0) + 1),
                )
            }
        }
    }

    /** Eigene, erfolgreich gesendete Nachricht: in den Chat mit partner bzw. in die Gruppe. */
    fun addSent(partner: String?, groupId: String?, msg: ChatMessage) = update { s ->
        if (groupId != null) {
            // A sent message for a group not stored locally is dropped; own messages never touch
            // unread counts.
            val g = s.groups[groupId] ?: return@update s
            s.copy(groups = s.groups + (groupId to g.copy(messages = g.messages + msg)))
        } else {
            val p = partner ?: return@update s
            s.copy(conversations = s.conversations + (p to s.conversations[p].orEmpty() + msg))
        }
    }

    // An existing group with the same id is replaced, losing its messages.
    fun createGroupLocal(id: String, name: String, members: List<String>, createdBy: String) = update { s ->
        s.copy(groups = s.groups + (id to ChatGroupLocal(id, name, members, emptyList(), createdBy)))
    }

    // Stores the group with the given history under invite.groupId and removes every pending
    // invite for that group, not only this one.
    fun joinGroupLocal(invite: GroupInvite, members: List<String>, messages: List<ChatMessage>, createdBy: String?) =
        update { s ->
            s.copy(
                groups = s.groups + (invite.groupId to ChatGroupLocal(invite.groupId, invite.groupName, members, messages, createdBy)),
                pendingInvites = s.pendingInvites.filter { it.groupId != invite.groupId },
            )
        }

    // When no invite matches, the snapshot stays equal and nothing is saved.
    fun declineInvite(groupId: String) = update { s ->
        s.copy(pendingInvites = s.pendingInvites.filter { it.groupId != groupId })
    }

    /** Verlassene oder gelöschte Gruppe samt Zähler entfernen. */
    fun removeGroup(groupId: String) = update { s ->
        s.copy(groups = s.groups - groupId, unreadCounts = s.unreadCounts - groupId)
    }

    /** key = Partner (Direktchat) oder groupId. */
    fun markRead(key: String) {
        // The check runs outside the lock and skips update() when nothing is unread; the key is
        // removed rather than set to 0.
        if ((snapshot.unreadCounts[key] ?: 0) > 0) update { s -> s.copy(unreadCounts = s.unreadCounts - key) }
    }

    // Locks on the repository instance, so concurrent changes apply in sequence to the latest
    // snapshot and are saved in that order, synchronously on the caller's thread.
    @Synchronized
    private fun update(change: (ChatSnapshot) -> ChatSnapshot) {
        val next = change(snapshot)
        // Data-class equality compares the whole structure, so a change that produces an equal
        // snapshot skips the file write.
        if (next == snapshot) return
        snapshot = next
        save(next)
    }

    private fun save(s: ChatSnapshot) {
        val json = JSONObject()
            .put("conversations", JSONObject().apply {
                s.conversations.forEach { (k, v) -> put(k, JSONArray(v.map(::messageToJson))) }
            })
            .put("groups", JSONArray(s.groups.values.map {
                JSONObject().put("id", it.id).put("name", it.name).put("members", JSONArray(it.members))
                    .put("messages", JSONArray(it.messages.map(::messageToJson))).put("createdBy", it.createdBy ?: "")
            }))
            .put("unreadCounts", JSONObject(s.unreadCounts))
            .put("pendingInvites", JSONArray(s.pendingInvites.map {
                JSONObject().put("id", it.id).put("groupId", it.groupId).put("groupName", it.groupName)
                    .put("from", it.from).put("timestamp", it.timestamp)
            }))
        // Creates the chat directory on first save; writeText replaces the whole file.
        storeFile.parentFile?.mkdirs()
        storeFile.writeText(json.toString())
    }

    // Null fields become empty strings, so after a reload an empty value and null cannot be told
    // apart.
    private fun messageToJson(m: ChatMessage): JSONObject = JSONObject()
        .put("id", m.id).put("from", m.from).put("text", m.text).put("image", m.image ?: "")
        .put("audio", m.audio ?: "").put("timestamp", m.timestamp).put("type", m.type ?: "")
        .put("groupId", m.groupId ?: "").put("groupName", m.groupName ?: "")

    private fun messageFromJson(o: JSONObject): ChatMessage = ChatMessage(
        id = o.optString("id"),
        from = o.optString("from"),
        text = o.optString("text"),
        image = o.optString("image").ifEmpty { null },
        audio = o.optString("audio").ifEmpty { null },
        timestamp = o.optString("timestamp"),
        type = o.optString("type").ifEmpty { null },
        groupId = o.optString("groupId").ifEmpty { null },
        groupName = o.optString("groupName").ifEmpty { null },
    )

    // Casts each element to T without checking; a null array gives an empty list.
    @Suppress("UNCHECKED_CAST")
    private fun <T> JSONArray?.objects(): List<T> =
        if (this == null) emptyList() else (0 until length()).map { get(it) as T }
}
