/*
 * Joins a group from an invite on the server using the saved session credentials, then stores the
 * returned members, messages and creator in the local chat repository.
 */
package de.caltevio.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import de.caltevio.app.R
import de.caltevio.app.api.ChatService
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.data.chat.GroupInvite
import de.caltevio.app.prefs.SessionPrefs

suspend fun joinChatGroup(
    sessionPrefs: SessionPrefs,
    chatService: ChatService,
    invite: GroupInvite,
    chatRepository: ChatRepository,
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    // Without a saved username or code, the join is skipped silently.
    val u = sessionPrefs.savedUsername ?: return
    val c = sessionPrefs.savedCode ?: return
    val result = chatService.joinGroup(u, c, invite.groupId)
    // On failure a snackbar is shown and local data stays untouched.
    if (!result.ok) {
        snackbarHostState.showSnackbar(context.getString(R.string.chat_join_group_failed))
        return
    }
    chatRepository.joinGroupLocal(invite, result.members, result.messages, result.createdBy)
}
