/*
 * Asks the server through a GET whether a trimmed, URL-encoded username is free, and yields true,
 * false or null.
 */
package de.caltevio.app.api

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal class AccountServiceCheckUsername(
    private val username: String,
    private val service: AccountService
) {
    // Returns null when availability cannot be determined
    suspend operator fun invoke(): Boolean? {
        val usernameEnc = URLEncoder.encode(username.trim(), "UTF-8")
        val req = Request.Builder()
            .url(APIConfig.BASE_URL + "/api/account/check?username=" + usernameEnc)
            .get()
            .build()
        // Any exception, including malformed JSON, becomes null through getOrNull.
        return runCatching {
            service.client.newCall(req).execute().use { resp ->
                if (resp.code == 503) return null
                if (resp.code == 200) {
                    val json = JSONObject(resp.body?.string() ?: return null)
                    // opt returns the raw value, so only JSON booleans count; a string "true"
                    // gives null.
                    when (json.opt("available")) {
                        true -> true
                        false -> false
                        else -> null
                    }
                } else null
            }
        }.getOrNull()
    }
}
