package de.caltevio.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import de.caltevio.app.ui.account.loadBitmapFromUri
import java.io.ByteArrayOutputStream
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
    runCatching {
        val scale = minOf(1f, PLACE_IMAGE_MAX_EDGE_PX.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else bitmap
        val out = ByteArrayOutputStream()
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)) return@runCatching null
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}
