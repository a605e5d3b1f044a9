/*
 * Drives MainActivity under Robolectric through the account overview, avatar picking, password
 * change and settings screens, and checks the results on screen, in SessionPrefs and against the
 * test backend. Each test creates a fresh backend account with account() and saves a session with
 * signIn() before launching, so the activity opens on the map. From there, openFromMap() taps the
 * top-bar button that leads to each screen. Setup the screens do not offer, such as creating a
 * place or sending a chat message, goes straight to the backend through post(). Every wait polls
 * the semantics tree for up to 15 seconds, because logins, downloads and uploads finish
 * asynchronously.
 */
package de.caltevio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.api.AccountService
import de.caltevio.app.data.LostUrbexUserdata
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Jobs 11-14: account overview, avatar, password change, settings; from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class AccountFlowTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, so start() has to
     * run before any node lookup in a test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The tests read this instance after UI actions to check what the screens stored, such as the
     * username, code, avatar and switches.
     */
    private val prefs = SessionPrefs(ctx)
    /**
     * The baseUrl value is read only for the effect of evaluating it and is then dropped by also;
     * the service itself is built without arguments.
     */
    private val api = AccountService().also { TestBackend.baseUrl }
    /**
     * One code is used for every account made here, and signIn uses it by default.
     */
    private val code = "secret1"

    private fun s(id: Int) = ctx.getString(id)
    /**
     * waitUntil throws when the 15 000 ms pass without a node showing exactly this text, which
     * fails the test with a timeout instead of an assertion.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Requiring a click action skips plain labels that carry the same text, for example a heading
     * and a button with one shared resource.
     */
    private fun button(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction())
    /**
     * Matches editable nodes by their label text, so a field is found by the resource id of its
     * label rather than by what it currently holds.
     */
    private fun field(id: Int) = compose.onNode(hasSetTextAction() and hasText(s(id)))

    /**
     * The username gets a unique name with the prefix "acc" from TestBackend, then is registered
     * with security question "dog" and answer "Rex". getOrThrow makes a refused creation fail the
     * test during setup.
     */
    private fun account(): String = TestBackend.newUsername("acc").also { u ->
        runBlocking { api.createAccount(u, code, "Deutschland", "dog", "Rex", true, true).getOrThrow() }
    }

    /** Saves the session the way the sign-in flow does. */
    private fun signIn(u: String, c: String = code) = runBlocking {
        // The session is saved from the login response (server username, unlocked map list,
        // country and avatar), not from the arguments passed in.
        val login = api.login(u, c).getOrThrow()
        prefs.saveLoginSessionSync(login.username, c, login.freigeschalteteKmz, login.country, login.avatar)
        // Marking the post-login info as already shown keeps that dialog off the map, so the
        // top-bar buttons can be tapped straight away.
        prefs.markPostLoginInfoShownForUser(login.username)
    }

    /**
     * Each call launches a new MainActivity; the tests close it through use.
     */
    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    /** Taps the map's top-bar button (account_title / settings_title). */
    private fun openFromMap(cd: Int) {
        // The button may not be composed right after launch, and onNodeWithContentDescription
        // fails at once when nothing matches, so the method polls first.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(s(cd)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(s(cd)).performClick()
    }

    /**
     * Draws a 40×30 bitmap filled red, compresses it to PNG at quality 100 and encodes it with
     * NO_WRAP, so the result fits on one line as a JSON string value.
     */
    private fun pngBase64(): String = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }

    private fun post(path: String, body: JSONObject) {
        // The path is appended to the backend's base URL, and the body is sent as
        // application/json.
        val req = Request.Builder().url(TestBackend.baseUrl + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // check throws with the response body as its message on any non-2xx status, so a refused
        // setup call shows the server's text; use closes the response.
        OkHttpClient().newCall(req).execute().use { check(it.isSuccessful) { it.body?.string().orEmpty() } }
    }

    @Test
    fun job11_overviewShowsAccount_buttonsOpenScreens_logout() {
        val u = account()
        // A second account exists only to send u one chat message, which later shows as the unread
        // count 1.
        val friend = account()
        // Putting the username in the place name keeps it unique, so waitFor matches only the
        // place created by this run.
        val place = "Alte Fabrik $u"
        // The avatar is uploaded before signing in, so the overview can show an image node whose
        // content description is the username.
        runBlocking { assertTrue(api.uploadAvatar(u, code, pngBase64())) }
        // The place is created with art "Fabrikhallen" in Deutschland; the overview is then
        // expected to list it as "Factories · Deutschland".
        post("/api/place/create", JSONObject().put("username", u).put("code", code).put("name", place)
            .put("lat", 51.0).put("lon", 10.0).put("art", "Fabrikhallen").put("countryName", "Deutschland")
            .put("image", pngBase64()))
        post("/api/chat/send", JSONObject().put("username", friend).put("code", code).put("to", u).put("text", "hi"))
        signIn(u)
        start().use { scenario ->
            // the map downloads the unlocked map file; the overview shows its local size
            compose.waitUntil(15_000) { LostUrbexUserdata.localJsonSizeBytes(ctx, "Deutschland.json") != null }
            // The expected text is produced by LostUrbexUserdata.formatFileSize from the
            // downloaded file's size, so it can be looked up verbatim on screen.
            val size = LostUrbexUserdata.formatFileSize(LostUrbexUserdata.localJsonSizeBytes(ctx, "Deutschland.json")!!)
            openFromMap(R.string.account_title)
            waitFor(place)
            compose.onNodeWithText("Factories · Deutschland").assertExists()
            compose.onNodeWithText("🇩🇪  Deutschland").assertExists()
            compose.onNodeWithText(size).assertExists()
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(u).fetchSemanticsNodes().isNotEmpty() }
            // unread count of the inbox message on the messenger button
            compose.waitUntil(15_000) {
                // A single node must carry both the chat title and "1", which ties the count to
                // the messenger button rather than to any other "1" on screen.
                compose.onAllNodes(hasText(s(R.string.chat_title)) and hasText("1")).fetchSemanticsNodes().isNotEmpty()
            }

            // After each screen the test closes it or goes back, then reopens the overview from
            // the map before tapping the next button.
            button(R.string.open_store).performClick()
            waitFor(s(R.string.store_countries_heading))
            button(R.string.legal_close).performClick()
            openFromMap(R.string.account_title)
            button(R.string.settings_title).performClick()
            waitFor(s(R.string.settings_manual_sync))
            button(R.string.legal_close).performClick()
            openFromMap(R.string.account_title)
            button(R.string.chat_title).performClick()
            waitFor(s(R.string.chat_tab_direct))
            // The messenger is left through the activity's back dispatcher, the same path a system
            // back press takes.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            openFromMap(R.string.account_title)
            // Logging out must bring back the sign-in form and clear the saved username.
            button(R.string.logout).performClick()
            field(R.string.username).assertExists()
            assertNull(prefs.savedUsername)
        }
    }

    @Test
    fun job12_galleryAvatar_unreadableFileRejected_imageUploadedAndShown() {
        val u = account()
        signIn(u)
        start().use { scenario ->
            openFromMap(R.string.account_title)
            waitFor(u)
            // the picker answers with a content Uri; both go through the gallery launcher's result
            fun pick(uri: Uri, bytes: ByteArray) = scenario.onActivity {
                shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
                val request = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
            // Tapping the username opens the avatar options that hold the gallery button.
            compose.onNodeWithText(u).performClick()
            button(R.string.avatar_from_gallery).performClick()
            // These bytes are not an image, so the app must show the unsupported-format message
            // and store no avatar.
            pick(Uri.parse("content://media/external/images/media/1"), "no image".toByteArray())
            waitFor(s(R.string.avatar_format_unsupported))
            assertNull(prefs.avatarBase64)

            button(R.string.avatar_from_gallery).performClick()
            // Decoding with flag 0 reverses the NO_WRAP encoding and hands the picker real PNG
            // bytes.
            pick(Uri.parse("content://media/external/images/media/2"), Base64.decode(pngBase64(), 0))
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(u).fetchSemanticsNodes().isNotEmpty() }
            // The options close only after a successful pick.
            compose.onNodeWithText(s(R.string.avatar_from_gallery)).assertDoesNotExist()
            // The avatar stored locally must equal the one the backend returns publicly for the
            // user, which shows that the upload reached the server.
            assertEquals(prefs.avatarBase64, runBlocking { api.fetchPublicAvatar(u) })
        }
    }

    @Test
    fun job13_changePassword_checksThenStoresNewCode() {
        val u = account()
        signIn(u)
        start().use {
            openFromMap(R.string.account_title)
            button(R.string.change_password).performClick()
            // Each field is cleared before typing because the sheet keeps the previous attempt's
            // text; the button is tapped only after all three fields are filled.
            fun submit(old: String, new: String, repeat: String) {
                listOf(R.string.current_password to old, R.string.new_password_min to new,
                    R.string.new_password_repeat to repeat).forEach { (label, text) ->
                    field(label).performTextClearance(); field(label).performTextInput(text)
                }
                button(R.string.change_password_button).performClick()
            }
            // "short" fails the minimum-length rule, so the error appears without the current code
            // being checked.
            submit(code, "short", "short")
            waitFor(s(R.string.password_error_min))
            submit(code, "newcode1", "newcode2")
            waitFor(s(R.string.passwords_dont_match))
            // A wrong current code with a valid new pair gets past the local checks; its message
            // is matched as a literal rather than a resource.
            submit("wrongcode", "newcode1", "newcode1")
            waitFor("Aktuelles Passwort ist falsch.")
            submit(code, "newcode1", "newcode1")
            // the sheet closes on success only
            compose.waitUntil(15_000) { compose.onAllNodesWithText(s(R.string.current_password)).fetchSemanticsNodes().isEmpty() }
            // Success must store the new code for the session and make it valid for a fresh
            // backend login.
            assertEquals("newcode1", prefs.savedCode)
            assertTrue(runBlocking { api.login(u, "newcode1").isSuccess })
        }
    }

    @Test
    fun job14_settings_gallerySwitch_manualSync_language_logout() {
        signIn(account())
        start().use { scenario ->
            openFromMap(R.string.settings_title)
            waitFor(s(R.string.settings_manual_sync))
            // onNode fails if more than one node matches, so the settings screen must have exactly
            // one toggleable node. Clicking it must turn off saving chat images to the gallery.
            compose.onNode(isToggleable()).performClick()
            assertFalse(prefs.saveChatImagesToGallery)

            // Three consumed syncs are expected to put NetworkSyncManager into zero-network mode;
            // the manual-sync button must then leave it.
            repeat(3) { NetworkSyncManager.consumeSync("test") }
            assertTrue(NetworkSyncManager.isZeroNetworkMode.value)
            button(R.string.settings_manual_sync).performClick()
            assertFalse(NetworkSyncManager.isZeroNetworkMode.value)

            // Choosing German must store "de" both in the app's prefs and in AppCompatDelegate's
            // application locales.
            compose.onNodeWithText("Deutsch").performClick()
            assertEquals("de", prefs.appLanguageTag)
            assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // API 33+: the platform applies the app locale and recreates the activity in it
            RuntimeEnvironment.setQualifiers("+de")
            scenario.recreate()
            assertEquals("Einstellungen", s(R.string.settings_title))
            openFromMap(R.string.settings_title)
            // Logout from settings must also return to the sign-in form and clear the saved
            // username.
            button(R.string.logout).performClick()
            field(R.string.username).assertExists()
            assertNull(prefs.savedUsername)
        }
    }

    @Test
    fun job14_deleteAccount_afterBothConfirmations() {
        val u = account()
        signIn(u)
        start().use {
            openFromMap(R.string.settings_title)
            button(R.string.delete_account).performClick()
            // The first confirmation step leads to a second message that must appear before the
            // final button is tapped.
            button(R.string.delete_next).performClick()
            waitFor(s(R.string.delete_account_confirm_2_message))
            // The text delete_account also labels the settings button, so the match is limited to
            // a node inside the dialog.
            compose.onNode(hasText(s(R.string.delete_account)) and hasAnyAncestor(isDialog())).performClick()
            // The session is cleared after the deletion call returns, so prefs are polled instead
            // of read once.
            compose.waitUntil(15_000) { prefs.savedUsername == null }
            waitFor(s(R.string.username))
            // After deletion the old credentials must no longer log in.
            assertTrue(runBlocking { api.login(u, code).isFailure })
        }
    }
}
