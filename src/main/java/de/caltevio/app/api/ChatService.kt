/*
 * Wraps the chat backend's JSON endpoints for direct messages and groups, and runs each blocking
 * OkHttp call on Dispatchers.IO inside withContext so callers only suspend. GET calls put
 * URL-encoded parameters in the query string. POST calls go through postJson, which sends a
 * JSONObject and returns the parsed reply or null. Errors are caught by runCatching and come back
 * as null, false or empty lists, never as exceptions. Replies are mapped into InboxMessageDto,
 * ChatMessage or JoinGroupResult, and empty strings in optional fields become null.
 */
package de.caltevio.app.api

import de.caltevio.app.data.chat.ChatMessage
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Gemeinsamer Client und JSON-Medientyp aller Chat-Requests. */
private val chatHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()
private val chatJson = "application/json".toMediaType()

/**
 * Serverseitige Chat-Inbox: Verfügbarkeit, Versand, Abruf.
 */
class ChatService(
    private val client: OkHttpClient = chatHttpClient,
) {

    // Returns the display name when the server reports exists true, and null on a non-200 status,
    // exists false, unparseable JSON or a network error. The input is trimmed once for the query
    // and again for the fallback, so "  Ana " with a blank usernameDisplay yields "Ana".
    suspend fun userExists(username: String): String? = withContext(Dispatchers.IO) {
        val enc = URLEncoder.encode(username.trim(), "UTF-8")
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/chat/user-exists?username=$enc")
            .get()
            .build()
        runCatching {
            // use closes the response on every path, including the early null returns from inside
            // runCatching.
            client.newCall(req).execute().use { res ->
                if (res.code != 200) return@runCatching null
                val json = JSONObject(res.body?.string().orEmpty())
                if (!json.optBoolean("exists", false)) return@runCatching null
                json.optString("usernameDisplay", username.trim()).ifBlank { username.trim() }
            }
        }.getOrNull()
    }

    // Returns true only when the reply parses and carries ok true. The image and audio keys are
    // left out of the payload when null, so they are not sent as JSON null.
    suspend fun send(
        sender: String,
        code: String,
        to: String,
        text: String,
        image: String?,
        audio: String?,
        msgId: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("username", sender)
            put("code", code)
            put("to", to)
            put("text", text)
            put("msgId", msgId)
            if (image != null) put("image", image)
            if (audio != null) put("audio", audio)
        }
        // A null from postJson covers network errors and blank or non-JSON bodies; all of these
        // count as a failed send.
        val json = postJson("/api/chat/send", payload) ?: return@withContext false
        json.optBoolean("ok", false)
    }

    // Returns an empty list on a non-200 status, a missing messages array or any exception. Array
    // entries that are not objects are skipped. Unlike messageFromJson, this keeps entries whose
    // id is missing, as an empty string.
    suspend fun fetchInbox(username: String, code: String): List<InboxMessageDto> = withContext(Dispatchers.IO) {
        val userEnc = URLEncoder.encode(username, "UTF-8")
        val codeEnc = URLEncoder.encode(code, "UTF-8")
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/chat/inbox?username=$userEnc&code=$codeEnc")
            .get()
            .build()
        runCatching {
            client.newCall(req).execute().use { res ->
                if (res.code != 200) return@runCatching emptyList()
                val json = JSONObject(res.body?.string().orEmpty())
                val arr = json.optJSONArray("messages") ?: return@runCatching emptyList()
                val out = mutableListOf<InboxMessageDto>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    out += InboxMessageDto(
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
                }
                out
            }
        }.getOrElse { emptyList() }
    }

    // Yields the new groupId only when ok is true and groupId is non-empty; in every other case it
    // yields null.
    suspend fun createGroup(username: String, code: String, name: String, members: List<String>): String? =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("name", name)
                // The member list is sent as a JSON array, for example ["bob","eve"].
                put("members", JSONArray(members))
            }
            val json = postJson("/api/chat/group/create", payload) ?: return@withContext null
            if (!json.optBoolean("ok", false)) return@withContext null
            json.optString("groupId").takeIf { it.isNotEmpty() }
        }

    // On a missing reply or ok false, it returns a fixed failure result with empty lists and no
    // creator instead of null, so callers only need to check ok.
    suspend fun joinGroup(username: String, code: String, groupId: String): JoinGroupResult =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("groupId", groupId)
            }
            val json = postJson("/api/chat/group/join", payload)
            if (json == null || !json.optBoolean("ok", false)) {
                return@withContext JoinGroupResult(false, emptyList(), emptyList(), null)
            }
            // Missing members give an empty list; toStringList also drops empty entries.
            val members = json.optJSONArray("members")?.let { toStringList(it) } ?: emptyList()
            val msgs = ArrayList<ChatMessage>()
            json.optJSONArray("messages")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Entries without an id are dropped by messageFromJson rather than stored with
                    // an empty key.
                    val m = messageFromJson(o) ?: continue
                    msgs.add(m)
                }
            }
            JoinGroupResult(
                ok = true,
                members = members,
                messages = msgs,
                createdBy = json.optString("createdBy").takeIf { it.isNotEmpty() },
            )
        }

    // Returns the raw reply object, or null on failure; it does not check ok, so the caller
    // interprets the fields.
    suspend fun leaveGroup(username: String, code: String, groupId: String): JSONObject? =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("groupId", groupId)
            }
            postJson("/api/chat/group/leave", payload)
        }

    suspend fun deleteGroup(username: String, code: String, groupId: String): Boolean =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("groupId", groupId)
            }
            // The comparison with true turns a missing reply (null) into false.
            postJson("/api/chat/group/delete", payload)?.optBoolean("ok", false) == true
        }

    suspend fun sendGroupMessage(
        username: String,
        code: String,
        groupId: String,
        text: String,
        image: String?,
        audio: String?,
        msgId: String,
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("username", username)
            put("code", code)
            put("groupId", groupId)
            put("text", text)
            put("msgId", msgId)
            if (image != null) put("image", image)
            if (audio != null) put("audio", audio)
        }
        // Same contract as send, but it targets a group: true only for a parsed reply with ok
        // true.
        postJson("/api/chat/group/send", payload)?.optBoolean("ok", false) == true
    }

    // The HTTP status is not checked, so an error status whose body is a JSON object is still
    // returned. A blank body, unparseable JSON or a network exception yields null. It blocks the
    // calling thread; every caller wraps it in Dispatchers.IO.
    private fun postJson(path: String, json: JSONObject): JSONObject? {
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}$path")
            .post(json.toString().toRequestBody(chatJson))
            .build()
        return runCatching {
            val res = client.newCall(req).execute()
            val body = res.body?.string().orEmpty()
            if (body.isBlank()) return@runCatching null
            JSONObject(body)
        }.getOrNull()
    }

    // Keeps only non-empty strings in array order, so ["a","","b"] becomes [a, b].
    private fun toStringList(arr: JSONArray): List<String> {
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i)
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    // Returns null when id is absent or empty, which lets joinGroup skip such messages. Other
    // absent optional fields become null rather than empty strings.
    private fun messageFromJson(o: JSONObject): ChatMessage? {
        val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
        return ChatMessage(
            id = id,
            from = o.optString("from"),
            text = o.optString("text"),
            image = o.optString("image").ifEmpty { null },
            audio = o.optString("audio").ifEmpty { null },
            timestamp = o.optString("timestamp"),
            type = o.optString("type").ifEmpty { null },
            groupId = o.optString("groupId").ifEmpty { null },
            groupName = o.optString("groupName").ifEmpty { null },
        )
    }
}
