package de.caltevio.app.ui.store

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

import de.caltevio.app.BuildConfig

/**
 * Play-Billing für das eine Verbrauchsprodukt [BuildConfig.PLAY_PRODUCT_ID_COUNTRY]: ein Kauf schaltet
 * ein Land (oder Paket) frei. Das Land reist als obfuscatedProfileId mit dem Kauf.
 * Freigeschaltet wird nur über [onPurchased] mit einem gekauften [Purchase] aus Play Billing.
 */
class PlayBillingCountryPurchase(
    context: Context,
    private val onPurchased: (Purchase) -> Unit,
    private val onFailed: () -> Unit,
) : PurchasesUpdatedListener {

    enum class State { CONNECTING, READY, UNAVAILABLE }

    /** Compose-State: der Store zeigt danach Kaufknöpfe oder den Hinweis "nicht verfügbar". */
    var state by mutableStateOf(State.CONNECTING)
        private set

    private var productDetails: ProductDetails? = null

    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Verbindet und fragt das Produkt ab; ohne Play Store endet das in UNAVAILABLE. */
    fun connect() {
        // Eine Verbindung zur Zeit (Empfehlung von Play Billing), sonst kommen Käufe doppelt an
        active = this
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Billing setup: ${result.responseCode} ${result.debugMessage}")
                    state = State.UNAVAILABLE
                    return
                }
                queryProduct()
            }

            override fun onBillingServiceDisconnected() {
                state = State.UNAVAILABLE
            }
        })
    }

    private fun queryProduct() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(BuildConfig.PLAY_PRODUCT_ID_COUNTRY)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        client.queryProductDetailsAsync(params) { result, list ->
            productDetails = list.firstOrNull()
            state = if (result.responseCode == BillingClient.BillingResponseCode.OK && productDetails != null)
                State.READY else State.UNAVAILABLE
        }
    }

    /** Startet den Kauf-Dialog von Play für [country]; false, wenn Billing nicht bereit ist. */
    fun launchPurchaseFlow(activity: Activity, country: String): Boolean {
        val details = productDetails ?: return false
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            )
            .setObfuscatedProfileId(country)
            .build()
        return client.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty()
                // Ausstehende (PENDING) Käufe schalten nichts frei
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { BuildConfig.PLAY_PRODUCT_ID_COUNTRY in it.products }
                .forEach(onPurchased)
            BillingClient.BillingResponseCode.USER_CANCELED -> Unit
            else -> onFailed()
        }
    }

    /** Verbraucht den Kauf, damit dasselbe Produkt für das nächste Land wieder gekauft werden kann. */
    fun consumePurchase(purchase: Purchase, onDone: (Boolean) -> Unit) {
        Log.i(TAG, "consume ${purchase.purchaseToken}")
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.consumeAsync(params) { result, _ ->
            Log.i(TAG, "consume ${purchase.purchaseToken}: ${result.responseCode}")
            onDone(result.responseCode == BillingClient.BillingResponseCode.OK)
        }
    }

    fun endConnection() {
        if (active === this) active = null
        client.endConnection()
    }

    companion object {
        const val TAG = "PlayBilling"

        /** Die verbundene Instanz (der offene Store). */
        @Volatile
        var active: PlayBillingCountryPurchase? = null
            private set
    }
}
