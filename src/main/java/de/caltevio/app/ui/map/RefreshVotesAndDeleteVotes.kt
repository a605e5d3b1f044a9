/*
 * Refreshes a place's live vote counts and then its delete-vote counts, writing the results into
 * the caller's Compose state holders. Because this is a suspend function with two plain calls, the
 * delete-vote refresh starts only after the vote refresh has returned.
 */
package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import de.caltevio.app.api.PlaceDeleteService
import de.caltevio.app.api.PlaceVoteService
import de.caltevio.app.data.MapPlace

internal suspend fun refreshVotesAndDeleteVotes(
    username: String,
    code: String,
    voteService: PlaceVoteService,
    current: MutableState<MapPlace>,
    votesLoading: MutableState<Boolean>,
    liveUpvotes: MutableState<Int?>,
    liveDownvotes: MutableState<Int?>,
    liveMyVote: MutableState<String?>,
    deleteService: PlaceDeleteService,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
) {
    refreshVotesFromServer(
        username = username,
        code = code,
        voteService = voteService,
        current = current,
        votesLoading = votesLoading,
        liveUpvotes = liveUpvotes,
        liveDownvotes = liveDownvotes,
        liveMyVote = liveMyVote,
    )
    // The separate deleteVotesLoading flag is passed here as votesLoading, so the vote refresh and
    // the delete-vote refresh keep their own loading states.
    refreshDeleteVotesFromServer(
        deleteService = deleteService,
        current = current,
        votesLoading = deleteVotesLoading,
        liveDeleteVotes = liveDeleteVotes,
    )
}
