/*
 * Talks to the place delete-vote endpoints at APIConfig.BASE_URL: one call reads how many delete
 * votes a place has, and the other submits a vote with the user's name and code. Both run the
 * blocking OkHttp call on Dispatchers.IO and share one client. Reading turns every failure into a
 * count of 0. Submitting reports failures through a Result, so callers can tell a server refusal
 * from a network or parse error.
 */
package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaceDeleteService {
    /**
     * Both calls share this client, which has a 15 s connect timeout and 30 s read and write
     * timeouts; a call that runs past them throws and ends in the method's catch.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Gibt aktuelle Anzahl an Delete-Votes zurück
     */
    suspend fun getDeleteVoteCount(placeId: String, countryJson: String): Int = withContext(Dispatchers.IO) {
        try {
            // Both values go into the query string, so they are URL-encoded; otherwise an & or =
            // inside them would split the query.
            val encodedPlaceId = java.net.URLEncoder.encode(placeId, "UTF-8")
            val encodedCountryJson = java.net.URLEncoder.encode(countryJson, "UTF-8")
            val endpoint = "${APIConfig.BASE_URL}/api/place/delete-votes?placeId=$encodedPlaceId&countryJson=$encodedCountryJson"

            if (BuildConfig.DEBUG) {
                Log.d("PlaceDeleteService", "Loading delete votes from: $endpoint")
            }

            val request = Request.Builder()
                .url(endpoint)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: "{}"

                if (BuildConfig.DEBUG) {
                    Log.d("PlaceDeleteService", "Delete votes response: HTTP ${response.code}, body: $responseBody")
                }

                if (response.code == 200) {
                    val json = JSONObject(responseBody)
                    val count = json.optInt("count", 0)
                    if (BuildConfig.DEBUG) Log.d("PlaceDeleteService", "Current delete votes: $count")
                    // Leaves both the use block and withContext at once; use still closes the
                    // response first.
                    return@withContext count
                }
            }
            // Reached for any status other than 200, so the caller cannot tell a server error from
            // a real count of zero.
            0
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.e("PlaceDeleteService", "Failed to load delete votes: ${e.message}", e)
            // A failed network call, or a non-JSON body that makes JSONObject throw, also gives 0.
            0
        }
    }

    /**
     * Submit Delete-Vote und gibt (ok, deleted) zurück
     */
    suspend fun submitDeleteVote(
        placeId: String,
        countryJson: String,
        username: String,
        code: String
    ): Result<Pair<Boolean, Boolean>> = withContext(Dispatchers.IO) {
        try {
            val endpoint = "${APIConfig.BASE_URL}/api/place/delete-vote"

            // The access code travels in the JSON body of the POST, not in the URL.
            val jsonBody = JSONObject().apply {
                put("placeId", placeId)
                put("countryJson", countryJson)
                put("username", username)
                put("code", code)
            }

            val request = Request.Builder()
                .url(endpoint)
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            if (BuildConfig.DEBUG) Log.d("PlaceDeleteService", "Submitting delete vote...")

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: "{}"

                if (BuildConfig.DEBUG) {
                    Log.d("PlaceDeleteService", "Delete vote response: HTTP ${response.code}, body: $responseBody")
                }

                if (response.code == 200) {
                    val json = JSONObject(responseBody)
                    // A 200 reply still yields Result.success even when ok is false. The second
                    // value is true only if the server reports the place as deleted, and count is
                    // read only for the log.
                    val success = json.optBoolean("ok", false)
                    val deleted = json.optBoolean("deleted", false)
                    val voteCount = json.optInt("count", 0)

                    if (BuildConfig.DEBUG) {
                        Log.d("PlaceDeleteService", "Delete vote result: success=$success, deleted=$deleted, count=$voteCount")
                    }

                    return@withContext Result.success(Pair(success, deleted))
                } else {
                    // With no body, this parses "{}" and the failure reads "delete_vote_failed:
                    // Delete vote failed". A body that is not JSON makes JSONObject throw, so that
                    // case ends as PlaceServiceError.Network instead of ServerError.
                    val errorResponse = JSONObject(responseBody)
                    val error = errorResponse.optString("error", "delete_vote_failed")
                    val message = errorResponse.optString("message", "Delete vote failed")
                    return@withContext Result.failure(PlaceServiceError.ServerError("$error: $message"))
                }
            }
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.e("PlaceDeleteService", "Delete vote failed: ${e.message}", e)
            Result.failure(PlaceServiceError.Network(e))
        }
    }
}
