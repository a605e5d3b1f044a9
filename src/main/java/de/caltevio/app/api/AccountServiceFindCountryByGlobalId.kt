/*
 * Asks the server for the country of a single global ID and returns it with an optional map file
 * name, on the IO dispatcher. A failed Result carries ServerError("not_found") for a status other
 * than 200 or an empty country, and wraps any other throwable as Network.
 */
package de.caltevio.app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Land + optional `file` für genau eine Global-ID.
 * Nicht-200 oder leeres Land werden als [AccountServiceError.ServerError] abgebildet,
 * andere Fehler als [AccountServiceError.Network].
 */
suspend fun AccountService.findCountryByGlobalId(globalId: Int): Result<GlobalIdCountryResult> = withContext(Dispatchers.IO) {
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/losturbex/find-country?globalId=$globalId")
        .get()
        .build()
    runCatching {
        val response = client.newCall(req).execute()
        val raw = response.body?.string().orEmpty()
        if (response.code != 200) {
            throw AccountServiceError.ServerError("not_found")
        }
        // A blank body is parsed as an empty object, so it ends in the not_found check below
        // rather than in a JSON error.
        val json = JSONObject(raw.ifBlank { "{}" })
        val country = json.optString("countryName", "").trim()
        val mapFile = json.optString("file", "").trim()
        if (country.isEmpty()) {
            throw AccountServiceError.ServerError("not_found")
        }
        // mapFile may be empty here.
        GlobalIdCountryResult(country, mapFile)
    }.recoverCatching { t ->
        when (t) {
            is AccountServiceError -> throw t
            else -> throw AccountServiceError.Network(t)
        }
    }
}
