/*
 * Drives the sign-in and account-creation screens of MainActivity under Robolectric, and makes one
 * direct call into createAccountAndRegister. A test either launches without a session to land on
 * the sign-in form, or saves a session in SessionPrefs first so the activity opens on the map. The
 * map is recognised by its post-login info dialog. Accounts are registered by account() in a
 * country taken from the backend's list. Results are checked on screen, in SessionPrefs and in the
 * local account file that LostUrbexUserdata points to.
 */
package de.caltevio.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.AccountServiceError
import de.caltevio.app.data.LostUrbexAccountDbMirror
import de.caltevio.app.data.LostUrbexUserdata
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.auth.createAccountAndRegister
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 1-5: sign in, create account, legal documents, stay signed in; from MainActivity against stubs/backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AuthFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = SessionPrefs(ctx)
    /**
     * The baseUrl value is read only for the effect of evaluating it; the service is built without
     * arguments.
     */
    private val api = AccountService().also { TestBackend.baseUrl }
    /**
     * The first backend country whose lowercase name is not vip, weltweit or europa. lazy delays
     * the network call to first use, and first throws if no such entry exists.
     */
    private val country by lazy { runBlocking { api.fetchCountries() }.first { it.lowercase() !in setOf("vip", "weltweit", "europa") } }

    private fun s(id: Int) = ctx.getString(id)
    /**
     * Waiting for idle after launch lets the first lookup see the composed sign-in form or map.
     */
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(s(label)))
    private fun menu(label: Int) = compose.onNode(hasText(s(label)) and hasClickAction())
    // The submit button: clickable, not one of the two mode buttons (those are selectable).
    private fun submit(label: Int) = compose.onNode(
        hasText(s(label)) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected)
    )
    /**
     * substring is passed on to the matcher, so long texts such as legal documents can be found by
     * their heading.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Registers a unique "auth" username in the chosen country with question "dog" and answer
     * "Rex"; getOrThrow fails the test if the backend refuses.
     */
    private fun account(code: String = "secret1") = TestBackend.newUsername("auth").also { u ->
        runBlocking { api.createAccount(u, code, country, "dog", "Rex", true, true).getOrThrow() }
    }
    /**
     * Switches the form to sign-up, types the code twice and goes to step two. It leaves the
     * username field as typed before the call.
     */
    private fun toStep2(code: String = "secret1") {
        compose.onNodeWithText(s(R.string.signup)).performClick()
        field(R.string.code_min).performTextInput(code)
        field(R.string.password_repeat).performTextInput(code)
        submit(R.string.next).performClick()
    }

    @Test
    fun job1_signInWithoutSession_mapWithSavedSession() {
        start().use { field(R.string.username).assertExists(); field(R.string.password).assertExists() }
        // The session is saved with no unlocked maps and no country; setting autoLogin makes the
        // next launch skip the form.
        prefs.saveLoginSessionSync(account(), "secret1", emptyList(), null)
        prefs.autoLogin = true
        start().use {
            // The post-login info title is the marker that the map branch was reached.
            waitFor(s(R.string.post_login_info_title)) // shown in the map branch only
            field(R.string.username).assertDoesNotExist()
        }
    }

    @Test
    fun job2_signIn_wrongCodeThenValid_savesSessionAndExport() {
        val u = account()
        // The refusal text is taken from the backend directly, so the UI check does not depend on
        // its wording. The cast throws if login fails with another error type.
        val wrong = runBlocking { api.login(u, "wrong-code").exceptionOrNull() as AccountServiceError.ServerError }.msg
        start().use {
            field(R.string.username).performTextInput(u)
            field(R.string.password).performTextInput("wrong-code")
            submit(R.string.login).performClick()
            waitFor(wrong)
            field(R.string.password).performTextReplacement("secret1")
            submit(R.string.login).performClick()
            waitFor(s(R.string.post_login_info_title))
            assertEquals(u, prefs.savedUsername)
            assertEquals("secret1", prefs.savedCode)
            // After login, the local account file for u must hold a securityQuestionKey field,
            // which shows the account data was written locally.
            assertTrue(LostUrbexUserdata.accountDbFile(ctx, u)!!.readText().contains("\"securityQuestionKey\""))
        }
    }

    @Test
    fun job3_createAccount_twoSteps_thenSignInWithNameFilled() {
        // This name is only generated and never registered, so sign-up must accept it.
        val u = TestBackend.newUsername("new")
        start().use {
            field(R.string.username).performTextInput(u)
            toStep2()
            // a spinner stands in for the country field while the list loads
            compose.waitUntil(15_000) { compose.onAllNodes(hasText(s(R.string.country)) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            menu(R.string.country).performClick()
            waitFor(country)
            compose.onNodeWithText(country).performClick()
            menu(R.string.security_question).performClick()
            listOf(R.string.security_question_car, R.string.security_question_dog, R.string.security_question_friend,
                R.string.security_question_school).forEach { compose.onNodeWithText(s(it)).assertExists() }
            // While the menu is open, the game question text is expected on exactly two nodes.
            assertEquals(2, compose.onAllNodesWithText(s(R.string.security_question_game)).fetchSemanticsNodes().size)
            compose.onNodeWithText(s(R.string.security_question_dog)).performClick()
            field(R.string.security_answer).performTextInput("Rex")
            // Both legal document titles must be shown on step two before the account is created.
            compose.onNodeWithText(s(R.string.agb_title_en)).assertExists()
            compose.onNodeWithText(s(R.string.policy_title_en)).assertExists()
            submit(R.string.create_account).performClick()
            // After success, the form is expected back in sign-in mode with the new username
            // already filled in.
            waitFor(s(R.string.registration_success_login))
            compose.onNode(hasSetTextAction() and hasText(u)).assertExists()
            submit(R.string.login).assertExists()
        }
        assertTrue(runBlocking { api.login(u, "secret1") }.isSuccess)
        // The local account record keeps a salted hash of the code, not its plain SHA-256.
        val record = JSONObject(LostUrbexUserdata.accountDbFile(ctx, u)!!.readText())
        // A non-empty salt and a hash that differs from the plain SHA-256 hex of "secret1" show
        // that the code was salted before hashing.
        assertTrue(record.getString("codeSalt").isNotEmpty())
        assertNotEquals(LostUrbexAccountDbMirror.sha256HexUtf8("secret1"), record.getString("codeHash"))
    }

    @Test
    fun job4_legalLinks_openRawTextInChosenLanguage() {
        start().use {
            toStep2()
            compose.onNodeWithText(s(R.string.policy_title_en)).performClick()
            // Opening the policy is expected to show the English text first.
            waitFor("Privacy Policy – LostUrbex", substring = true)
            // Opening the language menu and picking German must reload the document in German.
            compose.onNodeWithText(s(R.string.language_option_en)).performClick()
            compose.onNodeWithText(s(R.string.language_option_de)).performClick()
            waitFor("Datenschutzerklärung – LostUrbex", substring = true)
        }
    }

    @Test
    fun job5_stayLoggedInCheckbox_andTipOncePerUser() {
        start().use {
            // onNode requires exactly one match, so the sign-in form must hold one node with a
            // toggleable state, the stay-signed-in box. It starts on: the first click turns
            // autoLogin off and the second turns it back on.
            val box = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState))
            box.performClick()
            assertFalse(prefs.autoLogin)
            box.performClick()
            assertTrue(prefs.autoLogin)
        }
        val u = account()
        // autoLogin is still on from the second click, so this launch opens on the map with the
        // tip.
        prefs.saveLoginSessionSync(u, "secret1", emptyList(), null)
        start().use {
            waitFor(s(R.string.post_login_info_title))
            // Tapping OK must dismiss the tip at once.
            compose.onNodeWithText(s(R.string.ok)).performClick()
            compose.onNodeWithText(s(R.string.post_login_info_title)).assertDoesNotExist()
        }
        // Dismissing the tip is recorded per user, so the third launch for the same session shows
        // no tip.
        assertFalse(prefs.shouldShowPostLoginInfoForUser(u))
        start().use { compose.onNodeWithText(s(R.string.post_login_info_title)).assertDoesNotExist() }
    }

    @Test
    fun localChecks_blankSignIn_shortCode_mismatch_missingFields_back() {
        start().use {
            // Submitting an empty form is refused locally with the username/code message.
            submit(R.string.login).performClick()
            compose.onNodeWithText(s(R.string.auth_error_username_code)).assertExists()
            compose.onNodeWithText(s(R.string.signup)).performClick()
            field(R.string.code_min).performTextInput("abc")
            field(R.string.password_repeat).performTextInput("abc")
            submit(R.string.next).performClick()
            // After a three-letter code, the code_min text must also appear on a node that is not
            // a text field, which the test takes as the short-code message.
            compose.onNode(hasText(s(R.string.code_min)) and !hasSetTextAction()).assertExists()
            field(R.string.code_min).performTextReplacement("abcdef")
            field(R.string.password_repeat).performTextReplacement("abcdeg")
            submit(R.string.next).performClick()
            compose.onNodeWithText(s(R.string.auth_passwords_no_match)).assertExists()
            field(R.string.password_repeat).performTextReplacement("abcdef")
            submit(R.string.next).performClick()
            // Creating an account with no country, question or answer chosen must show the
            // missing-fields message.
            submit(R.string.create_account).performClick()
            compose.onNodeWithText(s(R.string.registration_missing_fields)).assertExists()
            // Back must return to step one, where the repeat field exists again.
            submit(R.string.back).performClick()
            field(R.string.password_repeat).assertExists()
        }
    }

    @Test
    fun errorMapping_takenName() = runBlocking {
        val u = account()
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        // The name is already registered, so the call must end with the username-taken message in
        // error. loading starts true and must be reset to false. runBlocking makes the suspend
        // call finish before the assertions run.
        createAccountAndRegister(
            api, u, "secret1", mutableStateOf(country), mutableStateOf("dog"), mutableStateOf("Rex"), loading, prefs, ctx,
            mutableStateOf(null), error, mutableStateOf(true), mutableStateOf(2), mutableStateOf(u), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf(emptyList()),
        )
        assertEquals(s(R.string.auth_error_username_taken), error.value)
        assertFalse(loading.value)
    }
}
