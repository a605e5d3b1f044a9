/*
 * Wraps the API's call endpoints in suspend functions. Each one switches to Dispatchers.IO and
 * makes one blocking OkHttp request through a shared client. Every request sends username and
 * code, either URL-encoded in the query string for GETs or as JSON body fields for POSTs. start,
 * respond and end post through postJson, while uploadAudio posts on its own. Exceptions from
 * sending and parsing are caught and become a neutral result (false, null or an ok=false object),
 * so callers never see them thrown.
 */
package de.caltevio.app.api

import android.util.Base64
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

/** Gemeinsamer Client und JSON-Medientyp aller Call-Requests. */
private val callHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()
/**
 * Media type for every POST body in this class, whether sent through postJson or by uploadAudio.
 */
private val callJson = "application/json".toMediaType()

/**
 * HTTP-Client fuer die Call-Endpoints der API.
 */
class CallService(
    private val client: OkHttpClient = callHttpClient,
) {
    /** Fragt nach einem eingehenden Anruf. */
    suspend fun poll(username: String, code: String): CallPollResult = withContext(Dispatchers.IO) {
        // URLEncoder uses form encoding, so a space in a username becomes "+" and "&" becomes
        // "%26", which keeps either one from splitting the query.
        val url = "${APIConfig.BASE_URL}/api/call/poll" +
            "?username=${URLEncoder.encode(username, "UTF-8")}" +
            "&code=${URLEncoder.encode(code, "UTF-8")}"
        val req = Request.Builder().url(url).get().build()
        try {
            val resp = client.newCall(req).execute()
            // A missing body becomes empty text, which JSONObject cannot parse, so the catch below
            // returns an ok=false result.
            val text = resp.body?.string() ?: ""
            val json = JSONObject(text)
            // The HTTP status is not checked, so an error response with a JSON body is read the
            // same way. Absent or empty callId and from fields both become null.
            CallPollResult(
                ok = json.optBoolean("ok"),
                callId = json.optString("callId", "").ifEmpty { null },
                from = json.optString("from", "").ifEmpty { null },
            )
        } catch (_: Throwable) {
            CallPollResult(ok = false, callId = null, from = null)
        }
    }

    /** Einen Anruf an [callee] starten. */
    suspend fun start(username: String, code: String, callee: String, callId: String): CallStartResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("callee", callee)
                put("callId", callId)
            }
            // postJson returns null for network errors and for blank or unparsable replies. That
            // gives ok=false with a null error, which the caller cannot tell apart from a server
            // reply that lacks an error text.
            val json = postJson("/api/call/start", body) ?: return@withContext CallStartResult(false, null)
            CallStartResult(
                ok = json.optBoolean("ok"),
                error = json.optString("error", "").ifEmpty { null },
            )
        }

    /**
     * Auf einen Anruf antworten. Anruf annehmen (accept=true) oder ablehnen.
     * Gibt true zurueck bei Erfolg.
     */
    suspend fun respond(username: String, code: String, callId: String, accept: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("callId", callId)
                put("accept", accept)
            }
            val json = postJson("/api/call/respond", body)
            // Returns true only when a JSON body arrived and its ok field is true. A missing ok
            // field reads as false.
            json != null && json.optBoolean("ok")
        }

    /**
     * Laufenden Anruf beenden.
     * Gibt das rohe JSON zurueck, null bei Fehler.
     */
    suspend fun end(username: String, code: String, callId: String): JSONObject? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("callId", callId)
            }
            // The parsed reply is passed through unchanged, so the caller reads its fields itself.
            postJson("/api/call/end", body)
        }

    /** Audio-Daten Base64-kodiert an den Server senden. false bei Fehler. */
    suspend fun uploadAudio(username: String, code: String, callId: String, audioBytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            // NO_WRAP keeps the Base64 text on one line with no inserted newlines.
            val b64 = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
            val body = JSONObject().apply {
                put("username", username)
                put("code", code)
                put("callId", callId)
                put("audio", b64)
            }
            val req = Request.Builder()
                .url("${APIConfig.BASE_URL}/api/call/audio")
                .post(body.toString().toRequestBody(callJson))
                .build()
            try {
                // Success here means only a 2xx status. The response is closed unread.
                client.newCall(req).execute().use { it.isSuccessful }
            } catch (_: Throwable) {
                false
            }
        }

    /** Anruf-Audio-Polling: holt Audio-Chunks des Anrufs, [seq] wird mitgeschickt. */
    suspend fun fetchAudio(username: String, code: String, callId: String, seq: Int): CallAudioPollResult =
        withContext(Dispatchers.IO) {
            // seq is an Int, so it needs no encoding, unlike the string parameters.
            val url = "${APIConfig.BASE_URL}/api/call/audio" +
                "?username=${URLEncoder.encode(username, "UTF-8")}" +
                "&code=${URLEncoder.encode(code, "UTF-8")}" +
                "&callId=${URLEncoder.encode(callId, "UTF-8")}" +
                "&seq=$seq"
            val req = Request.Builder().url(url).get().build()
            try {
                val resp = client.newCall(req).execute()
                val text = resp.body?.string() ?: ""
                val obj = JSONObject(text)
                val chunks = mutableListOf<ByteArray>()
                // A missing chunks array counts as empty, and empty entries are skipped. An entry
                // that is not valid Base64 makes decode throw, which drops the whole poll into the
                // catch and discards chunks already decoded.
                val arr = obj.optJSONArray("chunks") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val b64 = arr.optString(i, "")
                    if (b64.isNotEmpty()) {
                        Base64.decode(b64, Base64.NO_WRAP)?.let { chunks.add(it) }
                    }
                }
                CallAudioPollResult(
                    ok = obj.optBoolean("ok"),
                    chunks = chunks,
                    seq = obj.optInt("seq", seq),
                    ended = obj.optBoolean("ended"),
                )
            } catch (_: Throwable) {
                // On failure the caller's seq is echoed back, so a retry resumes where it was.
                CallAudioPollResult(ok = false, chunks = emptyList(), seq = seq, ended = false)
            }
        }

    /** Aktuellen Anrufstatus. null bei Fehler oder leerem Status. */
    suspend fun state(username: String, code: String, callId: String): String? =
        withContext(Dispatchers.IO) {
            val url = "${APIConfig.BASE_URL}/api/call/state" +
                "?username=${URLEncoder.encode(username, "UTF-8")}" +
                "&code=${URLEncoder.encode(code, "UTF-8")}" +
                "&callId=${URLEncoder.encode(callId, "UTF-8")}"
            val req = Request.Builder().url(url).get().build()
            try {
                val resp = client.newCall(req).execute()
                val text = resp.body?.string() ?: ""
                val obj = JSONObject(text)
                // The state text is returned as sent. Only an absent or empty field gives null.
                obj.optString("state", "").ifEmpty { null }
            } catch (_: Throwable) {
                null
            }
        }

    // Blocks the calling thread and ignores the status code. Its callers invoke it inside
    // withContext(Dispatchers.IO). A blank reply returns null without parsing, and malformed JSON
    // returns null through the catch.
    private fun postJson(path: String, json: JSONObject): JSONObject? {
        val req = Request.Builder()
            .url(APIConfig.BASE_URL + path)
            .post(json.toString().toRequestBody(callJson))
            .build()
        return try {
            val resp = client.newCall(req).execute()
            val text = resp.body?.string() ?: ""
            if (text.isBlank()) null else JSONObject(text)
        } catch (_: Throwable) {
            null
        }
    }
}
