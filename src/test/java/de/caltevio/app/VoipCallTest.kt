/*
 * Tests VoIP calling between the signed-in app user and a second account driven directly through
 * CallService, under Robolectric against the test backend. The sign-in rule creates both accounts,
 * grants the microphone permission and installs a slowed silent audio source before MainActivity
 * starts. Each test acts on one side through the UI or VoipCallController and on the other through
 * CallService. It then waits until the controller's phase, the screen and the server's call state
 * agree. VoipCallController keeps its state in a shared object, so tearDown resets it after every
 * test.
 */
package de.caltevio.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.CallService
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.voip.VoipCallController
import de.caltevio.app.voip.VoipCallController.Phase
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Job 18: the app's controller for [me], the CallService api client for [other]. */
@RunWith(RobolectricTestRunner::class)
class VoipCallTest {
    private val code = "secret1"
    private val me = TestBackend.newUsername("b")
    private val other = TestBackend.newUsername("a")
    /**
     * Api client acting as other; each of its calls passes other's name and the shared code.
     */
    private val calls = CallService()

    // Both accounts exist and [me] is signed in as LoginAndExport saves it, before MainActivity starts.
    @get:Rule(order = 0)
    val signIn = object : ExternalResource() {
        override fun before() {
            // Touched only to start the backend before the first request.
            TestBackend.baseUrl
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Granted before the activity starts, so the call's recording is not refused.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Silence at a microphone's pace (Robolectric's default source returns at once).
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Reports the whole requested size as read after 250 ms, without writing into
                    // the buffer.
                    Thread.sleep(250)
                    return sizeInBytes
                }
            })
            runBlocking {
                val accounts = AccountService()
                for (u in listOf(me, other)) accounts.createAccount(u, code, "Deutschland", "dog", "Rex", true, true).getOrThrow()
                TestBackend.saveSession(me, code)
            }
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Controller state lives outside the activity, so each test ends with it reset and polling
     * stopped.
     */
    @After
    fun tearDown() = VoipCallController.resetForLogout()

    private val phase get() = VoipCallController.state.value.phase
    private fun str(id: Int) = composeRule.activity.getString(id)
    private fun shows(id: Int) = composeRule.onAllNodesWithText(str(id)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Allows 30 seconds per wait, since each step crosses polling on both sides.
     */
    private fun waitFor(cond: () -> Boolean) = composeRule.waitUntil(30_000, cond)
    /**
     * Asks the server, as other, for the call's state, compared against strings such as active and
     * ended.
     */
    private fun serverState(callId: String) = runBlocking { calls.state(other, code, callId) }
    /**
     * Polls as other and yields the id of a call ringing there, or null when there is none.
     */
    private fun ringingAtOther() = runBlocking { calls.poll(other, code).callId }

    @Test
    fun incomingCallRingsAcceptedAudioFlowsBothWaysAndCallerHangsUp() = runBlocking {
        val heard = AtomicBoolean(false)
        // Sets the flag once any byte 7, the fill value of other's uploads, reaches the app's
        // AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.any { it == 7.toByte() }) heard.set(true) }
        val callId = UUID.randomUUID().toString()
        // other calls me under a fresh id; the app learns of it only through its own polling.
        assertTrue(calls.start(other, code, me, callId).ok)

        waitFor { shows(R.string.chat_incoming_call) }
        composeRule.onNodeWithText(other).assertExists()
        composeRule.onNodeWithText(str(R.string.chat_accept)).performClick()
        // Phase ACTIVE and the hang-up button together show the accept took effect in both
        // controller and UI.
        waitFor { phase == Phase.ACTIVE && shows(R.string.chat_hang_up) }
        assertEquals("active", serverState(callId))

        // other -> app's AudioTrack, app's AudioRecord (silence) -> other
        // Each upload's response is closed, so one connection serves them all.
        val client = OkHttpClient()
        // Three 640-byte uploads, each filled with 7.
        repeat(3) { assertTrue(CallService(client).uploadAudio(other, code, callId, ByteArray(640) { 7 })) }
        assertEquals(1, client.connectionPool.connectionCount())
        waitFor { heard.get() }
        // The app's recorded audio reaches the server as chunks other can fetch.
        waitFor { runBlocking { calls.fetchAudio(other, code, callId, 0).chunks.isNotEmpty() } }

        // Ending from other's side must bring the app back to IDLE and remove the hang-up button.
        calls.end(other, code, callId)
        waitFor { phase == Phase.IDLE && !shows(R.string.chat_hang_up) }
    }

    @Test
    fun outgoingCallDeclinedEndsAtCallerAndAcceptedCallIsHungUpByApp() {
        // Started directly on the controller, not through the UI.
        VoipCallController.startCall(me, code, other)
        waitFor { shows(R.string.chat_call_ringing) }
        var callId: String? = null
        // Keeps polling until the call rings at other and captures its id for the response.
        waitFor { ringingAtOther().also { callId = it } != null }
        // false declines; the app must then drop back to IDLE.
        assertTrue(runBlocking { calls.respond(other, code, callId!!, false) })
        waitFor { phase == Phase.IDLE && !shows(R.string.chat_call_ringing) }

        VoipCallController.startCall(me, code, other)
        waitFor { ringingAtOther().also { callId = it } != null }
        assertTrue(runBlocking { calls.respond(other, code, callId!!, true) })
        waitFor { phase == Phase.ACTIVE && !shows(R.string.chat_call_ringing) }
        composeRule.onNodeWithText(str(R.string.chat_hang_up)).performClick()
        // The server must reach ended after the app's hang-up before phase and button are checked.
        waitFor { serverState(callId!!) == "ended" }
        assertEquals(Phase.IDLE, phase)
        assertTrue(!shows(R.string.chat_hang_up))
    }

    /** RootContent hides its overlays while the messenger is open; the messenger shows the call then. */
    @Test
    fun callsShowInOpenMessenger_incomingAcceptedAndHungUp_callFromChatHungUp() {
        // Opens the account overview and then the messenger, so both calls are handled while the
        // messenger is open.
        composeRule.waitUntil(15_000) { composeRule.onAllNodesWithContentDescription(str(R.string.account_title)).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription(str(R.string.account_title)).performClick()
        waitFor { shows(R.string.chat_title) }
        composeRule.onNodeWithText(str(R.string.chat_title)).performClick()
        waitFor { shows(R.string.chat_new_message) }

        val incoming = UUID.randomUUID().toString()
        assertTrue(runBlocking { calls.start(other, code, me, incoming).ok })
        waitFor { shows(R.string.chat_incoming_call) }
        composeRule.onNodeWithText(str(R.string.chat_accept)).performClick()
        waitFor { serverState(incoming) == "active" && shows(R.string.chat_hang_up) }
        composeRule.onNodeWithText(str(R.string.chat_hang_up)).performClick()
        waitFor { serverState(incoming) == "ended" && !shows(R.string.chat_hang_up) }

        // Opens a chat with other through the new-message dialog; its call button then places an
        // outgoing call.
        composeRule.onNodeWithText(str(R.string.chat_new_message)).performClick()
        composeRule.onNodeWithText(str(R.string.username)).performTextReplacement(other)
        composeRule.onNodeWithText(str(R.string.ok)).performClick()
        waitFor { composeRule.onAllNodesWithContentDescription(str(R.string.chat_call)).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription(str(R.string.chat_call)).performClick()
        var outgoing: String? = null
        // Waits until the call rings both in the app and at other before hanging up.
        waitFor { shows(R.string.chat_call_ringing) && ringingAtOther().also { outgoing = it } != null }
        composeRule.onNodeWithText(str(R.string.chat_hang_up)).performClick()
        waitFor { serverState(outgoing!!) == "ended" && phase == Phase.IDLE }
    }

    @Test
    fun pollingStopsAtLogoutAndRunsAgainAfterSignIn() {
        val prefs = SessionPrefs(composeRule.activity)
        val first = UUID.randomUUID().toString()
        assertTrue(runBlocking { calls.start(other, code, me, first).ok })
        // The app's polling has picked up the first call.
        waitFor { VoipCallController.state.value.callId == first }

        // Logout as RootContent does it: the ringing call ends, polling stops.
        VoipCallController.resetForLogout()
        prefs.clearAllAndLogout()
        assertEquals(Phase.IDLE, phase)
        // Resetting the controller also ended the ringing call on the server.
        waitFor { serverState(first) == "ended" }
        val second = UUID.randomUUID().toString()
        assertTrue(runBlocking { calls.start(other, code, me, second).ok })
        // A wait cannot prove something never happens, so the test sleeps and then checks the
        // phase stayed IDLE while the second call rings on the server.
        Thread.sleep(4_000) // two poll intervals
        assertEquals(Phase.IDLE, phase)

        // A minimal session with no unlocked maps and no country.
        prefs.saveLoginSessionSync(me, code, emptyList(), null)
        // Polling restarts only when called here; the still-ringing second call then reaches the
        // controller.
        VoipCallController.ensureIdlePolling()
        waitFor { VoipCallController.state.value.callId == second }
    }
}
