/*
 * Looks up the security question key for a username without login, on the IO dispatcher. A status
 * other than 200, an empty key or any thrown error all end as null.
 */
package de.caltevio.app.api

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** Sicherheitsfrage ohne Login; leerer questionKey, Nicht-200 oder Fehler → null. */
suspend fun AccountService.fetchSecurityQuestion(username: String): String? = withContext(Dispatchers.IO) {
    // The username is trimmed and form-encoded, so a space becomes "+".
    val enc = URLEncoder.encode(username.trim(), "UTF-8")
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/account/security-question?username=$enc")
        .get()
        .build()
    runCatching {
        client.newCall(req).execute().use { response ->
            if (response.code != 200) return@runCatching null
            val json = JSONObject(response.body?.string() ?: "{}")
            // A missing key falls back to "", which takeIf turns into null.
            json.optString("questionKey", "").takeIf { it.isNotEmpty() }
        }
    }.getOrNull()
}
