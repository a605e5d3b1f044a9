/*
 * Drives the signed-in app's store end to end under Robolectric against the test backend, and
 * separately checks the store's helper rules without any UI. Rule order 0 creates a fresh account
 * whose country is Deutschland and saves its session before rule order 1 launches MainActivity, so
 * every UI test starts with a session in place. Each UI test walks from the map through the
 * account overview to the store via openStore. It then acts through text and content-description
 * lookups and checks results on screen, in local prefs and on the server through a fresh login.
 * StoreRulesTest calls StoreCountryHelpers, StoreMetaPackages and CouponSelectionToggle directly.
 */
package de.caltevio.app

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import de.caltevio.app.api.AccountService
import de.caltevio.app.data.StoreCountryHelpers
import de.caltevio.app.data.StoreMetaPackages
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.store.CouponSelectionToggle
import de.caltevio.app.ui.store.PlayBillingCountryPurchase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Jobs 19-21: the store, opened from the account overview of the signed-in app (MainActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreFlowTest {
    /**
     * Password used to create the account, to save the session and for every later login in
     * serverKmz.
     */
    private val code = "secret1"
    private val me = TestBackend.newUsername("s")
    private val accounts = AccountService()
    /**
     * A getter, so each read constructs a new SessionPrefs over the application context instead of
     * holding one instance.
     */
    private val prefs get() = SessionPrefs(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Order 0 runs before the compose rule, so the account and its saved session exist before
     * MainActivity starts.
     */
    @get:Rule(order = 0)
    val signIn = object : ExternalResource() {
        override fun before() {
            // Read only for its side effect: the getter starts the backend once and sets the
            // base-URL property before AccountService makes its first request.
            TestBackend.baseUrl
            runBlocking {
                // The account's country Deutschland is why Deutschland counts as owned in the
                // first test; getOrThrow fails the rule, and so the test, if creation fails.
                accounts.createAccount(me, code, "Deutschland", "dog", "Rex", true, true).getOrThrow()
                TestBackend.saveSession(me, code)
            }
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves resource strings through the running activity, so expected texts match what the UI
     * renders.
     */
    private fun str(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)
    /**
     * Counts all matches instead of asserting, so it returns false rather than throwing and can
     * serve as a waitUntil condition; several matches also count as shown.
     */
    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Rechecks cond for up to 15 seconds and throws on timeout, because backend calls complete
     * asynchronously.
     */
    private fun waitFor(cond: () -> Boolean) = composeRule.waitUntil(15_000, cond)
    /**
     * onNodeWithText needs exactly one match, so the clicked text must be unique on screen.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()
    /**
     * Logs in afresh to read the server's unlocked list, independent of what the app stored
     * locally.
     */
    private fun serverKmz() = runBlocking { accounts.login(me, code).getOrThrow().freigeschalteteKmz }
    /**
     * Takes the last node with a scroll-to-node action and scrolls it until a node with this text
     * is composed, so rows not yet on screen can be asserted or clicked.
     */
    private fun scrollTo(text: String) =
        composeRule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    /** Map -> account overview -> store, as a user opens it; the seed data has 10 entries. */
    private fun openStore() {
        // Waits for the account button, which may not exist right after launch.
        waitFor { composeRule.onAllNodes(hasContentDescription(str(R.string.account_title))).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription(str(R.string.account_title)).performClick()
        waitFor { shows(str(R.string.open_store)) }
        // performScrollTo brings the button into view first, since clicking an off-screen node
        // fails.
        composeRule.onNodeWithText(str(R.string.open_store)).performScrollTo().performClick()
        // The loaded message with count 10 matches the seed data, so the list is complete before
        // the tests act on it.
        waitFor { shows(str(R.string.store_entries_loaded, 10)) }
    }

    @Test
    fun listsOwnedAndPricedItemsAndUnlocksAPurchaseDeliveredToTheListener() {
        openStore()
        // Billing is unavailable under Robolectric, which leaves the buy buttons disabled; the
        // purchase below is injected instead of bought.
        waitFor { shows(str(R.string.store_billing_unavailable)) }
        assertTrue(shows(str(R.string.store_billing_buy_disabled_explain)))
        assertTrue(shows("\uD83D\uDC51 VIP") && shows(str(R.string.store_meta_vip_desc)))

        // Nothing is paid here: the test hands Play Billing's listener a purchase of Schweiz itself.
        val purchase = Purchase(
            """{"orderId":"GPA.19","packageName":"de.caltevio.app","productId":"${BuildConfig.PLAY_PRODUCT_ID_COUNTRY}",
               "purchaseTime":1,"purchaseState":0,"purchaseToken":"tok-19","obfuscatedProfileId":"Schweiz","quantity":1}""",
            "signature"
        )
        // An OK result is passed alongside the purchase, as Play Billing reports a successful
        // purchase.
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // active is the listener the open store registered; !! fails the test if none is
        // registered. The call runs on the UI thread, where Play Billing delivers its callbacks.
        composeRule.runOnUiThread { PlayBillingCountryPurchase.active!!.onPurchasesUpdated(ok, listOf(purchase)) }
        waitFor { shows(str(R.string.store_purchase_success)) }
        // Checks both the server list and local prefs, so the purchase must have reached the
        // backend and been stored locally.
        assertTrue("Schweiz" in serverKmz() && "Schweiz" in prefs.freigeschalteteKmz)

        scrollTo("\uD83C\uDDE8\uD83C\uDDED Schweiz")
        // The €0.99 per-map price follows from the account's country Deutschland.
        assertTrue(shows(str(R.string.store_price_per_map, "€0.99")))
        // Deutschland (the account's country) and Schweiz are owned; the other buy buttons stay off
        assertEquals(2, composeRule.onAllNodesWithText(str(R.string.store_owned)).fetchSemanticsNodes().size)
        // assertAll also passes with no matching nodes; here every buy button still shown must be
        // disabled.
        composeRule.onAllNodesWithText(str(R.string.store_buy)).assertAll(isNotEnabled())
        // Consumption of the token is observed through Robolectric's captured log under the
        // store's TAG.
        assertTrue(ShadowLog.getLogsForTag(PlayBillingCountryPurchase.TAG).any { it.msg == "consume tok-19" })
    }

    @Test
    fun couponIsValidatedPickedUpToItsMapsAndRedeemed() {
        openStore()
        scrollTo(str(R.string.store_coupon_validate))
        // The field is found by its hint while empty; once it holds text, the next replacement
        // finds it by that text, NOPE.
        composeRule.onNodeWithText(str(R.string.store_coupon_field_hint)).performTextReplacement("NOPE")
        click(str(R.string.store_coupon_validate))
        waitFor { shows(str(R.string.store_coupon_invalid)) }
        composeRule.onNodeWithText("NOPE").performTextReplacement("URBEX3")
        click(str(R.string.store_coupon_validate))
        // The seed coupon URBEX3 grants three maps, shown in the valid message.
        waitFor { shows(str(R.string.store_coupon_valid_maps, 3)) }
        scrollTo(str(R.string.store_coupon_pick_title))
        click(str(R.string.store_coupon_pick_title))
        waitFor { shows(str(R.string.store_coupon_pick_n, 3)) }
        val picks = listOf("\uD83C\uDDE8\uD83C\uDDED Schweiz", "\uD83C\uDDEB\uD83C\uDDF7 Frankreich", "\uD83C\uDDEE\uD83C\uDDF9 Italien")
        val fourth = "\uD83C\uDDF5\uD83C\uDDF1 Polen"
        // Matching only toggleable nodes keeps a country's label elsewhere in the store list from
        // matching.
        fun pick(text: String) = composeRule.onNode(hasText(text) and isToggleable())
        (picks + fourth).forEach { pick(it).performClick() }
        // Three clicks fill the coupon's three maps; the fourth click is refused, so Polen stays
        // off.
        picks.forEach { pick(it).assertIsOn() }
        pick(fourth).assertIsOff()
        click(str(R.string.store_coupon_redeem))

        // Zero remaining means all three maps were spent.
        waitFor { shows(str(R.string.store_coupon_maps_remaining, 0)) }
        val unlocked = listOf("Schweiz", "Frankreich", "Italien")
        // On the server the three picks are unlocked and the refused Polen is not.
        assertTrue(serverKmz().containsAll(unlocked) && "Polen" !in serverKmz())
        assertTrue(prefs.freigeschalteteKmz.containsAll(unlocked))
        // Validating the same code once more now reports it exhausted.
        click(str(R.string.store_coupon_validate))
        waitFor { shows(str(R.string.store_coupon_exhausted)) }
    }

    @Test
    fun globalIdShowsItsCountryAndFile() {
        openStore()
        // Entering the global id 1001 makes the store show its country Deutschland and its file.
        composeRule.onNodeWithText(str(R.string.store_search_label)).performTextReplacement("1001")
        waitFor { shows(str(R.string.store_global_id_result, "Deutschland")) }
        assertTrue(shows(str(R.string.store_global_id_file, "Deutschland.json")))
        // An id absent from the seed data yields the not-found message.
        composeRule.onNodeWithText("1001").performTextReplacement("999999")
        waitFor { shows(str(R.string.store_global_id_not_found)) }
    }
}

/** The rules the store rests on. */
class StoreRulesTest {
    @Test
    fun owningACountryOwnsItsRegionsAndFileSpellings() {
        // Owned file names carry extensions and underscore or dash spellings.
        val owned = StoreCountryHelpers.ownedNameSet(listOf("Sachsen_Anhalt.json", "Belgien-Limburg.kmz"))
        // Each name must count as owned from those two files: the whole country Deutschland, a
        // lower-case region, a space spelling of the underscore file, Belgien, and another Belgien
        // region.
        for (name in listOf("Deutschland", "bayern", "Sachsen Anhalt", "Belgien", "Belgien-Namur")) {
            assertTrue(name, StoreCountryHelpers.isCountryOwned(name, owned))
        }
        assertFalse(StoreCountryHelpers.isCountryOwned("Österreich", owned))
        // A blank name is never owned.
        assertFalse(StoreCountryHelpers.isCountryOwned(" ", owned))
    }

    @Test
    fun metaPackagesComeFirstInTheirOwnOrder() {
        // Meta packages come first in the fixed order vip, Weltweit, Europa whatever their input
        // order; other countries keep their input order.
        assertEquals(
            listOf("vip", "Weltweit", "Europa") to listOf("Deutschland", "Polen"),
            StoreMetaPackages.partitionCountries(listOf("Europa", "Deutschland", "Weltweit", "Polen", "vip"))
        )
    }

    @Test
    fun pricePerMapFollowsTheUserCountry() {
        // The country picks currency and price; an empty or unknown country falls back to euro at
        // 0.99.
        assertEquals("CHF" to 0.95, StoreCountryHelpers.offlinePricePerMap("Schweiz"))
        assertEquals("$" to 1.09, StoreCountryHelpers.offlinePricePerMap("USA (Ost)"))
        assertEquals("€" to 0.99, StoreCountryHelpers.offlinePricePerMap(""))
        assertEquals("€" to 0.99, StoreCountryHelpers.offlinePricePerMap("Mars"))
    }

    @Test
    fun couponPickStopsAtItsMaps() {
        val picked = mutableStateListOf<String>()
        // Each call builds a toggle for one item with limit 2 and invokes it with true; A and B
        // fit, C is refused.
        for (c in listOf("A", "B", "C")) CouponSelectionToggle(picked, 2, c)(true)
        assertEquals(listOf("A", "B"), picked.toList())
        // Unticking A frees a slot, so C then fits and is appended after B.
        CouponSelectionToggle(picked, 2, "A")(false)
        CouponSelectionToggle(picked, 2, "C")(true)
        assertEquals(listOf("B", "C"), picked.toList())
    }
}
