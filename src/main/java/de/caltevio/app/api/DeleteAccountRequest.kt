/*
 * Deletes an account by POSTing the trimmed username and code as JSON, then mapping the response
 * status to a Result<Unit>. No input is checked locally, so empty values are sent as they are. The
 * statuses 401, 404 and 503 map to fixed errors without reading the body.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Löscht ein Konto permanent vom Server.
 */
suspend fun AccountService.deleteAccountRequest(username: String, code: String): Result<Unit> = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("username", username.trim())
        put("code", code.trim())
    }.toString()
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/account/deleteAccount")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()

    runCatching {
        client.newCall(req).execute().use { response ->
            when (response.code) {
                200 -> Result.success(Unit)
                401 -> Result.failure(AccountServiceError.ServerError("Zugangscode falsch."))
                404 -> Result.failure(AccountServiceError.ServerError("Konto nicht gefunden."))
                503 -> Result.failure(AccountServiceError.StorageNotConfigured)
                else -> {
                    val s = response.body?.string() ?: "{}"
                    val obj = JSONObject(s)
                    // For any other status, message is preferred over error, and the status is the
                    // last fallback, e.g. "Status 500" for a 500 with an empty body; a body that
                    // is not JSON throws and becomes a Network error.
                    val msg = obj.optString("message", obj.optString("error", "Status ${response.code}"))
                    Result.failure(AccountServiceError.ServerError(msg))
                }
            }
        }
    }.getOrElse {
        Result.failure(AccountServiceError.Network(it))
    }
}
