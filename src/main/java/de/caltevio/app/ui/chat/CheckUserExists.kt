/*
 * Checks a typed user name with the chat service and reports the outcome through Compose state or
 * a callback.
 */
package de.caltevio.app.ui.chat

import androidx.compose.runtime.MutableState
import de.caltevio.app.api.ChatService

suspend fun checkUserExists(
    chatService: ChatService,
    name: MutableState<String>,
    loading: MutableState<Boolean>,
    notFound: MutableState<Boolean>,
    onUserFound: (String, String) -> Unit,
) {
    val display = chatService.userExists(name.value.trim())
    loading.value = false
    if (display != null) {
        // Input " Ana " is passed on as "ana", along with the service's display value.
        val lower = name.value.trim().lowercase()
        onUserFound(lower, display)
    } else {
        notFound.value = true
    }
}
