/*
 * Redeems a coupon code for the selected countries. The selection is sent to the account service,
 * and on success the returned unlocked list goes to prefs and local state, and the login session
 * is saved again with the coupon maps remaining. Success also clears the validated count, the
 * selection and the picker. Failure only clears couponRedeeming and sets couponError.
 */
package de.caltevio.app.ui.store

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs

internal suspend fun redeemCoupon(
    accountService: AccountService,
    u: String,
    c: String,
    code: String,
    couponSelection: SnapshotStateList<String>,
    couponRedeeming: MutableState<Boolean>,
    sessionPrefs: SessionPrefs,
    localKmz: MutableState<List<String>>,
    validatedRedeemRemaining: MutableState<Int?>,
    showCouponPicker: MutableState<Boolean>,
    couponError: MutableState<String?>
) {
    couponRedeeming.value = true
    // Copied so that later edits to the observable list don't change what is sent.
    val list = couponSelection.toList()
    accountService.redeemLostUrbexCoupon(u, c, code, list)
        .onSuccess { result ->
            sessionPrefs.freigeschalteteKmz = result.freigeschalteteKmz
            localKmz.value = result.freigeschalteteKmz
            sessionPrefs.saveLoginSessionSync(
                u,
                c,
                result.freigeschalteteKmz,
                sessionPrefs.userCountry,
                sessionPrefs.avatarBase64,
                result.losturbexCouponMapsRemaining
            )
            validatedRedeemRemaining.value = null
            couponSelection.clear()
            showCouponPicker.value = false
            couponRedeeming.value = false
        }
        .onFailure { couponRedeeming.value = false
            couponError.value = accountErrorToString(it)
        }
}
