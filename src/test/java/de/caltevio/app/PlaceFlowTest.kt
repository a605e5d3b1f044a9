/*
 * Tests place details and adding a place through the signed-in app, and in PlaceRulesTest the
 * rules behind them, called directly. Before each UI test the signIn rule saves the session of an
 * account made with newAccount and creates one place for it in Niederlande.json; then composeRule
 * starts MainActivity. UI steps are confirmed on the server through the place services: votes,
 * images, the place chat and deletion. PlaceRulesTest runs the vote, delete-vote and add-place
 * functions against a real SnackbarHostState and reads the single message each shows through
 * snackbarOf. The file-level helpers at the end create accounts, places, MapPlace values and PNG
 * files for both classes.
 */
package de.caltevio.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.PlaceCreateService
import de.caltevio.app.api.PlaceDeleteByIdService
import de.caltevio.app.api.PlaceDeleteService
import de.caltevio.app.api.PlaceImageService
import de.caltevio.app.api.PlaceService
import de.caltevio.app.api.PlaceVoteService
import de.caltevio.app.api.placeIdFromVoteKey
import de.caltevio.app.data.MapPlace
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.map.AddPlaceSubmitAction
import de.caltevio.app.ui.map.deleteVoteOnServer
import de.caltevio.app.ui.map.sendDownVote
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 9-10: place details and adding a place, from the signed-in app (MainActivity), plus their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceFlowTest {
    /**
     * Property initialisers run when the instance is built, before any rule, so the account exists
     * before signIn saves its session.
     */
    private val me = newAccount()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val signIn = object : ExternalResource() {
        override fun before() {
            runBlocking {
                TestBackend.saveSession(me, code)
                // The place the job-9 test opens, at latitude 52.1 and longitude 5.1.
                createPlace(me, "Ruine $me", 52.1)
            }
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)
    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(cond: () -> Boolean) = composeRule.waitUntil(15_000, cond)
    /** Waits for a snackbar, then lets it time out: the test clock does not run on its own. */
    private fun sawSnackbar(text: String) {
        waitFor { shows(text) }
        // The 5 s advance carries the snackbar past its display time, so a following one can show.
        composeRule.mainClock.advanceTimeBy(5_000)
    }
    /**
     * performScrollTo brings the node into view inside scrollable content before the click.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    private fun clickIcon(id: Int) = composeRule.onNodeWithContentDescription(str(id)).performScrollTo().performClick()
    /**
     * Depth-first search from the given view, returning the first MapView or null.
     */
    private fun mapView(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /** Answers the image picker the app started (GetContent) with a PNG file. */
    private fun pickImage() {
        val shadow = shadowOf(composeRule.activity)
        // Answers the activity's most recent launch-for-result with the PNG file's Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(pngFile()))
    }

    /**
     * Types into the map search field, found by its placeholder text.
     */
    private fun search(text: String) = composeRule.onNodeWithText(str(R.string.search_placeholder_map)).performTextReplacement(text)

    @Test
    fun job9_openPlaceVoteDeleteVoteUploadImageAndChat() {
        val name = "Ruine $me"
        waitFor { shows(str(R.string.search_placeholder_map)) }
        search(name)
        // The result is listed under the English name, which createPlace made by replacing Ruine
        // with Ruin.
        waitFor { shows("Ruin $me") }
        composeRule.onNodeWithText("Ruin $me").performClick()
        // English app: the English name and description
        waitFor { shows("Old ruin") }
        assertTrue(shows("${str(R.string.category)}: Bunkers") && shows(str(R.string.show_on_map)))
        // The server's place id is derived from name, latitude and longitude joined by bars, the
        // same values createPlace used.
        val pid = placeIdFromVoteKey("$name|52.1|5.1")
        // Returns up count, down count and the own vote for this user.
        fun votes() = runBlocking { PlaceVoteService().getCurrentVotes(pid, "Niederlande.json", me, code) }
        // Not voted yet: the server sends myVote as JSON null, which is no vote.
        assertEquals(Triple(0, 0, null), votes())

        clickIcon(R.string.place_cd_upvote)
        waitFor { votes() == Triple(1, 0, "up") }
        // A down vote replaces the up vote: the counts move from (1, 0) to (0, 1).
        clickIcon(R.string.place_cd_downvote)
        waitFor { votes() == Triple(0, 1, "down") }

        click(str(R.string.place_choose_photo))
        pickImage()
        // The upload starts once its "Uploading image (n KB)" snackbar has timed out.
        waitFor {
            composeRule.mainClock.advanceTimeBy(1_000)
            // Two images: the one createPlace uploaded and the one just picked; each check
            // advances the clock 1 s so the snackbar can time out.
            runBlocking { PlaceImageService().getCurrentImages(pid, "Niederlande.json", me, code) }.size == 2
        }
        sawSnackbar(str(R.string.place_snackbar_upload_success))

        // The place chat's input sits inside the details and is scrolled into view first.
        composeRule.onNodeWithText(str(R.string.chat_message_hint)).performScrollTo().performTextReplacement("Tor ist offen")
        click(str(R.string.chat_send))
        // The chat line shows the sender's name before the text.
        waitFor { shows("$me: Tor ist offen") }

        // Another user's delete vote came first, so this one reaches the threshold: the place goes.
        val other = newAccount()
        runBlocking {
            // single requires exactly one own place with this name.
            val globalId = AccountService().fetchMyPlaces(me, code).single { it.name == name }.globalId
            PlaceDeleteByIdService().submitDeleteVote(globalId, "Niederlande.json", other, code).getOrThrow()
        }
        clickIcon(R.string.place_cd_delete)
        sawSnackbar(str(R.string.place_snackbar_marker_deleted))
        // Advances the clock 200 ms per check until the details with the English description have
        // closed.
        waitFor { composeRule.mainClock.advanceTimeBy(200); !shows("Old ruin") }
        search(name)
        // A new search finding nothing confirms the place is gone.
        waitFor { shows(str(R.string.places_no_results)) }
    }

    @Test
    fun job10_addPlaceWithCategoryCoordinatesOfEachWayAndImage() {
        val name = "Neu $me"
        // Reads the latitude field's current text through its EditableText semantics.
        fun lat() = composeRule.onNodeWithText(str(R.string.add_place_latitude)).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text
        // The map has its region (and the places in it) once markers are counted.
        waitFor { shows(str(R.string.list)) && !shows(str(R.string.places_count_marker, 0)) }
        composeRule.onNodeWithContentDescription(str(R.string.add_place_title)).performClick()
        // Map centre: the dialog opens with the centre's coordinates.
        waitFor { shows(str(R.string.add_place_use_gps)) }
        // Remembered so the map tap can be shown to change it.
        val centre = lat()
        assertTrue(centre.isNotEmpty())
        composeRule.onNodeWithText(str(R.string.place_name)).performTextReplacement(name)
        composeRule.onNodeWithText(str(R.string.place_description)).performTextReplacement("Halle")
        click(str(R.string.category))
        // The category menu entry's label begins with four spaces and is matched exactly.
        click("    Bunkers")
        // GPS: no Play services and no known position here, so its fallback reports the missing coordinates.
        composeRule.onNodeWithText(str(R.string.add_place_latitude)).performTextReplacement("")
        click(str(R.string.add_place_use_gps))
        sawSnackbar(str(R.string.add_place_validation_coords))
        // Map tap: pick on the map; a tap off the centre fills the coordinates.
        click(str(R.string.add_place_pick_map))
        waitFor { shows(str(R.string.add_place_map_tap_hint)) }
        composeRule.runOnUiThread {
            val map = mapView(composeRule.activity.window.decorView)!!
            val overlay = map.overlays.filterIsInstance<MapEventsOverlay>().first()
            // Taps a quarter of the way across and down, away from the centre; the pick mode
            // reacts to a confirmed single tap on the MapEventsOverlay.
            overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width / 4f, map.height / 4f, 0), map)
        }
        // The dialog returns after the tap, with the coordinates filled.
        waitFor { shows(str(R.string.add_place_use_gps)) }
        val tapped = lat()
        assertTrue(tapped.isNotEmpty() && tapped != centre)
        click(str(R.string.add_place_pick_image))
        pickImage()
        waitFor { shows(str(R.string.add_place_image_selected)) }
        // The add button is clicked without scrolling, unlike the click helper.
        composeRule.onNodeWithText(str(R.string.add)).performClick()

        waitFor { shows(str(R.string.add_place_success_refresh)) }
        val created = runBlocking { AccountService().fetchMyPlaces(me, code) }.single { it.name == name }
        // The stored latitude must equal the tapped value to within 1e-9.
        assertEquals(tapped.toDouble(), created.lat, 1e-9)
        // The category is stored as Bunker, and the country file follows the account's country.
        assertEquals("Bunker" to "Niederlande.json", created.art to created.countryJson)
        // After the refresh the new place is on the map: the search finds it.
        search(name)
        waitFor { shows(str(R.string.places_count_treffer, 1)) }
    }
}

/** The rules jobs 9-10 rest on: vote and delete-vote errors mapped to messages, the add-place checks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceRulesTest {
    /**
     * A getter, so each use asks ApplicationProvider again.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    private val me = newAccount()

    /** The message a call shows in its snackbar (dismissed at once), null when it shows none. */
    private fun snackbarOf(block: suspend CoroutineScope.(SnackbarHostState) -> Unit): String? = runBlocking {
        val host = SnackbarHostState()
        var message: String? = null
        // The call runs in a child coroutine while the loop below watches the host.
        val job = launch { block(host) }
        // Fails if the call has not finished within 15 s.
        withTimeout(15_000) {
            while (job.isActive) {
                // Records the message and dismisses the snackbar so showSnackbar returns and the
                // call continues; a later snackbar overwrites the recorded message.
                host.currentSnackbarData?.let { message = it.visuals.message; it.dismiss() }
                // Polls every 20 ms.
                delay(20)
            }
        }
        // Null when the call showed no snackbar.
        message
    }

    @Test
    fun voteErrorsAreMappedToMessages() {
        // Only the place, the credentials and the place service vary; the other arguments are
        // fresh state holders.
        fun downVote(p: MapPlace, user: String = me, pass: String = code, service: PlaceService = PlaceService()) =
            snackbarOf { host ->
                sendDownVote(
                    host, ctx, user, pass, service, mutableStateOf(p), this, {}, PlaceVoteService(),
                    mutableStateOf(false), mutableStateOf<Int?>(null), mutableStateOf<Int?>(null), mutableStateOf<String?>(null),
                    PlaceDeleteService(), mutableStateOf(false), mutableStateOf<Int?>(null), mutableStateOf(true),
                )
            }
        val ruin = place("Ruine $me", 52.1)
        // A place whose source file name is a single space yields the no-country-file message.
        assertEquals(ctx.getString(R.string.place_vote_no_country_json), downVote(place("x", 1.0, file = " ")))
        // An empty username yields the login message.
        assertEquals(ctx.getString(R.string.place_vote_need_login), downVote(ruin, user = ""))
        // Wrong credentials: the server's error code is shown as it stands.
        assertEquals("invalid_credentials", downVote(ruin, pass = "wrong1"))
        // Every request through this client throws, and the snackbar shows the exception's simple
        // class name and message.
        val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
        assertEquals("IOException: offline", downVote(ruin, service = PlaceService(offline)))
    }

    @Test
    fun deleteVoteIsRecordedThenRefusedAsRepeatedOrOverTheParsedDailyLimit() {
        // Eleven places of mine; another user spends the day's ten delete votes on the first ten.
        val places = runBlocking {
            (1..11).forEach { createPlace(me, "Halle $it $me", 40.0 + it) }
            // Rebuilt as MapPlace values carrying their server global ids.
            AccountService().fetchMyPlaces(me, code).map { place(it.name, it.lat, globalId = it.globalId) }
        }
        val voter = newAccount()
        // A place without a global id is passed as 0.
        fun deleteVote(p: MapPlace) = snackbarOf { host ->
            deleteVoteOnServer(
                host, ctx, PlaceDeleteByIdService(), p.globalId ?: 0, voter, code, mutableStateOf(p), null, {},
                mutableStateOf(false), mutableStateOf<Int?>(null), mutableStateOf(true),
            )
        }
        // A place with no source file yields the short no-country-file message.
        assertEquals(ctx.getString(R.string.place_snackbar_no_country_json_short), deleteVote(place("x", 1.0, file = null)))
        // The first vote is recorded and reports a count of 1.
        assertEquals(ctx.getString(R.string.place_snackbar_delete_vote_recorded, 1), deleteVote(places[0]))
        // The voter spends nine more votes directly on places 1 to 9, ten in all.
        runBlocking { places.subList(1, 10).forEach { PlaceDeleteByIdService().submitDeleteVote(it.globalId!!, it.sourceJsonFilename!!, voter, code).getOrThrow() } }
        // A second vote on the same place is refused as repeated.
        assertEquals(ctx.getString(R.string.place_snackbar_delete_already_voted), deleteVote(places[0]))
        // The eleventh place is refused with a daily limit of 10.
        assertEquals(ctx.getString(R.string.place_snackbar_delete_daily_limit, 10), deleteVote(places[10]))
    }

    @Test
    fun addPlaceChecksNameCoordinatesImageAndLoginAndShowsServerErrors() {
        // Creates the place first, so the final submit collides with it.
        runBlocking { createPlace(me, "Ruine $me", 52.1) }
        val image = pngFile()
        // The defaults are valid values that match the existing place, so each call changes
        // exactly one input.
        fun submit(name: String = "Ruine $me", lat: Double? = 52.1, lon: Double? = 5.1, uri: Uri? = image, user: String? = me) =
            snackbarOf { host ->
                AddPlaceSubmitAction(
                    ctx, host, user, code, SessionPrefs(ctx), PlaceCreateService(), lat, lon, name, mutableStateOf(name),
                    mutableStateOf(""), mutableStateOf("Bunker"), mutableStateOf(uri), mutableStateOf(false), mutableStateOf(true),
                ).submit()
            }
        assertEquals(ctx.getString(R.string.add_place_validation_name), submit(name = ""))
        // A missing latitude, a latitude above 90 and a longitude below -180 each give the
        // coordinates message.
        for ((lat, lon) in listOf(null to 5.1, 90.1 to 5.1, 52.1 to -180.1)) {
            assertEquals(ctx.getString(R.string.add_place_validation_coords), submit(lat = lat, lon = lon))
        }
        // Both ranges are inclusive: the edges pass on to the image check.
        assertEquals(ctx.getString(R.string.add_place_validation_image), submit(lat = 90.0, lon = -180.0, uri = null))
        // An unreadable image is reported like a missing one.
        assertEquals(ctx.getString(R.string.add_place_validation_image), submit(uri = Uri.fromFile(File("/nonexistent.png"))))
        // A null user yields the login message.
        assertEquals(ctx.getString(R.string.add_place_need_login), submit(user = null))
        // The server's own error code reaches the snackbar: this place exists already.
        assertEquals("place_exists", submit())
    }
}

/**
 * Password for every account created in this file.
 */
private const val code = "secret1"
/**
 * Image argument for createPlace.
 */
private const val PNG_1PX = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="

/** Own accounts and places live in Niederlande (no seed map), so other tests' maps stay as seeded. */
private fun newAccount() = TestBackend.newUsername("p").also {
    // Touches the backend before the first request.
    TestBackend.baseUrl
    // The Niederlande country sends this account's places to Niederlande.json.
    runBlocking { AccountService().createAccount(it, code, "Niederlande", "dog", "Rex", true, true).getOrThrow() }
}

/** A place of [user] in Niederlande.json (German and English name and description, one image). */
private suspend fun createPlace(user: String, name: String, lat: Double) =
    PlaceCreateService().addPlace(
        user, code, name, name.replace("Ruine", "Ruin"), "Bunker", "Beschreibung", "Old ruin", lat, 5.1, PNG_1PX, "NL", null,
    ).getOrThrow()

/**
 * Longitude 5.1 matches createPlace's, and the id is prefixed with id-.
 */
private fun place(name: String, lat: Double, file: String? = "Niederlande.json", globalId: Int? = null) =
    MapPlace("id-$name", name, "Bunker", lat, 5.1, sourceJsonFilename = file, globalId = globalId)

/**
 * Writes a 40×30 bitmap as PNG to a new temporary file and returns its file Uri.
 */
private fun pngFile(): Uri = Uri.fromFile(
    File.createTempFile("pick", ".png").apply {
        // use closes the stream once the PNG is written.
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
)
