/*
 * Zero-argument callback that launches the purchase flow for a fixed pkg.
 */
package de.caltevio.app.ui.store

internal class PurchaseLaunchAction(
    private val launchPurchaseFlow: (String) -> Unit,
    private val pkg: String
) : () -> Unit {
    override fun invoke() = launchPurchaseFlow(pkg)
}
