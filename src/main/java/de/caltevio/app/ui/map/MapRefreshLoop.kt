/*
 * Background refresh loop for the map's places. It runs until its coroutine is cancelled. On each
 * pass it refreshes only if NetworkSyncManager allows syncing, tagging the sync as "map-refresh".
 */
package de.caltevio.app.ui.map

import de.caltevio.app.api.AccountService
import de.caltevio.app.data.MapPlace
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.data.PlacesLoader
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.delay

internal suspend fun mapRefreshLoop(
    loader: PlacesLoader,
    user: String,
    pass: String,
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
    places: androidx.compose.runtime.MutableState<List<MapPlace>?>,
    loading: androidx.compose.runtime.MutableState<Boolean>
) {
    // Wait 30 seconds before the first refresh, then refresh every 30 seconds
    // whenever syncing is allowed.
    delay(30_000)
    while (true) {
        if (NetworkSyncManager.canSync()) {
            NetworkSyncManager.consumeSync("map-refresh")
            // The loading indicator is turned off, so these periodic refreshes happen without a
            // visible spinner.
            runMapRefresh(loader, user, pass, sessionPrefs, accountService, places, loading, showLoadingIndicator = false)
        }
        delay(30_000)
    }
}
