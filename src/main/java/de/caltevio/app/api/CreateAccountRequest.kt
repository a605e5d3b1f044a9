/*
 * Registers a new account: inputs are trimmed and checked locally, then POSTed as JSON, and the
 * HTTP status and reply are mapped to a Result holding AccountCreateResult or an
 * AccountServiceError. The local checks run before any network call, so a short code or an unknown
 * question key fails without contacting the server. The work runs on Dispatchers.IO because
 * execute() blocks.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registriert sich ein neuer Account am Server
 */
suspend fun AccountService.createAccountRequest(
    username: String,
    code: String,
    country: String,
    securityQuestionKey: String,
    securityAnswer: String,
    agbAccepted: Boolean,
    policyAccepted: Boolean,
): Result<AccountCreateResult> = withContext(Dispatchers.IO) {
    val u = username.trim()
    val c = code.trim()
    val land = country.trim()
    // Lowercasing lets an input such as "Dog " pass the allowed-key check below as "dog".
    val qKey = securityQuestionKey.trim().lowercase()
    val qAnswer = securityAnswer.trim()
    // Example: "12345 " trims to five characters and fails here with CodeTooShort; a server 400
    // with code_too_short maps to the same error.
    if (c.length < 6) return@withContext Result.failure(AccountServiceError.CodeTooShort)
    if (land.isEmpty()) return@withContext Result.failure(AccountServiceError.ServerError("country_missing"))
    if (qKey !in setOf("car", "dog", "friend", "school", "game")) {
        return@withContext Result.failure(AccountServiceError.ServerError("security_question_missing"))
    }
    if (qAnswer.isEmpty()) return@withContext Result.failure(AccountServiceError.ServerError("security_answer_missing"))
    val body = JSONObject().apply {
        put("username", u)
        put("code", c)
        put("country", land)
        put("securityQuestionKey", qKey)
        put("securityAnswer", qAnswer)
        // The consent flags are sent as the strings yes and no, not as JSON booleans.
        put("agbAccepted", if (agbAccepted) "yes" else "no")
        put("policyAccepted", if (policyAccepted) "yes" else "no")
    }.toString()
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/account/create")
        .post(body.toRequestBody(jsonBody))
        .build()
    // Exceptions from the call or from parsing a reply with JSONObject are caught, and getOrElse
    // turns them into AccountServiceError.Network.
    runCatching {
        client.newCall(req).execute().use { response ->
            when (response.code) {
                200 -> {
                    // A missing body is treated as an empty object, which then fails the ok check.
                    val s = response.body?.string() ?: "{}"
                    val obj = JSONObject(s)
                    // A 200 reply without ok set to true still counts as a failure.
                    if (!obj.optBoolean("ok", false)) return@withContext Result.failure(AccountServiceError.ServerError("Invalid response"))
                    val array = obj.optJSONArray("freigeschalteteKmz")
                    // Missing or blank entries are dropped, and a missing array gives an empty
                    // list rather than a failure.
                    val list = array?.let { a ->
                        (0 until a.length()).map { a.optString(it, "") }.filter { it.isNotBlank() }
                    } ?: emptyList()
                    // Server values take priority; blank ones fall back to the local inputs, and a
                    // blank createdAt becomes null.
                    val countryValue = obj.optString("country", "").trim().ifBlank { land }
                    val createdAt = obj.optString("createdAt", "").trim().ifBlank { null }
                    val usernameValue = obj.optString("username", u).ifBlank { u }
                    Result.success(
                        AccountCreateResult(
                            username = usernameValue,
                            freigeschalteteKmz = list,
                            country = countryValue,
                            createdAt = createdAt,
                        )
                    )
                }
                409 -> Result.failure(AccountServiceError.UsernameTaken)
                503 -> Result.failure(AccountServiceError.StorageNotConfigured)
                400 -> {
                    val s = response.body?.string() ?: "{}"
                    val obj = JSONObject(s)
                    val err = obj.optString("error", "")
                    // Only this error string becomes a typed error; any other 400 keeps the
                    // server's error text, or "Bad request" if there is none.
                    if (err == "code_too_short") Result.failure(AccountServiceError.CodeTooShort)
                    else Result.failure(AccountServiceError.ServerError(obj.optString("error", "Bad request")))
                }
                else -> Result.failure(AccountServiceError.ServerError("Status ${response.code}"))
            }
        }
    }.getOrElse { Result.failure(AccountServiceError.Network(it)) }
}
