/*
 * Refreshes the map right away whenever NetworkSyncManager emits a user-action reason. Each reason
 * is logged first. A refresh happens only if syncing is allowed, and then runs after a short pause
 * without a loading indicator.
 */
package de.caltevio.app.ui.map

import android.util.Log
import de.caltevio.app.api.AccountService
import de.caltevio.app.data.MapPlace
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.data.PlacesLoader
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.delay

internal suspend fun watchUserActions(
    loader: PlacesLoader,
    user: String,
    pass: String,
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
    places: androidx.compose.runtime.MutableState<List<MapPlace>?>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    // Watch for user actions that should trigger an immediate refresh
    NetworkSyncManager.userActionTrigger.collect { reason ->
        Log.d("MapScreen", "User action '$reason' detected - triggering immediate refresh")
        // A trigger that arrives while syncing is not allowed is only logged and never retried
        // here.
        if (NetworkSyncManager.canSync()) {
            NetworkSyncManager.consumeSync("user-action-refresh")
            // collect handles one reason at a time, so the next trigger waits until this pause and
            // the refresh finish.
            delay(500)
            runMapRefresh(loader, user, pass, sessionPrefs, accountService, places, loading, showLoadingIndicator = false)
        }
    }
}
