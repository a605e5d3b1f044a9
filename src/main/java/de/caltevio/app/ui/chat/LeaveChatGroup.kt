/*
 * Leaves a group on the server using the saved session credentials, then declines the group's
 * invite in the local repository.
 */
package de.caltevio.app.ui.chat

import de.caltevio.app.api.ChatService
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.data.chat.GroupInvite
import de.caltevio.app.prefs.SessionPrefs

suspend fun leaveChatGroup(
    sessionPrefs: SessionPrefs,
    chatService: ChatService,
    invite: GroupInvite,
    chatRepository: ChatRepository,
) {
    // Missing credentials skip both steps.
    val u = sessionPrefs.savedUsername ?: return
    val c = sessionPrefs.savedCode ?: return
    chatService.leaveGroup(u, c, invite.groupId)
    chatRepository.declineInvite(invite.groupId)
}
