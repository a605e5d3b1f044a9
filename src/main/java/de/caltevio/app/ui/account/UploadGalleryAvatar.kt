/*
 * Uploads the image behind a Uri as the user's avatar while setting Compose state flags. The image
 * is loaded on the IO dispatcher, encoded on Default, then sent through accountService. On success
 * the string is stored in sessionPrefs and in avatarBase64, and the sheet is closed.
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
 * Lädt ein vom Benutzer in der Galerie gewähltes Bild als Avatar hoch.
 */
internal suspend fun uploadGalleryAvatar(
    accountService: AccountService,
    user: String?,
    sessionPrefs: SessionPrefs,
    context: Context,
    uploadingAvatar: MutableState<Boolean>,
    avatarError: MutableState<String?>,
    uri: Uri,
    avatarBase64: MutableState<String?>,
    showAvatarSheet: MutableState<Boolean>
) {
    uploadingAvatar.value = true
    avatarError.value     = null
    val bmp = withContext(Dispatchers.IO) { galleryBitmap(context, uri) }
    // A null bitmap skips encoding, so a failed load and a failed encode both end in the
    // unsupported-format error.
    val base64 = bmp?.let {
        withContext(Dispatchers.Default) { galleryAvatarBase64(it) }
    }
    if (base64 == null) {
        avatarError.value = context.getString(R.string.avatar_format_unsupported)
        uploadingAvatar.value = false
        return
    }
    // A null user or saved code is sent as an empty string rather than stopping the upload.
    val ok = accountService.uploadAvatar(user.orEmpty(), sessionPrefs.savedCode.orEmpty(), base64)
    if (ok) {
        sessionPrefs.avatarBase64 = base64
        avatarBase64.value = base64
        showAvatarSheet.value = false
    } else {
        avatarError.value = context.getString(R.string.avatar_upload_failed)
    }
    uploadingAvatar.value = false
}
