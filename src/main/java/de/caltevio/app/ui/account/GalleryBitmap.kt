/*
 * Uses the same loadBitmapFromUri as cameraBitmap, so gallery and camera loads match.
 */
package de.caltevio.app.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun galleryBitmap(context: Context, uri: Uri): Bitmap? = loadBitmapFromUri(context, uri)
