package de.caltevio.app.data

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Netzwerk-Sync-Manager
 *
 * Limitiert Backend-Calls automatisch:
 * - Bei App-Start → erlaubt 3 Sync-Operationen
 * - Bei User-Interaktion → Counter zurücksetzen
 * - Nach 3 Syncs → nur noch bei User-Interaktion oder App-Neustart
 */
object NetworkSyncManager {

    private const val MAX_SYNC_ATTEMPTS = 3
    private const val TAG = "NetworkSyncManager"

    // Wie viele Sync-Operationen sind noch erlaubt?
    private val _syncAttemptsLeft = MutableStateFlow(MAX_SYNC_ATTEMPTS)
    val syncAttemptsLeft: StateFlow<Int> = _syncAttemptsLeft.asStateFlow()

    // Wurde der Sync-Modus deaktiviert?
    private val _isZeroNetworkMode = MutableStateFlow(false)
    val isZeroNetworkMode: StateFlow<Boolean> = _isZeroNetworkMode.asStateFlow()

    // Letzte User-Interaktion (Timestamp)
    private val _lastUserAction = MutableStateFlow(0L)
    val lastUserAction: StateFlow<Long> = _lastUserAction.asStateFlow()

    /**
     * Trigger für Sync bei User-Aktion.
     * replay=0, extraBufferCapacity=1.
     */
    private val _userActionTrigger = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val userActionTrigger: SharedFlow<String> = _userActionTrigger.asSharedFlow()

    /**
     * Prüft ob ein Sync-Call erlaubt ist (nicht verbraucht zählen!)
     */
    fun canSync(): Boolean {
        // Not read-only: with no attempts left this also switches on zero-network mode without
        // consuming anything.
        val canSync = _syncAttemptsLeft.value > 0
        if (!canSync && !_isZeroNetworkMode.value) {
            Log.d(TAG, "Entering Zero Network Mode - mobile data saving activated")
            _isZeroNetworkMode.value = true
        }
        return canSync
    }

    /**
     * Verbraucht einen Sync-Versuch explizit
     */
    fun consumeSync(operation: String) {
        if (!canSync()) {
            Log.d(TAG, "Sync blocked for '$operation' - Zero Network Mode active")
            return
        }
        val attemptsLeft = _syncAttemptsLeft.value - 1
        _syncAttemptsLeft.value = attemptsLeft
        Log.d(TAG, "Sync consumed for '$operation' - $attemptsLeft attempts left")

        // Starting from 3, counts go 2, 1, 0; the third consume enables zero-network mode and a
        // fourth is blocked until a reset.
        if (attemptsLeft <= 0) {
            _isZeroNetworkMode.value = true
            Log.d(TAG, "Zero Network Mode activated - no more automatic syncs")
        }
    }

    /**
     * Registriert eine User-Interaktion.
     * Setzt Sync-Counter zurück und feuert trigger auf SharedFlow.
     */
    fun onUserAction(action: String) {
        _lastUserAction.value = System.currentTimeMillis()
        _syncAttemptsLeft.value = MAX_SYNC_ATTEMPTS  // Reset bei User-Action!
        _isZeroNetworkMode.value = false
        // With replay 0 an action is lost when nobody collects, and tryEmit drops it when the
        // single buffer slot is taken; the counter reset above happens regardless.
        _userActionTrigger.tryEmit(action)

        Log.d(TAG, "User action '$action' - sync reactivated for $MAX_SYNC_ATTEMPTS attempts + refresh triggered")
    }

    /**
     * Wird beim App-Start aufgerufen - setzt alles zurück
     */
    fun onAppStart() {
        // Resets the counter like onUserAction but emits no trigger, so no refresh is requested
        // here.
        _syncAttemptsLeft.value = MAX_SYNC_ATTEMPTS
        _isZeroNetworkMode.value = false
        _lastUserAction.value = System.currentTimeMillis()
        Log.d(TAG, "App start - sync activated for $MAX_SYNC_ATTEMPTS attempts")
    }

    /**
     * Status-Info als Text
     */
    fun getStatus(): String {
        val attempts = _syncAttemptsLeft.value
        val zeroMode = _isZeroNetworkMode.value
        return "Sync: $attempts/$MAX_SYNC_ATTEMPTS, ZeroMode: $zeroMode"
    }
}
