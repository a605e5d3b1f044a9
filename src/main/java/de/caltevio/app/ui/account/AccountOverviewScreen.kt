package de.caltevio.app.ui.account

import androidx.compose.runtime.Composable
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.prefs.SessionPrefs

// placeholder until issue 7
@Composable
fun AccountOverviewScreen(
    sessionPrefs: SessionPrefs,
    chatRepository: ChatRepository,
    onClose: () -> Unit,
    onOpenMessenger: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStore: () -> Unit,
    onLogout: () -> Unit,
) {}
