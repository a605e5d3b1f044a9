/*
 * Checkbox-style callback that adds or removes one country in a shared coupon selection list.
 */
package de.caltevio.app.ui.store

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CouponSelectionToggle(
    private val couponSelection: SnapshotStateList<String>,
    private val maxPick: Int,
    private val country: String
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) {
            // Turning on does nothing once the list already holds maxPick entries.
            if (couponSelection.size < maxPick) couponSelection.add(country)
        } else {
            couponSelection.remove(country)
        }
    }
}
