/*
 * Loads a bitmap for a Uri through loadBitmapFromUri, passing null through.
 */
package de.caltevio.app.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun cameraBitmap(context: Context, uri: Uri): Bitmap? = loadBitmapFromUri(context, uri)
