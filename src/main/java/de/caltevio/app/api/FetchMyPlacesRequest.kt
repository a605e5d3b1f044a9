/*
 * Loads the user's own created places with a GET carrying username and code in the query, and
 * turns the places array into MyCreatedPlace objects. A non-200 status, ok not true, a missing
 * array or any thrown exception all give an empty list, so callers cannot tell an error apart from
 * having no places.
 */
package de.caltevio.app.api

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Holt die eigenen angelegten Spots vom Server. Bei Fehler: leere Liste.
 */
suspend fun AccountService.fetchMyPlacesRequest(username: String, code: String): List<MyCreatedPlace> = withContext(Dispatchers.IO) {
    // Encoding keeps characters such as & or spaces from breaking the query string.
    val u = URLEncoder.encode(username.trim(), "UTF-8")
    val c = URLEncoder.encode(code.trim(), "UTF-8")
    val req = Request.Builder()
        .url("${APIConfig.BASE_URL}/api/losturbex/my-places?username=$u&code=$c")
        .get()
        .build()
    runCatching {
        client.newCall(req).execute().use { response ->
            if (response.code != 200) return@withContext emptyList()
            val s = response.body?.string() ?: "{}"
            val obj = JSONObject(s)
            if (!obj.optBoolean("ok", false)) return@withContext emptyList()
            val arr = obj.optJSONArray("places") ?: return@withContext emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields get defaults such as 0.0 coordinates and globalId 0, and only
                // createdAt becomes null when it is empty. An array element that is not an object
                // makes getJSONObject throw, which empties the whole list.
                MyCreatedPlace(
                    name = o.optString("name", ""),
                    lat = o.optDouble("lat", 0.0),
                    lon = o.optDouble("lon", 0.0),
                    art = o.optString("art", ""),
                    globalId = o.optInt("globalId", 0),
                    countryJson = o.optString("countryJson", ""),
                    createdAt = o.optString("createdAt", "").takeIf { it.isNotEmpty() },
                )
            }
        }
    }.getOrElse { emptyList() }
}
