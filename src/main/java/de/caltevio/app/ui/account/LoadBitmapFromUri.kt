package de.caltevio.app.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Liest ein Bild (Galerie oder Kamera) aus der URI. Null, wenn die Datei fehlt oder kein lesbares
 * Bildformat ist.
 */
internal suspend fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
}.getOrNull()
