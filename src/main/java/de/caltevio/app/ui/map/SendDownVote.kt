/*
 * Sends a down-vote for the place held in current and applies the counts the server returns. It
 * first checks for a source JSON filename and a login, and shows a snackbar and stops if either is
 * missing. On success it copies the place with the new up and down counts into current and hands
 * the copy to onPlaceUpdated. It also launches a background refresh of live votes and delete-votes
 * on scope. On failure the error becomes a snackbar message. The voting flag is cleared on every
 * exit.
 */
package de.caltevio.app.ui.map

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.caltevio.app.BuildConfig
import de.caltevio.app.R
import de.caltevio.app.api.PlaceDeleteService
import de.caltevio.app.api.PlaceService
import de.caltevio.app.api.PlaceServiceError
import de.caltevio.app.api.PlaceVoteService
import de.caltevio.app.api.placeIdFromVoteKey
import de.caltevio.app.data.MapPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun sendDownVote(
    snackbarHostState: SnackbarHostState,
    context: Context,
    username: String,
    code: String,
    placeService: PlaceService,
    current: MutableState<MapPlace>,
    scope: CoroutineScope,
    onPlaceUpdated: (MapPlace) -> Unit,
    voteService: PlaceVoteService,
    votesLoading: MutableState<Boolean>,
    liveUpvotes: MutableState<Int?>,
    liveDownvotes: MutableState<Int?>,
    liveMyVote: MutableState<String?>,
    deleteService: PlaceDeleteService,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
    voting: MutableState<Boolean>,
) {
    // The early returns sit inside the try, so the finally block also clears voting when
    // validation fails.
    try {
        val jsonFile = current.value.sourceJsonFilename
        // Both null and whitespace-only filenames stop the vote before any request is sent.
        if (jsonFile.isNullOrBlank()) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_vote_no_country_json))
            return
        }
        if (username.isBlank() || code.isBlank()) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_vote_need_login))
            return
        }
        val backendId = placeIdFromVoteKey(current.value.voteKey)
        if (BuildConfig.DEBUG) Log.d("PlaceDetail", "Sending DOWN-Vote request for: $backendId")

        // The success value is destructured as (up, down). Server errors show their own message,
        // network errors show the exception text or a fallback, and any other error shows a
        // generic failure string.
        placeService.submitVote(backendId, jsonFile, username, code, "down").fold(
            onSuccess = { (up, down) ->
                if (BuildConfig.DEBUG) {
                    Log.d("PlaceDetail", "DOWN-Vote SUCCESS: Server returned up=$up, down=$down")
                    Log.d("PlaceDetail", "Current before update: up=${current.value.upvoteCount}, down=${current.value.downvoteCount}")
                }
                // Refresh live vote and delete-vote counts in the background
                scope.launch {
                    // launch returns at once, so the copy into current below happens without
                    // waiting for this refresh to finish.
                    refreshVotesAndDeleteVotes(
                        username = username,
                        code = code,
                        voteService = voteService,
                        current = current,
                        votesLoading = votesLoading,
                        liveUpvotes = liveUpvotes,
                        liveDownvotes = liveDownvotes,
                        liveMyVote = liveMyVote,
                        deleteService = deleteService,
                        deleteVotesLoading = deleteVotesLoading,
                        liveDeleteVotes = liveDeleteVotes,
                    )
                }
                val updated = current.value.copy(upvoteCount = up, downvoteCount = down)
                current.value = updated
                onPlaceUpdated(updated)
            },
            onFailure = { err ->
                val msg = when (err) {
                    is PlaceServiceError.ServerError -> err.msg
                    is PlaceServiceError.Network -> err.error.localizedMessage ?: context.getString(R.string.auth_error_network)
                    else -> context.getString(R.string.place_vote_failed)
                }
                snackbarHostState.showSnackbar(msg)
            },
        )
    } finally {
        if (BuildConfig.DEBUG) Log.d("PlaceDetail", "DOWN-Vote finished, voting = false")
        // This also runs if submitVote or showSnackbar throws, so the flag is never left set.
        voting.value = false
    }
}
