/*
 * Checks a coupon code with the account service before it is redeemed. The remaining redemption
 * count goes to validatedRedeemRemaining and any user-facing message goes to couponError.
 * couponChecking is true only while the call runs, and the previous error is cleared first.
 */
package de.caltevio.app.ui.store

import android.content.Context

import androidx.compose.runtime.MutableState

import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError

internal suspend fun validateCoupon(
    accountService: AccountService,
    u: String,
    c: String,
    code: String,
    couponChecking: MutableState<Boolean>,
    couponError: MutableState<String?>,
    context: Context,
    validatedRedeemRemaining: MutableState<Int?>
) {
    couponChecking.value = true
    couponError.value = null
    accountService.validateLostUrbexCoupon(u, c, code)
        .onSuccess { rem ->
            validatedRedeemRemaining.value = rem
            couponChecking.value = false
            // A valid code with zero or fewer uses left keeps its count but still shows the
            // exhausted message.
            if (rem <= 0) {
                couponError.value = context.getString(R.string.store_coupon_exhausted)
            }
        }
        .onFailure { e ->
            couponChecking.value = false
            validatedRedeemRemaining.value = null
            val serverError = e as? AccountServiceError.ServerError
            couponError.value =
                if (serverError?.msg == "invalid_coupon")
                    context.getString(R.string.store_coupon_invalid)
                else
                    accountErrorToString(e)
        }
}
