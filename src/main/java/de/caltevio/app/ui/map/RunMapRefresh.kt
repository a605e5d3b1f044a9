package de.caltevio.app.ui.map

import androidx.compose.runtime.MutableState
import de.caltevio.app.api.AccountService
import de.caltevio.app.data.MapPlace
import de.caltevio.app.data.PlacesLoader
import de.caltevio.app.prefs.SessionPrefs

/**
 * Holt die freigeschalteten Karten des Nutzers neu (Login-Antwort), lädt deren JSON nach userdata/
 * und setzt [places]. Ohne Server-Antwort gelten die gespeicherten Freischaltungen und der Cache.
 * Der Ladeindikator läuft nur bei [showLoadingIndicator].
 */
internal suspend fun runMapRefresh(
    loader: PlacesLoader,
    user: String,
    pass: String,
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
    places: MutableState<List<MapPlace>?>,
    loading: MutableState<Boolean>,
    showLoadingIndicator: Boolean,
) {
    if (showLoadingIndicator) loading.value = true
    try {
        accountService.login(user, pass).onSuccess { sessionPrefs.freigeschalteteKmz = it.freigeschalteteKmz }
        places.value = loader.syncAndLoadPlaces(sessionPrefs.freigeschalteteKmz, user, pass)
    } finally {
        if (showLoadingIndicator) loading.value = false
    }
}
