/*
 * Redeems a coupon for a list of countries and returns the unlocked KMZ and JSON file names plus
 * the number of coupon maps left. Inputs are trimmed and checked before any request. The JSON body
 * is then posted, and the status code together with the response body picks the outcome. Every
 * error comes back as a failed Result: AccountServiceError passes through, and other throwables
 * are wrapped as Network.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** POST /api/account/redeemLostUrbexCoupon */
suspend fun AccountService.redeemLostUrbexCoupon(
    username: String,
    code: String,
    couponCode: String,
    countries: List<String>,
): Result<RedeemCouponResult> = withContext(Dispatchers.IO) {
    val u = username.trim()
    val c = code.trim()
    val cc = couponCode.trim()
    // Blank fields or an empty country list fail with missing_fields and make no network call.
    if (u.isEmpty() || c.isEmpty() || cc.isEmpty() || countries.isEmpty()) {
        return@withContext Result.failure(AccountServiceError.ServerError("missing_fields"))
    }
    val countriesArr = JSONArray()
    countries.forEach { countriesArr.put(it) }
    val body = JSONObject().apply {
        put("username", u)
        put("code", c)
        put("couponCode", cc)
        put("countries", countriesArr)
    }.toString()
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/account/redeemLostUrbexCoupon")
        .post(body.toRequestBody(jsonBody))
        .build()
    runCatching {
        val response = client.newCall(req).execute()
        val raw = response.body?.string().orEmpty()
        // The body is parsed before the status is checked, so every branch can read error fields;
        // a body that is not JSON throws here and becomes Network, even on a 401.
        val json = JSONObject(raw.ifBlank { "{}" })
        when {
            response.code == 401 -> throw AccountServiceError.ServerError("auth")
            response.code == 400 && json.optString("error") == "coupon_exhausted" ->
                throw AccountServiceError.ServerError("coupon_exhausted")
            response.code == 200 -> {
                // A 200 still fails unless ok is true; the server's error text, or else
                // redeem_failed, becomes the message.
                if (!json.optBoolean("ok", false)) {
                    throw AccountServiceError.ServerError(json.optString("error", "redeem_failed"))
                }
                val kmzArr = json.optJSONArray("freigeschalteteKmz")
                    ?: throw AccountServiceError.ServerError("no_kmz")
                val kmz = (0 until kmzArr.length()).map { kmzArr.getString(it) }
                // Unlike freigeschalteteKmz, a missing jsonFilesExact is allowed and gives an
                // empty list.
                val jsonArr = json.optJSONArray("jsonFilesExact")
                val jsonFiles = if (jsonArr != null) (0 until jsonArr.length()).map { jsonArr.getString(it) } else emptyList()
                val remaining = json.optInt("losturbexCouponMapsRemaining", 0)
                RedeemCouponResult(kmz, jsonFiles, remaining)
            }
            else -> throw AccountServiceError.ServerError(
                json.optString("message", json.optString("error", "Status ${response.code}")),
            )
        }
    }.recoverCatching { t ->
        when (t) {
            is AccountServiceError -> throw t
            else -> throw AccountServiceError.Network(t)
        }
    }
}
