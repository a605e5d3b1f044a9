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

/**
 * Sends an "up" vote for the current place and, on success, stores the returned counts in current
 * and passes the updated place to onPlaceUpdated.
 */
private suspend fun submitUpVote(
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
    liveUpvotes: MutableState<Int>,
    liveDownvotes: MutableState<Int>,
    liveMyVote: MutableState<String>,
    deleteService: PlaceDeleteService,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int>,
    voting: MutableState<Boolean>,
) {
    try {
        // A blank filename is treated the same as a missing one.
        val jsonFile = current.value.sourceJsonFilename?.takeIf { it.isNotBlank() }
        if (jsonFile == null) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_vote_no_country_json))
            return
        }
        // Checked after the JSON file, so a missing file is reported before a missing login.
        if (username.isBlank() || code.isBlank()) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_vote_need_login))
            return
        }
        val placeId = placeIdFromVoteKey(current.value.voteKey)
        if (BuildConfig.DEBUG) Log.d("PlaceDetail", "Sending UP-Vote request for: $placeId")
        placeService.submitVote(placeId, jsonFile, username, code, "up").fold(
            onSuccess = { (up, down) ->
                if (BuildConfig.DEBUG) {
                    Log.d("PlaceDetail", "UP-Vote SUCCESS: Server returned up=$up, down=$down")
                    Log.d(
                        "PlaceDetail",
                        "Current before update: up=${current.value.upvoteCount}, down=${current.value.downvoteCount}",
                    )
                }
                // Reload vote and delete-vote counts from the server in the background
                scope.launch {
                    refreshVotesFromServer(
                        username,
                        code,
                        voteService,
                        current,
                        votesLoading,
                        liveUpvotes,
                        liveDownvotes,
                        liveMyVote,
                    )
                    // Runs only after the vote refresh returns, because both calls share one
                    // coroutine.
                    refreshDeleteVotesFromServer(deleteService, current, deleteVotesLoading, liveDeleteVotes)
                }
                val updated =
                    current.value.copy(
                        upvoteCount = up,
                        downvoteCount = down,
                    )
                current.value = updated
                onPlaceUpdated(updated)
            },
            onFailure = { e ->
                val msg =
                    when (e) {
                        is PlaceServiceError.ServerError -> e.msg
                        is PlaceServiceError.Network -> e.error.localizedMessage ?: context.getString(R.string.auth_error_network)
                        else -> context.getString(R.string.place_vote_failed)
                    }
                snackbarHostState.showSnackbar(msg)
            },
        )
    } finally {
        if (BuildConfig.DEBUG) {
            Log.d("PlaceDetail", "UP-Vote finished, voting = false")
        }
        // Runs on every exit, including the early returns and failures, so the voting flag is
        // always cleared once this call ends.
        voting.value = false
    }
}
