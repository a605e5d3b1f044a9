/*
 * Shares scaleAndEncodeAvatar with cameraAvatarBase64, so both paths encode avatars alike.
 */
package de.caltevio.app.ui.account

import android.graphics.Bitmap

internal suspend fun galleryAvatarBase64(bitmap: Bitmap): String? = scaleAndEncodeAvatar(bitmap)
