/*
 * Sends place requests (votes, chat messages, image uploads and delete votes) as JSON over HTTP to
 * paths under APIConfig.BASE_URL, and turns the replies into Results, Booleans or counts. Each
 * public method is a suspend function that moves its blocking OkHttp call onto Dispatchers.IO.
 * Votes, chat and delete votes use the injected client, whose default adds fixed headers and debug
 * logging through an interceptor. Image uploads first try one request; only when that fails at the
 * network level is the Base64 text resent in numbered chunks that share one upload id. Non-200
 * replies become PlaceServiceError.ServerError, and thrown exceptions become
 * PlaceServiceError.Network.
 */
package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig
import de.caltevio.app.data.NetworkSyncManager
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * API client for place interactions (votes, chat, images, delete votes).
 */
class PlaceService(
    private val client: OkHttpClient = defaultClient
) {

    suspend fun submitVote(
        placeId: String,
        countryJson: String,
        username: String,
        code: String,
        vote: String
    ): Result<Pair<Int, Int>> = withContext(Dispatchers.IO) {
        // Reports the action to NetworkSyncManager before the request is built, so it is recorded
        // even when the call later fails; the tag carries the vote string.
        NetworkSyncManager.onUserAction("vote-$vote")
        val json = JSONObject().apply {
            put("placeId", placeId)
            put("countryJson", countryJson)
            put("username", username)
            put("code", code)
            put("vote", vote)
        }
        // The serialized body is kept in a variable so the same string is both sent and, in debug
        // builds, logged cut to 200 characters.
        val bodyStr = json.toString()
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/place/vote")
            .post(bodyStr.toRequestBody("application/json".toMediaType()))
            .build()

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "submitVote: Sending request to ${req.url}")
            Log.d(TAG, "submitVote: Body: ${bodyStr.take(200)}")
            Log.d(TAG, "submitVote: Starting HTTP call...")
        }

        // The start time is taken outside the try so that both the response path and the catch
        // block can report the elapsed milliseconds.
        val startTime = System.currentTimeMillis()
        try {
            // use closes the response whichever branch runs, and the body is read once into
            // bodyText because an OkHttp body can be consumed only once.
            return@withContext client.newCall(req).execute().use { resp ->
                val duration = System.currentTimeMillis() - startTime
                val bodyText = resp.body?.string() ?: "{}"
                
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "submitVote: Response received in ${duration}ms")
                    Log.d(TAG, "submitVote: HTTP ${resp.code} ${resp.message}")
                    Log.d(TAG, "submitVote: Response body: ${bodyText.take(300)}")
                }

                // Any status other than 200, other 2xx codes included, counts as a server error.
                // The message comes from "error", then "message", then the status line; for
                // example, a 403 with a non-JSON body becomes "HTTP 403: " followed by the reason
                // phrase.
                if (resp.code != 200) {
                    val json = runCatching { JSONObject(bodyText) }.getOrElse { JSONObject() }
                    val msg = json.optString("error", "").ifBlank {
                        json.optString("message", "").ifBlank { "HTTP ${resp.code}: ${resp.message}" }
                    }
                    // Unlike the debug lines, this warning is written in every build.
                    Log.w(TAG, "submitVote: Server error: $msg")
                    Result.failure(PlaceServiceError.ServerError(msg))
                } else {
                    // A 200 reply whose body is not JSON still succeeds: a warning is logged and
                    // both counts are zero.
                    val parsed = runCatching { JSONObject(bodyText) }
                    if (parsed.isFailure) Log.w(TAG, "submitVote: Invalid JSON response: $bodyText")
                    val respJson = parsed.getOrNull() ?: JSONObject()
                    // Each count prefers the "...Count" key, then the short key, then 0, so a
                    // reply {"upvotes":3,"downvoteCount":1} yields 3 to 1.
                    val up = respJson.optInt("upvoteCount", respJson.optInt("upvotes", 0))
                    val down = respJson.optInt("downvoteCount", respJson.optInt("downvotes", 0))
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "submitVote: Success! Up=$up, Down=$down")
                    }
                    Result.success(up to down)
                }
            }
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            // Logged in every build, with the exception attached so the stack trace is kept.
            Log.e(TAG, "submitVote: FAILED after ${duration}ms - ${e.javaClass.simpleName}: ${e.message}", e)
            
            // Spezifischere Fehlermeldung je nach Fehlertyp
            val errorMsg = when (e) {
                is SocketTimeoutException -> "Timeout - Server nicht erreichbar"
                is UnknownHostException -> "DNS-Fehler - ${e.message}"
                is ConnectException -> "Verbindung fehlgeschlagen - ${e.message}"
                is SSLException -> "SSL-Fehler - ${e.message}"
                else -> "${e.javaClass.simpleName}: ${e.message}"
            }
            // The readable text is wrapped in a new Exception with the original as its cause, so
            // callers get the message while the real type stays reachable through the cause.
            Result.failure(PlaceServiceError.Network(Exception(errorMsg, e)))
        }
    }

    /**
     * Returns true only for an HTTP 200 reply. Any thrown exception gives false, so callers cannot
     * tell a rejection by the server from a lost connection.
     */
    suspend fun postChat(placeId: String, countryJson: String, username: String, code: String, text: String): Boolean = withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("placeId", placeId)
            put("countryJson", countryJson)
            put("username", username)
            put("code", code)
            put("text", text)
        }
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/place/chat")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        runCatching {
            client.newCall(req).execute().use { it.code == 200 }
        }.getOrDefault(false)
    }

    /**
     * Lädt ein Bild hoch. Bei Serverfehler wird der Fehler zurückgegeben,
     * bei Netzwerkfehler stattdessen gechunkt (Base64 in Teilen).
     */
    suspend fun uploadImage(
        placeId: String,
        countryJson: String,
        username: String,
        code: String,
        base64: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        NetworkSyncManager.onUserAction("upload-image")
        // Anything thrown out of uploadImageSingle is wrapped as a Network failure, so the when
        // below only has Result values to inspect.
        suspend fun singleRequest(): Result<Unit> = try {
            uploadImageSingle(placeId, countryJson, username, code, base64)
        } catch (e: Throwable) {
            Result.failure(PlaceServiceError.Network(e))
        }
        val first = singleRequest()
        val failure = first.exceptionOrNull()
        // Only a Network failure leads to the chunked retry. A ServerError means the server did
        // answer, so it is returned unchanged without chunking. Any other failure type is passed
        // through as it is.
        when {
            first.isSuccess -> Result.success(Unit)
            failure is PlaceServiceError.ServerError -> Result.failure(failure)
            failure is PlaceServiceError.Network -> {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "uploadImage: fallback chunked (single failed: ${failure.error.javaClass.simpleName}) base64Len=${base64.length}")
                }
                uploadImageChunked(placeId, countryJson, username, code, base64)
            }
            else -> Result.failure(failure ?: PlaceServiceError.Network(IllegalStateException("upload")))
        }
    }

    private fun uploadImageSingle(
        placeId: String,
        countryJson: String,
        username: String,
        code: String,
        base64: String
    ): Result<Unit> {
        val json = JSONObject().apply {
            put("placeId", placeId)
            put("countryJson", countryJson)
            put("username", username)
            put("code", code)
            put("base64", base64)
        }
        val body = json.toString()
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/place/images")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // A separate client with 30-second timeouts is built for each call instead of using the
        // injected one, so the default client's interceptor headers, longer timeouts and retry
        // setting do not apply here.
        val noConnPoolClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        return try {
            noConnPoolClient.newCall(req).execute().use { resp ->
                val bodyText = resp.body?.string() ?: "{}"
                if (resp.code == 200) {
                    Result.success(Unit)
                } else {
                    // The error text comes from "error", then "message". Only a body that is not
                    // JSON falls back to the trimmed raw text, up to 200 characters. A blank
                    // result becomes "HTTP <code>" below, so a 500 whose JSON has neither key
                    // gives "HTTP 500".
                    val errMsg = runCatching {
                        val json = JSONObject(bodyText)
                        json.optString("error", "").ifBlank { json.optString("message", "") }
                    }.getOrNull() ?: bodyText.trim().take(200)
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "uploadImageSingle: HTTP ${resp.code} err=${errMsg.take(120)}")
                    }
                    val msg = errMsg.ifBlank { "HTTP ${resp.code}" }
                    Result.failure(PlaceServiceError.ServerError(msg))
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, not only an IOException, ends up as Network and so triggers the
            // chunked fallback in uploadImage.
            if (BuildConfig.DEBUG) Log.d(TAG, "uploadImageSingle: network ${e.javaClass.simpleName}: ${e.message}")
            Result.failure(PlaceServiceError.Network(e))
        }
    }

    private suspend fun uploadImageChunked(
        placeId: String,
        countryJson: String,
        username: String,
        code: String,
        base64: String
    ): Result<Unit> {
        // One random id is sent with every chunk, so the server can group the parts of this
        // upload.
        val uploadId = UUID.randomUUID().toString()
        // This is a ceiling division. For example, 1,200,000 characters with 524,288 per chunk
        // gives (1,200,000 + 524,287) / 524,288 = 3 chunks. An empty string gives 0 and returns
        // success without any request.
        val totalChunks = if (base64.isEmpty()) 0 else (base64.length + IMAGE_CHUNK_BASE64_CHARS - 1) / IMAGE_CHUNK_BASE64_CHARS
        if (totalChunks == 0) return Result.success(Unit)
        // This is also a fresh client, with 60-second timeouts, independent of the injected one.
        val noConnPoolClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        return try {
            for (i in 0 until totalChunks) {
                val start = i * IMAGE_CHUNK_BASE64_CHARS
                // minOf clamps the end of the last chunk to the string length. In the example
                // above, the third chunk covers 1,048,576 until 1,200,000.
                val end = minOf(start + IMAGE_CHUNK_BASE64_CHARS, base64.length)
                val chunk = base64.substring(start, end)
                val json = JSONObject().apply {
                    put("placeId", placeId)
                    put("countryJson", countryJson)
                    put("username", username)
                    put("code", code)
                    put("uploadId", uploadId)
                    put("chunkIndex", i)
                    put("totalChunks", totalChunks)
                    put("base64", chunk)
                }
                val body = json.toString()
                val req = Request.Builder()
                    .url("${APIConfig.BASE_URL}/api/place/images/chunk")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                // The return inside the inline use leaves uploadImageChunked directly after
                // closing the response. The first rejected chunk therefore stops the loop, and
                // later chunks are never sent.
                noConnPoolClient.newCall(req).execute().use { resp ->
                    val bodyText = resp.body?.string() ?: "{}"
                    if (resp.code != 200) {
                        val errMsg = runCatching {
                            val json = JSONObject(bodyText)
                            json.optString("error", "").ifBlank { json.optString("message", "") }
                        }.getOrNull() ?: bodyText.trim().take(200)
                        // The fallback text numbers chunks from 1, so a failure at i = 1 of 3
                        // reads "Chunk 2/3 fehlgeschlagen".
                        return Result.failure(
                            PlaceServiceError.ServerError(errMsg.ifBlank { "Chunk ${i + 1}/$totalChunks fehlgeschlagen" })
                        )
                    }
                }
                // Waits between chunks but not after the last one, so three chunks add six seconds
                // of pauses.
                if (i < totalChunks - 1) delay(CHUNK_DELAY_MS)
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            // An exception in the middle of the loop returns Network even if earlier chunks were
            // accepted; no chunk is resent.
            Result.failure(PlaceServiceError.Network(e))
        }
    }

    /**
     * Reads the "count" field of a GET whose query string holds placeId and countryJson, both
     * URL-encoded. A non-200 reply, an exception or a missing field each give 0.
     */
    suspend fun getDeleteVoteCount(placeId: String, countryJson: String, username: String, code: String): Int = withContext(Dispatchers.IO) {
        val enc = URLEncoder.encode(placeId, "UTF-8")
        val cj = URLEncoder.encode(countryJson, "UTF-8")
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/place/delete-votes?placeId=$enc&countryJson=$cj")
            .get()
            .build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                if (resp.code != 200) return@withContext 0
                val payload = runCatching { JSONObject(resp.body?.string() ?: "{}") }.getOrElse { JSONObject() }
                payload.optInt("count", 0)
            }
        }.getOrDefault(0)
    }

    /**
     * On success, pairs the "deleted" flag (default false) with "count" (default 0).
     */
    suspend fun submitDeleteVote(placeId: String, countryJson: String, username: String, code: String): Result<Pair<Boolean, Int>> = withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("placeId", placeId)
            put("countryJson", countryJson)
            put("username", username)
            put("code", code)
        }
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/place/delete-vote")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: "{}"
                if (resp.code != 200) {
                    // Unlike the other methods, this checks "message" before "error" and uses
                    // "Failed" when neither is present. A body that is not JSON gives its trimmed
                    // raw text, up to 200 characters.
                    val errMsg = runCatching {
                        val json = JSONObject(bodyStr)
                        json.optString("message", "").ifBlank { json.optString("error", "Failed") }
                    }.getOrElse { bodyStr.trim().take(200) }
                    Result.failure(PlaceServiceError.ServerError(errMsg))
                } else {
                    val payload = runCatching { JSONObject(bodyStr) }.getOrElse { JSONObject() }
                    Result.success(payload.optBoolean("deleted", false) to payload.optInt("count", 0))
                }
            }
        } catch (e: Throwable) {
            Result.failure(PlaceServiceError.Network(e))
        }
    }

    companion object {
        private const val TAG = "LostUrbexPlace"
        /** Base64-Zeichen pro Chunk (ca. 400 KB). */
        private const val IMAGE_CHUNK_BASE64_CHARS = 512 * 1024
        /** Pause zwischen Chunks (ms). */
        private const val CHUNK_DELAY_MS = 3000L
        /**
         * Shared by every PlaceService created without an explicit client. callTimeout caps the
         * whole call at 180 seconds, retries included.
         */
        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                // header() replaces any value already set under the same name. "Connection: close"
                // asks the server to close the connection after each response.
                val newRequest = originalRequest.newBuilder()
                    .header("User-Agent", "LostUrbexAndroid/1.0")
                    .header("Accept", "application/json")
                    .header("Connection", "close")
                    .build()
                
                if (BuildConfig.DEBUG) {
                    Log.d("HttpClient", "Request: ${originalRequest.method} ${originalRequest.url}")
                    // Logs the headers of the original request, so the headers added above do not
                    // appear here.
                    Log.d("HttpClient", "Headers: ${originalRequest.headers}")
                }
                
                val response = try {
                    chain.proceed(newRequest)
                } catch (e: Exception) {
                    if (BuildConfig.DEBUG) {
                        Log.e("HttpClient", "Request failed: ${e.message}", e)
                    }
                    // Rethrows after logging, so the caller still receives the original exception.
                    throw e
                }
                
                if (BuildConfig.DEBUG) {
                    Log.d("HttpClient", "Response: ${response.code} ${response.message}")
                    Log.d("HttpClient", "Response Headers: ${response.headers}")
                }
                
                response
            }
            .build()
    }
}
