/*
 * Serves as a Compose effect's dispose result, so disposing the effect hands the shared player,
 * temp file and playing-state holders to the voice memo cleanup function.
 */
package de.caltevio.app.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

internal class VoiceMemoDisposable(
    private val playerRef: MutableState<MediaPlayer?>,
    private val tempFileRef: MutableState<File?>,
    private val playing: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing)
    }
}
