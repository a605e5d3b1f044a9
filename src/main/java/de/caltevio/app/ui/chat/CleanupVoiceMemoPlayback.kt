package de.caltevio.app.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Stoppt und gibt den MediaPlayer frei, löscht die temporäre Audiodatei (nicht den Entwurf) und
 * setzt die laufende Wiedergabe zurück.
 */
internal fun cleanupVoiceMemoPlayback(
    playerRef: MutableState<MediaPlayer?>,
    tempFileRef: MutableState<File?>,
    playing: MutableState<String?>,
) {
    playerRef.value?.let {
        runCatching { it.stop() }
        it.release()
    }
    playerRef.value = null
    tempFileRef.value?.delete()
    tempFileRef.value = null
    playing.value = null
}
