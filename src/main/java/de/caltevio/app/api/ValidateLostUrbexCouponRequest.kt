/*
 * Validates a coupon for a username and code: blank inputs are rejected locally, and otherwise the
 * reply's status and JSON body are mapped to a Result holding the remaining count.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Lost-Urbex-Gutschein prüfen.
 * Erfolg: Wert von "remaining" aus der Antwort. 401 auth, 400 invalid_coupon.
 */
internal suspend fun AccountService.validateLostUrbexCouponRequest(
    username: String,
    code: String,
    couponCode: String
): Result<Int> = withContext(Dispatchers.IO) {
    val u = username.trim()
    val c = code.trim()
    val coupon = couponCode.trim()
    // The inputs are already trimmed, so a whitespace-only field also fails with missing_fields
    // before any request is sent.
    if (u.isEmpty() || c.isEmpty() || coupon.isEmpty()) {
        return@withContext Result.failure(AccountServiceError.ServerError("missing_fields"))
    }
    val json = JSONObject().apply {
        put("username", u)
        put("code", c)
        put("couponCode", coupon)
    }.toString()
    val req = Request.Builder()
        .url(APIConfig.BASE_URL + "/api/account/validateLostUrbexCoupon")
        .post(json.toRequestBody(jsonBody))
        .build()
    // Any throw, including a JSONException from a body that is not JSON, ends as Network.
    runCatching {
        val res = client.newCall(req).execute()
        val bodyStr = res.body?.string().orEmpty()
        // A blank body parses as an empty object, so the opt lookups below fall back to their
        // defaults.
        val json = JSONObject(bodyStr.ifBlank { "{}" })
        // 401 wins regardless of the body; a 400 without invalid_coupon reaches the last branch,
        // which prefers message, then error, then e.g. "Status 400".
        when {
            res.code == 401 -> Result.failure(AccountServiceError.ServerError("auth"))
            res.code == 400 && json.optString("error") == "invalid_coupon" ->
                Result.failure(AccountServiceError.ServerError("invalid_coupon"))
            res.code == 200 -> {
                val ok = json.optBoolean("ok", false)
                val remaining = json.optInt("remaining", 0)
                // Both ok=true and a remaining key are required: {"ok":true} alone fails as
                // ServerError("invalid"), while remaining 0 succeeds.
                if (ok && json.has("remaining")) Result.success(remaining)
                else Result.failure(AccountServiceError.ServerError(json.optString("error", "invalid")))
            }
            else -> Result.failure(
                AccountServiceError.ServerError(json.optString("message", json.optString("error", "Status ${res.code}")))
            )
        }
    }.getOrElse { Result.failure(AccountServiceError.Network(it)) }
}
