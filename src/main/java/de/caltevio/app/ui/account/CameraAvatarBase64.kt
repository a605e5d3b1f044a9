/*
 * Forwards the bitmap to scaleAndEncodeAvatar and returns its nullable string unchanged.
 */
package de.caltevio.app.ui.account

import android.graphics.Bitmap

internal suspend fun cameraAvatarBase64(bitmap: Bitmap): String? = scaleAndEncodeAvatar(bitmap)
