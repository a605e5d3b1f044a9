package de.caltevio.app.api

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Avatar ohne Login. Nicht-200, leerer Avatar oder Fehler → null.
 */
suspend fun AccountService.fetchPublicAvatar(username: String): String? = withContext(Dispatchers.IO) {
    // The name is trimmed before encoding, and URLEncoder turns inner spaces into '+'.
    val enc = URLEncoder.encode(username.trim(), "UTF-8")
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/account/avatar/public?username=$enc")
        .get()
        .build()
    runCatching {
        client.newCall(req).execute().use { response ->
            // Any status other than 200 yields null, the same as having no avatar.
            if (response.code != 200) return@runCatching null
            val json = JSONObject(response.body?.string() ?: "{}")
            // A missing key gives null, and a blank or JSON null value is also mapped to null.
            json.optString("avatar", null)?.takeIf { it.isNotBlank() && !json.isNull("avatar") }
        }
    }.getOrNull()
}
