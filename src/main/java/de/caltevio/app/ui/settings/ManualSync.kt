/*
 * Sends a manual-sync user action to NetworkSyncManager, waits a fixed time and then clears the
 * syncing flag.
 */
package de.caltevio.app.ui.settings

import android.util.Log

import androidx.compose.runtime.MutableState

import de.caltevio.app.data.NetworkSyncManager

import kotlinx.coroutines.delay

internal suspend fun runManualSync(syncing: MutableState<Boolean>) {
    try {
        Log.d("SettingsScreen", "🔄 Manueller Sync gestartet")
        NetworkSyncManager.onUserAction("manual-sync")
        // The two-second pause does not follow the sync itself, so the "completed" log only marks
        // the end of the wait.
        delay(2000)
        Log.d("SettingsScreen", "🔄 Manueller Sync abgeschlossen")
    } finally {
        // Cleared even when the coroutine is cancelled or the call throws.
        syncing.value = false
    }
}
