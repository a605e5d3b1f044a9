package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Service for delete votes that identifies places by globalId.
 *
 * Allows retrieving the current votes and submitting new votes to remove a place from the map.
 */
class PlaceDeleteByIdService {
    /**
     * One client per service instance; calls may wait up to 15 s to connect and 30 s per read or
     * write.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * Gets the current number of delete votes for a place by globalId and country.
     *
     * API Endpoint: GET /api/place/delete-votes-by-id?globalId={id}&countryJson={value}
     * Response: {"count": N}
     *
     * @param globalId The global ID of the place
     * @param countryJson The country value sent to the server
     * @return The current number of delete votes, or 0 on a non-200 response or any failure
     */
    suspend fun getDeleteVoteCount(
        globalId: Int,
        countryJson: String
    ): Int = withContext(Dispatchers.IO) {
        try {
            // countryJson may hold characters such as braces, quotes or spaces, so it is
            // form-encoded for the query string; globalId is an Int and needs no encoding.
            val encodedCountry = URLEncoder.encode(countryJson, "UTF-8")
            val url = "${APIConfig.BASE_URL}/api/place/delete-votes-by-id?globalId=$globalId&countryJson=$encodedCountry"

            if (BuildConfig.DEBUG) Log.d("PlaceDeleteByIdService", "Loading delete votes from: $url")

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            // use closes the response on every path, including the early return@withContext below.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: "{}"
                if (BuildConfig.DEBUG) Log.d("PlaceDeleteByIdService", "Delete votes response: HTTP ${response.code}, body: $responseBody")

                // Any non-200 status reads as 0, the same as a place with no votes.
                if (response.code != 200) return@withContext 0

                val json = JSONObject(responseBody)
                val count = json.optInt("count", 0)
                if (BuildConfig.DEBUG) Log.d("PlaceDeleteByIdService", "Current delete votes for globalId $globalId: $count")
                count
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.e("PlaceDeleteByIdService", "Failed to load delete votes: ${e.message}", e)
            // Every exception, including a malformed JSON body, yields 0 instead of propagating.
            0
        }
    }

    /**
     * Submits a delete vote using globalId.
     *
     * API Endpoint: POST /api/place/delete-vote-by-id
     * Request: {"globalId": N, "countryJson": "...", "username": "...", "code": "..."}
     * Response: {"ok": true, "deleted": false, "count": N}
     *
     * @param globalId The global ID of the place
     * @param countryJson The country value sent to the server
     * @param username The user's username for voting
     * @param code The code entered by the user
     * @return Result with pair(success, deleted) indicating if vote was accepted and place was deleted
     */
    suspend fun submitDeleteVote(
        globalId: Int,
        countryJson: String,
        username: String,
        code: String
    ): Result<Pair<Boolean, Boolean>> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("globalId", globalId)
                put("countryJson", countryJson)
                put("username", username)
                put("code", code)
            }

            val request = Request.Builder()
                .url("${APIConfig.BASE_URL}/api/place/delete-vote-by-id")
                .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Only globalId is logged here; username and code are never written to the log.
            if (BuildConfig.DEBUG) Log.d("PlaceDeleteByIdService", "Submitting delete vote for globalId $globalId...")

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: "{}"
                if (BuildConfig.DEBUG) Log.d("PlaceDeleteByIdService", "Delete vote response: HTTP ${response.code}, body: $responseBody")

                if (response.code != 200) {
                    // A non-JSON error body makes JSONObject throw, so the outer catch reports it
                    // as Network rather than ServerError.
                    val errorJson = JSONObject(responseBody)
                    val error = errorJson.optString("error", "delete_vote_failed")
                    val message = errorJson.optString("message", "Delete vote failed")
                    return@withContext Result.failure(PlaceServiceError.ServerError("$error: $message"))
                }

                val json = JSONObject(responseBody)
                val ok = json.optBoolean("ok", false)
                val deleted = json.optBoolean("deleted", false)
                // count is only logged and is not returned to the caller.
                val count = json.optInt("count", 0)

                if (BuildConfig.DEBUG) Log.d("PlaceDeleteByIdService", "Delete vote result for globalId $globalId: success=$ok, deleted=$deleted, count=$count")

                // A 200 reply with "ok" false or missing still returns success, so callers must
                // check the first value of the pair.
                Result.success(Pair(ok, deleted))
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.e("PlaceDeleteByIdService", "Delete vote failed for globalId $globalId: ${e.message}", e)
            Result.failure(PlaceServiceError.Network(e))
        }
    }
}
