/*
 * Uploads an avatar as a JSON POST on the IO dispatcher and reports the outcome only as a Boolean.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONObject

/** Profilbild hochladen. POST /api/account/avatar – wir senden Base64 als JSON. */
internal suspend fun AccountService.uploadAvatarRequest(
    username: String,
    code: String,
    base64: String
): Boolean = withContext(Dispatchers.IO) {
    // Username and code are trimmed, but the Base64 payload is sent unchanged.
    val json = JSONObject().apply {
        put("username", username.trim())
        put("code", code.trim())
        put("avatar", base64)
    }.toString()
    val req = okhttp3.Request.Builder()
        .url(APIConfig.BASE_URL + "/api/account/avatar")
        .post(json.toRequestBody("application/json".toMediaType()))
        .build()
    // Any exception also yields false, so a caller cannot tell a failed connection from a rejected
    // upload; only status 200 counts as success.
    runCatching {
        client.newCall(req).execute().use { res ->
            res.code == 200
        }
    }.getOrElse { false }
}
