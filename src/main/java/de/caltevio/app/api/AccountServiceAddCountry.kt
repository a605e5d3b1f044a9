/*
 * Sends the trimmed username, code and country as a JSON POST to the addCountry endpoint and turns
 * the reply into a Result holding the strings of the freigeschalteteKmz array. The request is
 * built first and then executed blocking on the client of the given AccountService. A non-200
 * reply yields ServerError with the body's error text.
 */
package de.caltevio.app.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class AccountServiceAddCountry(
    private val username: String,
    private val code: String,
    private val country: String,
    private val service: AccountService
) {
    suspend operator fun invoke(): Result<List<String>> {
        val body = JSONObject().apply {
            put("username", username.trim())
            put("code", code.trim())
            put("country", country.trim())
        }.toString()
        val req = Request.Builder()
            .url(APIConfig.BASE_URL + "/api/account/addCountry")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Exceptions become Network errors; server-side failures are returned as ServerError
        return runCatching {
            val resp = service.client.newCall(req).execute()
            val text = resp.body?.string() ?: "{}"
            if (resp.code == 200) {
                val json = JSONObject(text)
                // A 200 reply without this array returns from invoke at once; runCatching is
                // inline, so this return leaves the whole method, not just the lambda.
                val arr = json.optJSONArray("freigeschalteteKmz") ?: return Result.failure(AccountServiceError.ServerError("No list"))
                val list = (0 until arr.length()).map { arr.getString(it) }
                Result.success(list)
            } else {
                // A non-JSON error body makes this constructor throw, so the caller gets a Network
                // error instead of ServerError.
                val json = JSONObject(text)
                val err = json.optString("error", "Status ${resp.code}")
                Result.failure(AccountServiceError.ServerError(err))
            }
        }.getOrElse { Result.failure(AccountServiceError.Network(it)) }
    }
}
