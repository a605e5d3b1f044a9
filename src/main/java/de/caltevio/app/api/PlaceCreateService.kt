package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * API client for creating a new place (add-place dialog).
 */
class PlaceCreateService(
    private val client: OkHttpClient = defaultClient
) {

    /** Fehlertypen beim Anlegen eines Ortes. */
    sealed class PlaceCreateError : Exception() {
        data class Server(val msg: String) : PlaceCreateError()
        data class Network(val error: Throwable) : PlaceCreateError()
    }

    /**
     * Legt den Ort beim Server an (POST /api/place/create). Nur HTTP 200 ist Erfolg; der Server
     * legt den Ort in der Landesdatei ab, die der nächste Karten-Refresh lädt.
     */
    suspend fun addPlace(
        username: String,
        code: String,
        nameDe: String,
        nameEn: String,
        art: String,
        description: String,
        descriptionEn: String,
        lat: Double,
        lon: Double,
        imageBase64: String,
        countryCode: String?,
        country: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("username", username)
            put("code", code)
            put("nameDe", nameDe)
            put("nameEn", nameEn)
            put("art", art)
            put("description", description)
            put("descriptionEn", descriptionEn)
            put("lat", lat)
            put("lon", lon)
            put("imageBase64", imageBase64)
            // Unbekanntes Land (Geocoder ohne Treffer) wird als leerer Text gesendet.
            put("countryCode", countryCode.orEmpty())
            put("country", country.orEmpty())
        }
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/place/create")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                val bodyText = resp.body?.string() ?: "{}"
                if (BuildConfig.DEBUG) Log.d(TAG, "addPlace: HTTP ${resp.code} ${bodyText.take(200)}")
                if (resp.code != 200) {
                    val err = runCatching { JSONObject(bodyText) }.getOrElse { JSONObject() }
                    // Like PlaceService: "error" first, then "message", then the status line.
                    val msg = err.optString("error", "").ifBlank {
                        err.optString("message", "").ifBlank { "HTTP ${resp.code}: ${resp.message}" }
                    }
                    Result.failure(PlaceCreateError.Server(msg))
                } else {
                    Result.success(Unit)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "addPlace: FAILED - ${e.javaClass.simpleName}: ${e.message}", e)
            Result.failure(PlaceCreateError.Network(e))
        }
    }

    companion object {
        private const val TAG = "LostUrbexPlaceCreate"
        /** The image travels inside the request, so writes get as long as PlaceService's uploads. */
        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
