package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Service for loading place votes (upvotes/downvotes) via JSON API.
 */
class PlaceVoteService {

	private val client = OkHttpClient.Builder()
		.connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
		.readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
		.writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
		.build()

	/**
	 * Load current vote counts and user's vote status for a place.
	 *
	 * @param placeId The place ID
	 * @param countryJson Country JSON filename
	 * @param username Username for authentication
	 * @param code Authentication code
	 * @return Triple of (total upvotes, total downvotes, user's current vote or null)
	 */
	suspend fun getCurrentVotes(
		placeId: String,
		countryJson: String,
		username: String,
		code: String
	): Triple<Int, Int, String?> = withContext(Dispatchers.IO) {
		try {
			// Every value is form-encoded so reserved characters cannot split the path or query.
			val encodedPlace = URLEncoder.encode(placeId, "UTF-8")
			val encodedCountry = URLEncoder.encode(countryJson, "UTF-8")
			val encodedUsername = URLEncoder.encode(username, "UTF-8")
			val encodedCode = URLEncoder.encode(code, "UTF-8")

			val query = "countryJson=$encodedCountry&username=$encodedUsername&code=$encodedCode"
			val url = "${APIConfig.BASE_URL}/api/place/$encodedPlace/votes?$query"

			if (BuildConfig.DEBUG) {
				// Query with credentials is left out of the log
				Log.d("PlaceVoteService", "Loading current votes from: ${APIConfig.BASE_URL}/api/place/$encodedPlace/votes")
			}

			val request = Request.Builder().url(url).get().build()

			// use closes the response on every path, including the early returns.
			client.newCall(request).execute().use { response ->
				val body = response.body?.string() ?: "{}"

				if (BuildConfig.DEBUG) {
					// Only the first 200 characters of the body are logged.
					Log.d("PlaceVoteService", "Vote API response: HTTP ${response.code}, body: ${body.take(200)}")
				}

				when (response.code) {
					200 -> {
						val json = JSONObject(body)
						val upvotes = json.optInt("upvoteCount", 0)
						val downvotes = json.optInt("downvoteCount", 0)
						// A missing, JSON null or blank myVote becomes null, meaning the user has no vote.
						val myVote = json.optString("myVote", null)?.takeIf { it.isNotBlank() && !json.isNull("myVote") }

						if (BuildConfig.DEBUG) {
							Log.d("PlaceVoteService", "Current votes: up=$upvotes, down=$downvotes, myVote=$myVote")
						}

						return@use Triple(upvotes, downvotes, myVote)
					}
					else -> {
						if (BuildConfig.DEBUG) {
							Log.w("PlaceVoteService", "Error loading votes: HTTP ${response.code}, body: $body")
						}
						// Any non-200 status yields zero counts and no vote, the same result as a
						// failure.
						return@use Triple(0, 0, null)
					}
				}
			}
		} catch (e: Exception) {
			if (BuildConfig.DEBUG) {
				Log.e("PlaceVoteService", "Failed to load current votes: ${e.message}", e)
			}
			// Network errors and malformed JSON end here with the same empty result instead of
			// propagating.
			Triple(0, 0, null)
		}
	}
}
