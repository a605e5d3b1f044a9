/*
 * Fetches the image URLs the server holds for a place and returns them as a list of non-blank
 * strings. The user's name and code go along as query parameters. The blocking OkHttp call runs on
 * Dispatchers.IO with the class's own client. Any non-200 status or exception yields an empty
 * list, so callers cannot tell a failure from a place without images.
 */
package de.caltevio.app.api

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaceImageService {
    /**
     * The connect timeout is 10 s, shorter than the 15 s used for delete votes; read and write
     * stay at 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * Gibt die vom Server bestätigten Bild-URLs zurück.
     * Filtert leere Einträge aus.
     */
    suspend fun getCurrentImages(
        placeId: String,
        countryJson: String,
        username: String,
        code: String
    ): List<String> = withContext(Dispatchers.IO) {
        try {
            // URL-encode parameters to prevent injection
            val encodedPlaceId = java.net.URLEncoder.encode(placeId, "UTF-8")
            val encodedCountryJson = java.net.URLEncoder.encode(countryJson, "UTF-8")
            val encodedUsername = java.net.URLEncoder.encode(username, "UTF-8")
            val encodedCode = java.net.URLEncoder.encode(code, "UTF-8")
            // placeId goes into the path and the other three values into the query; for example, a
            // placeId of a/b becomes a%2Fb and so stays one path segment.
            val endpoint = "${APIConfig.BASE_URL}/api/place/$encodedPlaceId/images?countryJson=$encodedCountryJson&username=$encodedUsername&code=$encodedCode"

            if (de.caltevio.app.BuildConfig.DEBUG) {
                // The access code is the last parameter and is left out of the log
                Log.d("PlaceImageService", "Loading current images from: ${endpoint.substringBefore("&code=")}")
            }

            val request = Request.Builder()
                .url(endpoint)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: "[]"

                if (de.caltevio.app.BuildConfig.DEBUG) {
                    Log.d("PlaceImageService", "Image API response: HTTP ${response.code}, body size: ${responseBody.length}")
                }

                return@withContext when (response.code) {
                    200 -> {
                        val arr = JSONArray(responseBody)
                        val urls = mutableListOf<String>()
                        for (i in 0 until arr.length()) {
                            val url = arr.getString(i)
                            // Blank strings are dropped, so ["x", "", " "] gives just ["x"].
                            if (url.isNotBlank()) urls.add(url)
                        }
                        if (de.caltevio.app.BuildConfig.DEBUG) Log.d("PlaceImageService", "Current images: ${urls.size} loaded from server")
                        urls
                    }
                    else -> {
                        if (de.caltevio.app.BuildConfig.DEBUG) Log.w("PlaceImageService", "Error loading images: HTTP ${response.code}, body: ${responseBody.take(100)}")
                        emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            // Also catches the JSONException thrown when a 200 body is not a JSON array.
            if (de.caltevio.app.BuildConfig.DEBUG) Log.e("PlaceImageService", "Failed to load current images: ${e.message}", e)
            emptyList()
        }
    }
}
