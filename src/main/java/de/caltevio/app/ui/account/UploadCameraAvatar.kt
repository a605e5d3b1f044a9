/*
 * Turns a camera image into a Base64 avatar and uploads it; on success it updates the session
 * prefs and UI state and closes the sheet, and on failure it sets avatarError.
 */
package de.caltevio.app.ui.account

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt ein mit der Kamera aufgenommenes Bild (Uri der Kameradatei) als Avatar hoch.
 */
internal suspend fun uploadCameraAvatar(
    accountService: AccountService,
    user: String?,
    sessionPrefs: SessionPrefs,
    context: Context,
    uploadingAvatar: MutableState<Boolean>,
    avatarError: MutableState<String?>,
    uri: Uri,
    avatarBase64: MutableState<String?>,
    showAvatarSheet: MutableState<Boolean>,
) {
    uploadingAvatar.value = true
    avatarError.value = null
    val bmp = withContext(Dispatchers.IO) { cameraBitmap(context, uri) }
    // Decoding runs on IO and encoding runs on Default; a null bitmap skips encoding.
    val b64 = if (bmp == null) null else withContext(Dispatchers.Default) { cameraAvatarBase64(bmp) }
    // A failed decode or a failed encode both end here with the unsupported-format message.
    if (b64 == null) {
        avatarError.value = context.getString(R.string.avatar_format_unsupported)
        uploadingAvatar.value = false
        return
    }
    val ok = accountService.uploadAvatar(user ?: "", sessionPrefs.savedCode ?: "", b64)
    if (ok) {
        sessionPrefs.avatarBase64 = b64
        avatarBase64.value = b64
        showAvatarSheet.value = false
    } else {
        avatarError.value = context.getString(R.string.avatar_upload_failed)
    }
    // Reached after both upload outcomes, so with the early return above, each normal exit clears
    // the flag.
    uploadingAvatar.value = false
}
