/*
 * Finishes a country purchase: it reads the pending country and stored credentials, asks the
 * account service to add that country, and on success writes the returned unlocked list to prefs
 * and local state, consumes the Play purchase and raises purchaseSuccess. serverUnlockPending
 * stays true only while the server call runs, and a failure is turned into text in purchaseError.
 */
package de.caltevio.app.ui.store

import androidx.compose.runtime.MutableState

import com.android.billingclient.api.Purchase

import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs

internal suspend fun applyPurchase(
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
    pendingPurchaseCountry: MutableState<String?>,
    serverUnlockPending: MutableState<Boolean>,
    billing: MutableState<PlayBillingCountryPurchase?>,
    purchase: com.android.billingclient.api.Purchase,
    localKmz: MutableState<List<String>>,
    purchaseSuccess: MutableState<Boolean>,
    purchaseError: MutableState<String?>
) {
    val country = pendingPurchaseCountry.value
    val u = sessionPrefs.savedUsername ?: sessionPrefs.username
    val c = sessionPrefs.savedCode ?: sessionPrefs.sessionCode
    // Saved credentials win over session ones; a missing country or a blank user or code ends
    // quietly and leaves the purchase unconsumed.
    if (country == null || u.isNullOrBlank() || c.isNullOrBlank()) {
        serverUnlockPending.value = false
        return
    }
    serverUnlockPending.value = true
    accountService.addCountry(u, c, country)
        .onSuccess { list ->
            sessionPrefs.freigeschalteteKmz = list
            localKmz.value = list
            // The purchase is consumed only after the server has unlocked the country
            (billing.value
                ?: throw UninitializedPropertyAccessException("lateinit property billing has not been initialized"))
                .consumePurchase(purchase) { }
            pendingPurchaseCountry.value = null
            serverUnlockPending.value = false
            purchaseSuccess.value = true
        }
        .onFailure {
            serverUnlockPending.value = false
            purchaseError.value = accountErrorToString(it)
        }
}
