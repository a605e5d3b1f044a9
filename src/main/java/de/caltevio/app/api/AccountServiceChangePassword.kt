/*
 * Asks the server to replace a user's code with a new one through a JSON POST and maps the
 * response status to a Result. All inputs are trimmed, and the new code is checked locally before
 * any request is built. Known statuses map to fixed errors; any other status reads its message
 * from the body.
 */
package de.caltevio.app.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class AccountServiceChangePassword(
    private val username: String,
    private val oldCode: String,
    private val newCode: String,
    private val service: AccountService
) {
    suspend operator fun invoke(): Result<Unit> {
        val u = username.trim()
        val o = oldCode.trim()
        val n = newCode.trim()
        // Length is counted after trimming, so "abc12 " has 5 characters and fails without
        // contacting the server.
        if (n.length < 6) return Result.failure(AccountServiceError.CodeTooShort)
        val body = JSONObject().apply {
            put("username", u)
            put("oldCode", o)
            put("newCode", n)
        }.toString()
        val req = Request.Builder()
            .url(APIConfig.BASE_URL + "/api/account/changePassword")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return runCatching {
            // use closes the response on every branch, including the error paths.
            service.client.newCall(req).execute().use { resp ->
                when (resp.code) {
                    200 -> Result.success(Unit)
                    503 -> Result.failure(AccountServiceError.StorageNotConfigured)
                    401 -> Result.failure(AccountServiceError.ServerError("Aktuelles Passwort ist falsch."))
                    404 -> Result.failure(AccountServiceError.ServerError("Passwort-Änderung auf dem Server nicht verfügbar."))
                    else -> {
                        val text = resp.body?.string() ?: "{}"
                        // A body that is not valid JSON throws here and ends as a Network error.
                        val json = JSONObject(text)
                        // message takes priority over error; a status 500 body with neither gives
                        // "Status 500".
                        val msg = json.optString("message", json.optString("error", "Status ${resp.code}"))
                        Result.failure(AccountServiceError.ServerError(msg))
                    }
                }
            }
        }.getOrElse { Result.failure(AccountServiceError.Network(it)) }
    }
}
