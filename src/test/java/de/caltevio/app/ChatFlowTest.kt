/*
 * Tests the chat feature end to end under Robolectric: the app runs as MainActivity signed in as
 * me, while the test plays the other user by calling ChatService directly against TestBackend. The
 * signIn rule (order 0) creates both accounts and saves the session before composeRule (order 1)
 * launches the activity. Each UI test first walks from the map through the account overview to the
 * messenger, then alternates UI actions with server-side checks through otherGot. Inbox polling
 * depends on NetworkSyncManager's attempt budget, so tests renew it with onUserAction and advance
 * the paused main clock past the poll interval. The last test checks ChatRepository's merge rules
 * offline, with a canned inbox served by an interceptor.
 */
package de.caltevio.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.ChatService
import de.caltevio.app.api.InboxMessageDto
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.data.chat.VoipInboxBridge
import de.caltevio.app.prefs.SessionPrefs
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Jobs 15-17: the app (MainActivity) signed in as [me]; [other] acts through ChatService. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatFlowTest {
    /**
     * Password shared by both accounts; createAccount and every ChatService call in this class
     * pass it.
     */
    private val code = "secret1"
    /**
     * JUnit builds a new instance for each test, so both usernames are drawn again from
     * TestBackend.newUsername for every test.
     */
    private val me = TestBackend.newUsername("m")
    /**
     * The app never signs in as this user; the test acts for it only through chat.
     */
    private val other = TestBackend.newUsername("o")
    private val chat = ChatService()
    /**
     * Holds every message otherGot has fetched, so a predicate checked in a later call still finds
     * messages that an earlier fetch already consumed.
     */
    private val received = mutableListOf<InboxMessageDto>()

    /**
     * The lower order makes this rule run before composeRule, so both accounts and the saved
     * session exist when MainActivity starts.
     */
    @get:Rule(order = 0)
    val signIn = object : ExternalResource() {
        override fun before() {
            // The value is discarded; the getter is read only for what it sets up, which has to
            // happen before the first service call.
            TestBackend.baseUrl
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Granting audio recording up front lets the voice memo test record without a
            // permission dialog.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            runBlocking {
                val accounts = AccountService()
                // getOrThrow makes the rule, and with it the test, fail if either account cannot
                // be created.
                for (u in listOf(me, other)) accounts.createAccount(u, code, "Deutschland", "dog", "Rex", true, true).getOrThrow()
                // Saves the session for me, so the app opens already signed in.
                TestBackend.saveSession(me, code)
            }
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves strings through the running activity, so expected texts match the app's own
     * resources.
     */
    private fun str(id: Int) = composeRule.activity.getString(id)
    /**
     * Counts exact-text matches, so it returns false on zero matches instead of failing the way
     * onNodeWithText would.
     */
    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun showsIcon(id: Int) = composeRule.onAllNodes(hasContentDescription(str(id))).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test when cond is still false after 15 000 ms.
     */
    private fun waitFor(cond: () -> Boolean) = composeRule.waitUntil(15_000, cond)
    /**
     * onNodeWithText needs exactly one match, so this throws when the label appears twice or not
     * at all.
     */
    private fun click(id: Int) = composeRule.onNodeWithText(str(id)).performClick()
    private fun clickIcon(id: Int) = composeRule.onNodeWithContentDescription(str(id)).performClick()

    /** What arrives in [other]'s inbox (the server hands each message out once). */
    private fun otherGot(pred: (InboxMessageDto) -> Boolean): InboxMessageDto? {
        // runBlocking makes the fetch synchronous, so it can run inside waitFor's polling
        // condition.
        received += runBlocking { chat.fetchInbox(other, code) }
        // Returns null while nothing matches, which keeps waitFor polling.
        return received.firstOrNull(pred)
    }

    /** Map -> account overview -> messenger, as a user opens it. */
    private fun openMessenger() {
        // The account entry on the map is an icon, found by its content description.
        waitFor { showsIcon(R.string.account_title) }
        clickIcon(R.string.account_title)
        waitFor { shows(str(R.string.chat_title)) }
        click(R.string.chat_title)
        // The direct-chat tab appearing marks the messenger as open.
        waitFor { shows(str(R.string.chat_tab_direct)) }
    }

    @Test
    fun messageOfOtherUserArrivesByPollingOnceWithUnreadCount() {
        openMessenger()
        // These bytes are later compared byte for byte with the copy the app saves to the gallery.
        val png = png()
        // NO_WRAP produces a single-line Base64 string for send's image argument.
        val image = android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP)
        // Robolectric's MediaStore: the first insert gets id 1; its stream is the gallery file.
        val gallery = java.io.ByteArrayOutputStream()
        // Captures whatever the app writes to the first MediaStore image entry, so the saved
        // gallery file can be inspected.
        shadowOf(composeRule.activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        // The last argument is the message id that isChatImageAlreadySaved is queried with below.
        assertTrue(runBlocking { chat.send(other, code, me, "Hallo vom Polling", image, null, "m-15") })
        // RootContent's next inbox poll (12 s) brings it: once, with its unread count.
        // Polling stops after NetworkSyncManager's budget; a user action renews it.
        NetworkSyncManager.onUserAction("test")
        // 12 500 ms is just past one 12 s poll interval on the paused test clock, so exactly one
        // poll fires.
        composeRule.mainClock.advanceTimeBy(12_500)
        waitFor { shows("Hallo vom Polling") }
        // Exactly one node with this text shows the message was not displayed twice.
        assertEquals(1, composeRule.onAllNodesWithText("Hallo vom Polling").fetchSemanticsNodes().size)
        // The unread badge for the single new message.
        composeRule.onNodeWithText("1").assertExists()
        // Opening the conversation is what triggers the image save and marks the message read.
        composeRule.onNodeWithText(other).performClick()
        // The received image goes to the gallery once (Settings: on by default).
        waitFor { SessionPrefs(composeRule.activity).isChatImageAlreadySaved("m-15") }
        // The gallery stream must hold exactly the PNG bytes that were sent.
        assertArrayEquals(png, gallery.toByteArray())
        clickIcon(R.string.back)
        // After going back, the conversation is still listed but its badge of 1 is gone.
        waitFor { shows(other) && !shows("1") }
    }

    /** A microphone for Robolectric's MediaRecorder, which records nothing: stop() leaves 256 bytes. */
    @Implements(MediaRecorder::class)
    class MicMediaRecorder : ShadowMediaRecorder() {
        /**
         * Writes 256 generated bytes to the recorder's output path before the normal stop, so the
         * app finds a recording; the voice memo test checks for exactly this size.
         */
        @Implementation
        override fun stop() {
            File(outputPath).writeBytes(ByteArray(256) { it.toByte() })
            super.stop()
        }
    }

    /**
     * The Config annotation installs MicMediaRecorder for this test only.
     */
    @Test
    @Config(shadows = [MicMediaRecorder::class])
    fun findUserThenSendTextImageAndVoiceMemo() {
        openMessenger()
        click(R.string.chat_new_message)
        // An unknown name first, so the not-found message is seen before the real search.
        composeRule.onNodeWithText(str(R.string.username)).performTextReplacement("nobody_here")
        click(R.string.ok)
        waitFor { shows(str(R.string.chat_user_not_found)) }
        // Replaces the field that now holds nobody_here with the real username.
        composeRule.onNodeWithText("nobody_here").performTextReplacement(other)
        click(R.string.ok)
        // The message field appears once the conversation with the found user is open.
        waitFor { shows(str(R.string.chat_message_hint)) }

        composeRule.onNodeWithText(str(R.string.chat_message_hint)).performTextReplacement("Servus")
        clickIcon(R.string.chat_send)
        // Confirms on the server side that the text arrived, sent by me.
        waitFor { otherGot { it.text == "Servus" && it.from == me } != null }

        // Image from the picker (GetContent), preview, send.
        val picked = File(composeRule.activity.cacheDir, "pick.png")
        picked.writeBytes(png())
        // Opening the image source starts the picker activity that is answered just below.
        clickIcon(R.string.chat_image_source_title)
        val shadow = shadowOf(composeRule.activity)
        // Answers the activity's most recent launch-for-result with the cache file, the way the
        // picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor { showsIcon(R.string.chat_image_preview) }
        clickIcon(R.string.chat_send)
        waitFor { otherGot { it.image != null } != null }

        clickIcon(R.string.chat_voice_memo)
        waitFor { shows(str(R.string.chat_voice_recording)) }
        click(R.string.chat_voice_stop)
        waitFor { shows(str(R.string.chat_voice_preview)) }
        clickIcon(R.string.chat_send)
        // waitForValue hands back the first inbox message that carries audio.
        val memo = waitForValue { otherGot { it.audio != null } }
        // Flag 0 is Base64.DEFAULT; the decoded memo must be the 256 bytes the shadow recorder
        // wrote.
        assertEquals(256, android.util.Base64.decode(memo.audio, 0).size)
        // After the send the voice draft folder must exist and be empty.
        waitFor { File(composeRule.activity.filesDir, "chat/voice_draft").listFiles()!!.isEmpty() }

        // Idle, the inbox polls spend NetworkSyncManager's budget; sending renews it, so the reply comes.
        while (NetworkSyncManager.syncAttemptsLeft.value > 0) composeRule.mainClock.advanceTimeBy(12_500)
        composeRule.onNodeWithText(str(R.string.chat_message_hint)).performTextReplacement("Noch da?")
        // Sending counts as a user action and renews the budget, which is why the reply below can
        // arrive.
        clickIcon(R.string.chat_send)
        waitFor { otherGot { it.text == "Noch da?" } != null }
        // The reply from the other user, with message id r-16.
        assertTrue(runBlocking { chat.send(other, code, me, "Ja, gleich", null, null, "r-16") })
        // One poll interval brings the reply in.
        composeRule.mainClock.advanceTimeBy(12_500)
        waitFor { shows("Ja, gleich") }
    }

    @Test
    fun createdGroupIsJoinedByMemberAndBothSendThenCreatorDeletesIt() {
        openMessenger()
        click(R.string.chat_tab_groups)
        click(R.string.chat_create_group)
        composeRule.onNodeWithText(str(R.string.chat_group_name)).performTextReplacement("Bunker")
        composeRule.onNodeWithText(str(R.string.chat_group_members_hint)).performTextReplacement(other)
        // Creates the group Bunker with the other user as its only listed member; the delete
        // button appears once the group view is open for its creator.
        click(R.string.chat_create_group_confirm)
        waitFor { shows(str(R.string.chat_delete_group)) }

        // The invite in the other user's inbox carries the group id used below.
        val invite = waitForValue { otherGot { it.type == "group_invite" } }
        // The join is done for the other user directly on the server.
        val joined = runBlocking { chat.joinGroup(other, code, invite.groupId!!) }
        assertTrue(joined.ok)
        // sendGroupMessage returns true once the server accepts the message.
        assertTrue(runBlocking { chat.sendGroupMessage(other, code, invite.groupId!!, "Bin drin", null, null, "g-1") })
        // Polling stops after NetworkSyncManager's budget; a user action renews it.
        NetworkSyncManager.onUserAction("test")
        composeRule.mainClock.advanceTimeBy(12_500)
        waitFor { shows("Bin drin") }

        composeRule.onNodeWithText(str(R.string.chat_message_hint)).performTextReplacement("Willkommen")
        clickIcon(R.string.chat_send)
        // My message must reach the other user's inbox with type group_message.
        waitFor { otherGot { it.type == "group_message" && it.text == "Willkommen" } != null }

        // Deleting as creator returns the app to the groups list.
        click(R.string.chat_delete_group)
        waitFor { shows(str(R.string.chat_create_group)) }
        assertFalse(shows("Bunker"))
        // Sending into the deleted group now fails on the server.
        assertFalse(runBlocking { chat.sendGroupMessage(other, code, invite.groupId!!, "weg?", null, null, "g-2") })
    }

    @Test
    fun invitesAreDeclinedOrJoinedAndJoinedGroupIsLeft() {
        // The other user creates both groups with me invited before the messenger is opened;
        // createGroup's result is the group id, asserted non-null.
        val declined = runBlocking { chat.createGroup(other, code, "Abgelehnt", listOf(me)) }!!
        val kept = runBlocking { chat.createGroup(other, code, "Angenommen", listOf(me)) }!!
        openMessenger()
        click(R.string.chat_tab_groups)
        // Polling stops after NetworkSyncManager's budget; a user action renews it.
        NetworkSyncManager.onUserAction("test")
        composeRule.mainClock.advanceTimeBy(12_500)
        // The renewed budget and one poll interval bring both invites.
        waitFor { shows("Abgelehnt") && shows("Angenommen") }

        // The assertion below requires the first decline button to be the one belonging to
        // Abgelehnt.
        composeRule.onAllNodesWithText(str(R.string.chat_decline))[0].performClick()
        waitFor { !shows("Abgelehnt") }
        // After declining, the server refuses a join to that group.
        assertFalse(runBlocking { chat.joinGroup(me, code, declined) }.ok)

        click(R.string.chat_join)
        // The invite title disappears once no invite is left pending.
        waitFor { !shows(str(R.string.chat_group_invite_title)) }
        composeRule.onNodeWithText("Angenommen").performClick()
        click(R.string.chat_leave_group)
        waitFor { shows(str(R.string.chat_create_group)) && !shows("Angenommen") }
        // Joining again as creator returns the member list, and only the creator remaining shows
        // that me has left.
        assertEquals(listOf(other), runBlocking { chat.joinGroup(other, code, kept) }.members)
    }

    /**
     * A 40×30 bitmap filled red, written as PNG into a byte buffer.
     */
    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Like waitFor, but returns the first non-null value get produced; v cannot be null on return
     * because waitFor only returns after the condition held.
     */
    private fun <T : Any> waitForValue(get: () -> T?): T {
        var v: T? = null
        waitFor { get().also { v = it } != null }
        return v!!
    }

    /** Merge rules, with a canned inbox served through ChatService's own client. */
    @Test
    fun mergeDedupesRoutesByTypeCountsUnreadAndSurvivesLoad() = runBlocking {
        // Builds one inbox entry as JSON; a group name is set only when a group id is given.
        val msg = { id: String, from: String, type: String, text: String, gid: String ->
            JSONObject().put("id", id).put("from", from).put("text", text).put("timestamp", "2024-05-01T10:00:00Z")
                .put("type", type).put("groupId", gid).put("groupName", if (gid.isEmpty()) "" else "Halle")
        }
        // Seven entries: two distinct direct messages, the same group invite twice under different
        // ids, one group message, and an incoming then a rejected call sharing one call id.
        val inbox = JSONObject().put("messages", JSONArray(listOf(
            msg("d1", "anna", "direct", "eins", ""), msg("d2", "anna", "direct", "zwei", ""),
            msg("i1", "ben", "group_invite", "Halle", "g1"), msg("i2", "ben", "group_invite", "Halle", "g1"),
            msg("gm", "ben", "group_message", "hallo", "g2"),
            msg("c1", "carl", "call_incoming", "call-1", ""), msg("c2", "carl", "call_rejected", "call-1", ""),
        ))).toString()
        // Every request through this client gets a 200 with the same inbox, so both merges see
        // identical messages.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(inbox.toResponseBody("application/json".toMediaType())).build()
        }.build()
        val signals = mutableListOf<String>()
        // Records each call signal as a string, so its content and order can be asserted.
        val bridge = object : VoipInboxBridge {
            override fun setIncoming(from: String, callId: String) { signals += "in:$from:$callId" }
            override fun handleAccepted(callId: String) { signals += "ok:$callId" }
            override fun handleRejected(callId: String) { signals += "no:$callId" }
        }
        val dir = Files.createTempDirectory("chat").toFile()
        // The repository stores its state under the temporary directory, which the reload below
        // reads back.
        val repo = ChatRepository(dir)
        // Merging the same inbox twice tests the dedupe: nothing below may appear doubled.
        repeat(2) { repo.mergeInbox("me", "c", ChatService(client), bridge) }

        val s = repo.snapshot
        // Two direct messages in order, not four after the second merge.
        assertEquals(listOf("eins", "zwei"), s.conversations["anna"]!!.map { it.text })
        // The two invite entries for g1 collapse into one pending invite.
        assertEquals(listOf("g1"), s.pendingInvites.map { it.groupId })
        assertEquals(listOf("hallo"), s.groups["g2"]!!.messages.map { it.text })
        // Unread counts keyed by conversation or group id; invites and call signals add none.
        assertEquals(mapOf("anna" to 2, "g2" to 1), s.unreadCounts)
        // Call signals create no conversation.
        assertFalse(s.conversations.containsKey("carl"))
        // distinct tolerates the second merge repeating signals; the unique signals must be
        // incoming, then rejected.
        assertEquals(listOf("in:carl:call-1", "no:call-1"), signals.distinct())

        repo.markRead("anna")
        // A fresh repository loading from the same directory must equal the live snapshot, so the
        // read state from markRead is persisted.
        assertEquals(repo.snapshot, ChatRepository(dir).apply { load() }.snapshot)
    }
}
