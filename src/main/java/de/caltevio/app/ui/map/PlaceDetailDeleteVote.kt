/*
 * Submits a delete vote for a map place through the ID-based service and tells the user the
 * outcome in a snackbar. It first checks that the place has a source JSON filename. It then turns
 * failures into localized messages. On success it either removes the place locally and dismisses
 * the view, or refreshes the live delete-vote count and shows it. It writes shared Compose state
 * (the loading flag and vote count) and clears deletingPlace in its finally block, including on
 * early returns.
 */
package de.caltevio.app.ui.map

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.caltevio.app.BuildConfig
import de.caltevio.app.R
import de.caltevio.app.api.PlaceDeleteByIdService
import de.caltevio.app.api.PlaceServiceError
import de.caltevio.app.data.MapPlace
import de.caltevio.app.data.NetworkSyncManager
import kotlinx.coroutines.delay

/** Sendet eine Lösch-Stimme für den Marker per ID und zeigt das Ergebnis als Snackbar an. */
internal suspend fun deleteVoteOnServer(
    snackbarHostState: SnackbarHostState,
    context: Context,
    deleteByIdService: PlaceDeleteByIdService,
    globalId: Int,
    username: String,
    code: String,
    current: MutableState<MapPlace>,
    onPlaceDeleted: ((MapPlace) -> Unit)?,
    onDismiss: () -> Unit,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
    deletingPlace: MutableState<Boolean>,
) {
    try {
        val jsonFilename = current.value.sourceJsonFilename
        // A null or blank filename ends the call here with a snackbar, before the service is
        // contacted.
        if (jsonFilename.isNullOrBlank()) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_snackbar_no_country_json_short))
            return
        }

        // Delete-Vote über ID-basierte API
        val result = deleteByIdService.submitDeleteVote(
            globalId,  // global_id für Duplicate-Detection
            jsonFilename,
            username,
            code
        )

        if (result.isFailure) {
            // isFailure guarantees a non-null exception, so the !! cannot throw here.
            val exception = result.exceptionOrNull()!!
            val errorMessage = if (exception is PlaceServiceError.ServerError) {
                when {
                    exception.msg.contains("daily_limit_exceeded") -> {
                        // Parse Error für bessere Meldung
                        val votesToday = try {
                            val errorJson = exception.msg
                            // Takes the text between `votesToday":` and the next comma, so a
                            // message containing `"votesToday":3,` yields 3. If the marker is
                            // missing, substringAfter returns the whole message, toIntOrNull fails
                            // and 7 is used. A value followed by `}` instead of a comma also falls
                            // back to 7.
                            val votesStr = errorJson.substringAfter("votesToday\":").substringBefore(",")
                            votesStr.toIntOrNull() ?: 7
                        } catch (_: Exception) { 7 }
                        context.getString(R.string.place_snackbar_delete_daily_limit, votesToday)
                    }
                    // This is checked after the daily limit, so a message containing both markers
                    // shows the limit text.
                    exception.msg.contains("already_voted") -> {
                        context.getString(R.string.place_snackbar_delete_already_voted)
                    }
                    else -> exception.msg
                }
            } else {
                // Errors that are not server errors get a generic text instead of their own
                // message.
                context.getString(R.string.place_snackbar_delete_vote_failed)
            }
            snackbarHostState.showSnackbar(errorMessage)
            return
        }

        val (success, deleted) = result.getOrThrow()

        if (BuildConfig.DEBUG) Log.d("PlaceDetail", "Delete-Vote SUCCESS: success=$success, deleted=$deleted, globalId=$globalId")

        // NetworkSyncManager informieren
        NetworkSyncManager.onUserAction("delete-vote")

        // deleted is checked before success. If both are false, no snackbar appears and only the
        // finally block runs.
        if (deleted) {
            if (BuildConfig.DEBUG) Log.d("PlaceDetail", "🗑️ Marker wurde gelöscht (2/2) - lokales Löschen + Sync-Backup")
            // showSnackbar suspends until the snackbar is dismissed, so the deletion callback and
            // onDismiss run only after that.
            snackbarHostState.showSnackbar(context.getString(R.string.place_snackbar_marker_deleted))

            // Direkt callback triggern für sofortiges lokales Löschen
            // NetworkSyncManager läuft parallel als Backup für Serversync
            onPlaceDeleted?.invoke(current.value)

            if (BuildConfig.DEBUG) Log.d("PlaceDetail", "🗑️ Marker lokal gelöscht - NetworkSync läuft als Backup")
            delay(150)

            onDismiss()
        } else if (success) {
            // The refreshed vote count is passed into the recorded-vote message.
            refreshDeleteVotesByIdFromServer(
                deleteByIdService,
                current,
                deleteVotesLoading,
                liveDeleteVotes,
            ).let { votes ->
                snackbarHostState.showSnackbar(
                    context.getString(
                        R.string.place_snackbar_delete_vote_recorded,
                        votes,
                    ),
                )
            }
        }
    } finally {
        // This resets the flag on every exit path, including failures and thrown exceptions.
        deletingPlace.value = false
    }
}
