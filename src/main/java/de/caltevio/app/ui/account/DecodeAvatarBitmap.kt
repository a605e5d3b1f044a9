/*
 * Turns a string into a bitmap through decodeBase64ToBitmap, passing null through.
 */
package de.caltevio.app.ui.account

import android.graphics.Bitmap

internal suspend fun decodeAvatarBitmap(base64: String): Bitmap? = decodeBase64ToBitmap(base64)
