/*
 * Sends a password reset as a JSON POST on the IO dispatcher and maps the HTTP status to a Result.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject

/** Zugangscode neu setzen. POST /api/account/reset-password – body: username, securityAnswer, newCode. 200 = ok, 401 = falsche Antwort, 404 = User nicht gefunden. */
internal suspend fun AccountService.resetPasswordRequest(
    username: String,
    securityAnswer: String,
    newCode: String
): Result<Unit> = withContext(Dispatchers.IO) {
    // All three fields are trimmed, so leading or trailing whitespace never reaches the server.
    val json = JSONObject().apply {
        put("username", username.trim())
        put("securityAnswer", securityAnswer.trim())
        put("newCode", newCode.trim())
    }.toString()
    val req = okhttp3.Request.Builder()
        .url(APIConfig.BASE_URL + "/api/account/reset-password")
        .post(json.toRequestBody("application/json".toMediaType()))
        .build()
    // Exceptions thrown by execute, such as an IOException when the host is unreachable, become
    // AccountServiceError.Network.
    runCatching {
        client.newCall(req).execute().use { res ->
            when (res.code) {
                // Only 200 succeeds, and the body is never read; any unlisted status, e.g. 500,
                // becomes ServerError("Status 500").
                200 -> Result.success(Unit)
                401 -> Result.failure(AccountServiceError.ServerError("Wrong answer"))
                404 -> Result.failure(AccountServiceError.ServerError("User not found"))
                else -> Result.failure(AccountServiceError.ServerError("Status ${res.code}"))
            }
        }
    }.getOrElse { Result.failure(AccountServiceError.Network(it)) }
}
