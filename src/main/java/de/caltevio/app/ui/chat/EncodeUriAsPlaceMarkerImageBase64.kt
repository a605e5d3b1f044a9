package de.caltevio.app.ui.chat

import android.content.Context
import android.net.Uri
import de.caltevio.app.ui.account.loadBitmapFromUri
import de.caltevio.app.ui.account.scaleAndEncodeAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Längste Kante eines hochgeladenen Bildes (Ort, Chat) in Pixeln. */
private const val PLACE_IMAGE_MAX_EDGE_PX = 1280

/**
 * Liest das Bild der URI, verkleinert es auf höchstens [PLACE_IMAGE_MAX_EDGE_PX] (Seitenverhältnis
 * bleibt) und kodiert es als JPEG-Base64 ohne Zeilenumbrüche. Null, wenn die URI nicht lesbar ist.
 */
suspend fun encodeUriAsPlaceMarkerImageBase64(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    val bitmap = loadBitmapFromUri(context, uri) ?: return@withContext null
    scaleAndEncodeAvatar(bitmap, PLACE_IMAGE_MAX_EDGE_PX)
}
