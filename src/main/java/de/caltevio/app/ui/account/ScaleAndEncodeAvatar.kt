package de.caltevio.app.ui.account

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Längste Kante des hochgeladenen Avatars in Pixeln. */
private const val AVATAR_MAX_EDGE_PX = 512

/**
 * Verkleinert das Bild auf höchstens [maxEdgePx] (Seitenverhältnis bleibt) und kodiert es
 * als JPEG-Base64 ohne Zeilenumbrüche. Null, wenn das Kodieren fehlschlägt.
 */
internal suspend fun scaleAndEncodeAvatar(bitmap: Bitmap, maxEdgePx: Int = AVATAR_MAX_EDGE_PX): String? = runCatching {
    val scale = minOf(1f, maxEdgePx.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    } else bitmap
    val out = ByteArrayOutputStream()
    if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)) return@runCatching null
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()
