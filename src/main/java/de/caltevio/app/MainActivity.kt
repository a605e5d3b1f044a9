/*
 * Hosts the app's Compose UI and routes between login, settings and the logged-in map.
 * MainActivity builds one SessionPrefs and passes it to RootContent inside the theme. RootContent
 * keeps the login and screen flags in remembered state. Settings wins over everything else, a
 * logged-in user with saved credentials gets the map with stacked screens, and anyone else gets
 * AuthScreen. While the map branch is composed, a coroutine merges the chat inbox into one
 * ChatRepository that the messenger and account overview also use. Both logout paths reset VoIP,
 * clear preferences and local user data, then return to the auth screen.
 */
package de.caltevio.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import de.caltevio.app.api.ChatService
import de.caltevio.app.data.LostUrbexUserdata
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.account.AccountOverviewScreen
import de.caltevio.app.ui.auth.AuthScreen
import de.caltevio.app.ui.chat.GlobalVoipOverlays
import de.caltevio.app.ui.map.MapScreen
import de.caltevio.app.ui.store.StoreScreen
import de.caltevio.app.ui.theme.LostUrbexTheme
import de.caltevio.app.voip.VoipCallController
import kotlinx.coroutines.delay

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val sessionPrefs = SessionPrefs(this)
        setContent {
            LostUrbexTheme {
                RootContent(sessionPrefs)
            }
        }
    }
}

@Composable
fun RootContent(sessionPrefs: SessionPrefs) {
    val context = androidx.compose.ui.platform.LocalContext.current

    // Starts as logged in either from saved credentials with auto-login on, or from a session
    // username and code. The map branch below also requires saved credentials, so a session-only
    // state without them still shows AuthScreen.
    var isLoggedIn by remember {
        mutableStateOf(
            (sessionPrefs.savedUsername != null && sessionPrefs.savedCode != null && sessionPrefs.autoLogin) ||
            (sessionPrefs.username != null && sessionPrefs.sessionCode != null)
        )
    }

    var showSettings by remember { mutableStateOf(false) }
    var showAccountOverview by remember { mutableStateOf(false) }
    var showMessenger by remember { mutableStateOf(false) }
    var showStore by remember { mutableStateOf(false) }

    // Checked first, so settings replaces the whole tree, map included.
    if (showSettings) {
        de.caltevio.app.ui.settings.SettingsScreen(
            sessionPrefs = sessionPrefs,
            onLogout = { 
                VoipCallController.resetForLogout()
                sessionPrefs.clearAllAndLogout()
                LostUrbexUserdata.clear(context)
                isLoggedIn = false
                showSettings = false 
            },
            onDismiss = { showSettings = false }
        )
    } else if (isLoggedIn && sessionPrefs.savedUsername != null && sessionPrefs.savedCode != null) {
        // Created and loaded from filesDir once while this branch stays composed, so
        // recompositions reuse it. Logging out drops it, and the next login builds a new one.
        val chatRepository = remember {
            ChatRepository(context.filesDir).apply { load() }
        }
        val chatService = remember { ChatService() }
        // Polls the chat inbox every 12 seconds whenever a sync slot is available
        LaunchedEffect(sessionPrefs.savedUsername, sessionPrefs.savedCode) {
            // The effect restarts when the saved credentials change and is cancelled when this
            // branch leaves composition, which ends the endless loop at its next delay.
            val u = sessionPrefs.savedUsername ?: return@LaunchedEffect
            val c = sessionPrefs.savedCode ?: return@LaunchedEffect
            // Runs once per effect launch, before any sync check.
            NetworkSyncManager.onAppStart()
            while (true) {
                // The inbox is merged only when canSync allows it. Otherwise this round is skipped
                // and the loop just waits.
                if (NetworkSyncManager.canSync()) {
                    NetworkSyncManager.consumeSync("chat-inbox")
                    chatRepository.mergeInbox(u, c, chatService, VoipCallController)
                }
                // The wait runs on every pass, synced or not, so checks come every 12 000 ms.
                delay(12_000)
            }
        }
        var showPostLoginInfo by remember { mutableStateOf(false) }
        LaunchedEffect(sessionPrefs.savedUsername, sessionPrefs.savedCode) {
            val u = sessionPrefs.savedUsername
            // Asked once per credential change, even with a null username. The flag then stays set
            // until the dialog's button clears it.
            if (sessionPrefs.shouldShowPostLoginInfoForUser(u)) {
                showPostLoginInfo = true
            }
        }
        // Children are drawn in order, so each later screen sits on top of the map and the earlier
        // ones, and the dialog sits topmost.
        Box(Modifier.fillMaxSize()) {
            MapScreen(
                sessionPrefs = sessionPrefs,
                onOpenAccountOverview = { showAccountOverview = true },
                onOpenSettings = { showSettings = true }
            )
            if (!showMessenger) {
                GlobalVoipOverlays(sessionPrefs)
            }
            // Uses the same repository and service as the poller, so the messenger sees merged
            // messages.
            if (showMessenger) {
                de.caltevio.app.ui.chat.MessengerScreen(
                    sessionPrefs = sessionPrefs,
                    repository = chatRepository,
                    service = chatService,
                    onClose = { showMessenger = false }
                )
            }
            if (showStore) {
                Box(Modifier.fillMaxSize()) {
                    StoreScreen(
                        sessionPrefs = sessionPrefs,
                        onClose = { showStore = false }
                    )
                }
            }
            // Each navigation callback closes the overview before opening its target, so the two
            // screens never stack.
            if (showAccountOverview) {
                AccountOverviewScreen(
                    sessionPrefs = sessionPrefs,
                    chatRepository = chatRepository,
                    onClose = { showAccountOverview = false },
                    onOpenMessenger = {
                        showAccountOverview = false
                        showMessenger = true
                    },
                    onOpenSettings = {
                        showAccountOverview = false
                        showSettings = true
                    },
                    onOpenStore = {
                        showAccountOverview = false
                        showStore = true
                    }
                ) {
                    // This trailing lambda runs the same logout steps as settings, in the same
                    // order, before the state flip sends the UI back to AuthScreen.
                    VoipCallController.resetForLogout()
                    sessionPrefs.clearAllAndLogout()
                    LostUrbexUserdata.clear(context)
                    isLoggedIn = false
                    showAccountOverview = false
                }
            }
            // onDismissRequest does nothing, so only the button closes the dialog, and it records
            // the notice for the saved user first.
            if (showPostLoginInfo) {
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        androidx.compose.material3.TextButton(
                            onClick = {
                                sessionPrefs.markPostLoginInfoShownForUser(sessionPrefs.savedUsername)
                                showPostLoginInfo = false
                            }
                        ) {
                            androidx.compose.material3.Text(stringResource(R.string.ok))
                        }
                    },
                    title = {
                        androidx.compose.material3.Text(stringResource(R.string.post_login_info_title))
                    },
                    text = {
                        androidx.compose.material3.Text(stringResource(R.string.post_login_info_body))
                    }
                )
            }
        }
    } else {
        // Setting isLoggedIn alone reaches the map only if saved credentials exist by then.
        AuthScreen(
            onAuthenticated = {
                isLoggedIn = true
            },
            sessionPrefs = sessionPrefs
        )
    }
}
