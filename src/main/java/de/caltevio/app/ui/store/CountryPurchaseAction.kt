/*
 * Zero-argument callback that starts the purchase flow for its fixed country.
 */
package de.caltevio.app.ui.store

internal class CountryPurchaseAction(
    private val launchPurchaseFlow: (String) -> Unit,
    private val country: String
) : () -> Unit {
    override fun invoke() = launchPurchaseFlow(country)
}
