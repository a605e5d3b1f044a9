package de.caltevio.app.ui.chat

import androidx.compose.runtime.Composable
import de.caltevio.app.api.ChatService
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.prefs.SessionPrefs

// placeholder until issue 8
@Composable
fun MessengerScreen(sessionPrefs: SessionPrefs, repository: ChatRepository, service: ChatService, onClose: () -> Unit) {}
