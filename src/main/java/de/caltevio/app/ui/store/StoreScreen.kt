/*
 * Builds the store screen, which lists packages and countries, buys them through Play Billing,
 * redeems coupons and looks up a place by its Global-ID. The country list loads once, and a
 * billing connection lives exactly as long as the screen. Each purchase starts in
 * launchPurchaseFlow, which notes the country in pendingPurchaseCountry. When billing reports a
 * bought purchase, the state holders are passed to applyPurchase. localKmz holds the unlocked-maps
 * list and is shared by the country rows and CouponSection, so an unlock written there shows as
 * owned in both.
 */
package de.caltevio.app.ui.store

import android.app.Activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import de.caltevio.app.BuildConfig
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError
import de.caltevio.app.api.GlobalIdCountryResult
import de.caltevio.app.data.StoreCountryHelpers
import de.caltevio.app.data.StoreMetaPackages
import de.caltevio.app.prefs.SessionPrefs

import kotlinx.coroutines.launch

/** Fehlertext eines AccountService-Aufrufs für die Anzeige. */
internal fun accountErrorToString(e: Throwable): String = when (e) {
    is AccountServiceError.ServerError -> e.msg
    is AccountServiceError.Network -> e.error.message ?: e.error.toString()
    is AccountServiceError -> e::class.simpleName.orEmpty()
    else -> e.message ?: e.toString()
}

/**
 * Store: Pakete und Länder (Besitz, Preis pro Karte, Kauf über Play Billing), Gutschein einlösen
 * und Suche eines Orts über seine Global-ID (Zahl ins Suchfeld).
 */
@Composable
fun StoreScreen(
    sessionPrefs: SessionPrefs,
    onClose: () -> Unit,
    accountService: AccountService = AccountService(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved login data wins over the session values, and each falls back to "" when neither is
    // set; u and c are only handed to CouponSection.
    val u = (sessionPrefs.savedUsername ?: sessionPrefs.username).orEmpty()
    val c = (sessionPrefs.savedCode ?: sessionPrefs.sessionCode).orEmpty()
    // stringResource is composable, so both texts are resolved here for use inside the billing
    // callbacks and click lambdas, which cannot call it.
    val purchaseErrorStr = stringResource(R.string.store_purchase_error)
    val notFoundStr = stringResource(R.string.store_global_id_not_found)

    var countries by remember { mutableStateOf<List<String>?>(null) }
    // Seeded once from the prefs; remember keeps this value across recompositions, so only writes
    // to localKmz itself update the owned badges.
    val localKmz = remember { mutableStateOf(sessionPrefs.freigeschalteteKmz) }
    val billing = remember { mutableStateOf<PlayBillingCountryPurchase?>(null) }
    val pendingPurchaseCountry = remember { mutableStateOf<String?>(null) }
    // While true, every buy button is disabled through canBuy and a small spinner shows in the
    // header item.
    val serverUnlockPending = remember { mutableStateOf(false) }
    val purchaseSuccess = remember { mutableStateOf(false) }
    val purchaseError = remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var globalIdResult by remember { mutableStateOf<GlobalIdCountryResult?>(null) }
    var globalIdError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list is fetched once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { countries = accountService.fetchCountries() }

    // One billing instance per screen visit: it is created and connected on entry, and onDispose
    // ends the connection, which also clears PlayBillingCountryPurchase.active when it still
    // points to this instance.
    DisposableEffect(Unit) {
        val b = PlayBillingCountryPurchase(
            context,
            onPurchased = { purchase ->
                // Das Land kommt mit dem Kauf zurück, auch wenn der Kauf erst später abgeschlossen wird
                purchase.accountIdentifiers?.obfuscatedProfileId?.let { pendingPurchaseCountry.value = it }
                scope.launch {
                    // onPurchased comes from a billing callback, so the follow-up runs in the
                    // screen's coroutine scope, which is cancelled when the screen leaves
                    // composition.
                    applyPurchase(
                        sessionPrefs, accountService, pendingPurchaseCountry, serverUnlockPending, billing,
                        purchase, localKmz, purchaseSuccess, purchaseError
                    )
                }
            },
            onFailed = {
                pendingPurchaseCountry.value = null
                purchaseError.value = purchaseErrorStr
            }
        )
        // Published before connect(), so the UI already sees CONNECTING while setup is still
        // running.
        billing.value = b
        b.connect()
        onDispose { b.endConnection() }
    }

    // Eine Zahl im Suchfeld ist eine Global-ID: Land und Karte des Orts nachschlagen
    LaunchedEffect(query) {
        // LaunchedEffect(query) restarts on every keystroke and cancels the previous lookup;
        // clearing first keeps an old hit or error from staying on screen for the new text.
        globalIdResult = null
        globalIdError = null
        // Only a whole number after trimming triggers a lookup: " 42 " queries id 42, while "Ber"
        // or "4a" stop here with both results cleared.
        val id = query.trim().toIntOrNull() ?: return@LaunchedEffect
        // The server message "not_found" becomes the localized text, and every other failure is
        // shown through accountErrorToString.
        accountService.findCountryByGlobalId(id)
            .onSuccess { globalIdResult = it }
            .onFailure { e ->
                globalIdError = if ((e as? AccountServiceError.ServerError)?.msg == "not_found") notFoundStr
                else accountErrorToString(e)
            }
    }

    // Old feedback is cleared and the country is noted before the Play dialog opens.
    // launchPurchaseFlow returns false while productDetails is missing, so the pending country is
    // reverted when billing is not READY, when the context is not an Activity or when Play refuses
    // the launch.
    val launchPurchaseFlow: (String) -> Unit = { country ->
        purchaseSuccess.value = false
        purchaseError.value = null
        pendingPurchaseCountry.value = country
        val activity = context as? Activity
        if (activity == null || billing.value?.launchPurchaseFlow(activity, country) != true) {
            pendingPurchaseCountry.value = null
            purchaseError.value = purchaseErrorStr
        }
    }

    val all = countries.orEmpty()
    val owned = StoreCountryHelpers.ownedNameSet(localKmz.value)
    // Mit einem Global-ID-Treffer zeigt die Liste dessen Land
    val filter = globalIdResult?.countryName ?: query.trim().takeIf { it.toIntOrNull() == null }.orEmpty()
    // The pair is destructured as packages first and plain countries second; both halves already
    // respect the search filter.
    val (packages, normal) = StoreMetaPackages.partitionCountries(all.filter { it.contains(filter, ignoreCase = true) })
    // Price per map depends on the user's country, and an unknown country is passed as "".
    val (symbol, amount) = StoreCountryHelpers.offlinePricePerMap(sessionPrefs.userCountry.orEmpty())
    val price = StoreCountryHelpers.formatOfflinePrice(symbol, amount)
    val billingState = billing.value?.state
    // Buying needs a connected product and no unlock in progress, so CONNECTING, UNAVAILABLE and a
    // pending unlock all disable the buttons.
    val canBuy = billingState == PlayBillingCountryPurchase.State.READY && !serverUnlockPending.value

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(stringResource(R.string.store_title)) },
                navigationIcon = {
                    TextButton(onClick = onClose) { Text(stringResource(R.string.legal_close)) }
                },
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(stringResource(R.string.store_hero_title), style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(R.string.store_hero_body), style = MaterialTheme.typography.bodyMedium)
                    if (BuildConfig.DEBUG) {
                        Text(
                            stringResource(R.string.store_billing_debug_banner),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    if (billingState == PlayBillingCountryPurchase.State.UNAVAILABLE) {
                        Text(stringResource(R.string.store_billing_unavailable), color = MaterialTheme.colorScheme.error)
                        Text(
                            stringResource(R.string.store_billing_buy_disabled_explain),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (serverUnlockPending.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                    if (purchaseSuccess.value) {
                        Text(stringResource(R.string.store_purchase_success), color = MaterialTheme.colorScheme.primary)
                    }
                    purchaseError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = { Text(stringResource(R.string.store_search_label)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    globalIdResult?.let {
                        Text(stringResource(R.string.store_global_id_result, it.countryName))
                        if (it.file.isNotEmpty()) Text(stringResource(R.string.store_global_id_file, it.file))
                    }
                    globalIdError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The count uses all, the unfiltered list, so it does not shrink while
                    // searching.
                    if (countries == null) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                    } else {
                        Text(
                            stringResource(R.string.store_entries_loaded, all.size),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The packages heading is skipped entirely when the filtered list has no packages.
                if (packages.isNotEmpty()) {
                    item {
                        Text(stringResource(R.string.store_packages_heading), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.store_packages_api_note), style = MaterialTheme.typography.bodySmall)
                    }
                    items(packages) { pkg ->
                        StoreItemRow(
                            title = "${StoreMetaPackages.flagEmoji(pkg)} $pkg",
                            subtitle = StoreMetaPackages.descriptionResId(pkg)?.let { stringResource(it) },
                            owned = StoreCountryHelpers.isCountryOwned(pkg, owned),
                            canBuy = canBuy,
                            onBuy = PurchaseLaunchAction(launchPurchaseFlow, pkg),
                        )
                    }
                }
                item {
                    Text(stringResource(R.string.store_countries_heading), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.store_price_per_map, price), style = MaterialTheme.typography.bodySmall)
                }
                // Plain countries use the same owned set and canBuy as packages, but their flag
                // comes from flagForRegion.
                items(normal) { country ->
                    StoreItemRow(
                        title = "${StoreCountryHelpers.flagForRegion(country)} $country",
                        subtitle = null,
                        owned = StoreCountryHelpers.isCountryOwned(country, owned),
                        canBuy = canBuy,
                        onBuy = CountryPurchaseAction(launchPurchaseFlow, country),
                    )
                }
                item {
                    // CouponSection gets the unfiltered list, so its picker ignores the search
                    // field, and it gets the same localKmz state the rows read.
                    CouponSection(sessionPrefs, accountService, u, c, all, localKmz)
                }
            }
        }
    }
}

/**
 * Owned entries show a label instead of a button, so nothing already unlocked can be bought again
 * from this row.
 */
@Composable
private fun StoreItemRow(title: String, subtitle: String?, owned: Boolean, canBuy: Boolean, onBuy: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        if (owned) {
            Text(stringResource(R.string.store_owned), color = MaterialTheme.colorScheme.primary)
        } else {
            Button(onClick = onBuy, enabled = canBuy) { Text(stringResource(R.string.store_buy)) }
        }
    }
}

/** Gutschein prüfen, dann bis zu so viele Länder wählen, wie er Karten gibt, und einlösen. */
@Composable
private fun CouponSection(
    sessionPrefs: SessionPrefs,
    accountService: AccountService,
    u: String,
    c: String,
    all: List<String>,
    localKmz: MutableState<List<String>>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var couponCode by remember { mutableStateOf("") }
    val couponChecking = remember { mutableStateOf(false) }
    val couponRedeeming = remember { mutableStateOf(false) }
    val couponError = remember { mutableStateOf<String?>(null) }
    // Passed to validateCoupon and redeemCoupon; the picker link only appears while it is above
    // zero.
    val validatedRedeemRemaining = remember { mutableStateOf<Int?>(null) }
    val showCouponPicker = remember { mutableStateOf(false) }
    val couponSelection = remember { mutableStateListOf<String>() }
    // Cleared on each new validation and filled from the prefs after a redeem that leaves the
    // selection empty.
    var couponMapsLeft by remember { mutableStateOf<Int?>(null) }
    val remaining = validatedRedeemRemaining.value

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.store_coupon_section), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = couponCode,
            onValueChange = { couponCode = it },
            label = { Text(stringResource(R.string.store_coupon_field_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled for a blank code and while a check is running, so only one validation runs at a
        // time.
        Button(
            onClick = {
                couponMapsLeft = null
                scope.launch {
                    validateCoupon(
                        accountService, u, c, couponCode, couponChecking, couponError, context,
                        validatedRedeemRemaining
                    )
                }
            },
            enabled = couponCode.isNotBlank() && !couponChecking.value,
        ) { Text(stringResource(R.string.store_coupon_validate)) }
        // null (not validated) and 0 both hide the count and the picker link.
        if (remaining != null && remaining > 0) {
            Text(stringResource(R.string.store_coupon_valid_maps, remaining))
            TextButton(onClick = { showCouponPicker.value = true }) {
                Text(stringResource(R.string.store_coupon_pick_title))
            }
        }
        couponMapsLeft?.let { Text(stringResource(R.string.store_coupon_maps_remaining, it)) }
        couponError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // remaining is re-checked because the dialog text and the selection limit need a value.
    if (showCouponPicker.value && remaining != null) {
        // Pakete gibt es nicht per Gutschein; bereits freigeschaltete Länder fallen weg
        val owned = StoreCountryHelpers.ownedNameSet(localKmz.value)
        // The second half of partitionCountries holds the plain countries, and owned ones are
        // removed using the same isCountryOwned test as the store rows.
        val pickable = StoreMetaPackages.partitionCountries(all).second
            .filterNot { StoreCountryHelpers.isCountryOwned(it, owned) }
        AlertDialog(
            onDismissRequest = { showCouponPicker.value = false },
            title = { Text(stringResource(R.string.store_coupon_pick_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.store_coupon_pick_n, remaining))
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(pickable) { country ->
                            Row(
                                Modifier.fillMaxWidth().toggleable(
                                    value = country in couponSelection,
                                    role = Role.Checkbox,
                                    onValueChange = CouponSelectionToggle(couponSelection, remaining, country),
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onCheckedChange is null, so the row's toggleable alone handles
                                // taps and each tap toggles the country once.
                                Checkbox(checked = country in couponSelection, onCheckedChange = null)
                                Text("${StoreCountryHelpers.flagForRegion(country)} $country")
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        couponError.value = null
                        scope.launch {
                            // redeemCoupon suspends until it is done. If it returns with the
                            // selection still filled, for example after an error, couponMapsLeft
                            // keeps its old value.
                            redeemCoupon(
                                accountService, u, c, couponCode, couponSelection, couponRedeeming, sessionPrefs,
                                localKmz, validatedRedeemRemaining, showCouponPicker, couponError
                            )
                            // Nach dem Einlösen ist die Auswahl geleert
                            if (couponSelection.isEmpty()) couponMapsLeft = sessionPrefs.couponMapsRemaining
                        }
                    },
                    enabled = couponSelection.isNotEmpty() && !couponRedeeming.value,
                ) { Text(stringResource(R.string.store_coupon_redeem)) }
            },
            dismissButton = {
                TextButton(onClick = { showCouponPicker.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
