package de.caltevio.app.ui.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dekodiert Base64-Bilddaten (Avatar, Ortsbild, Chatbild) zu einer Bitmap. Null, wenn der Text
 * kein Base64 oder kein lesbares Bild ist.
 */
internal suspend fun decodeBase64ToBitmap(base64: String): Bitmap? = withContext(Dispatchers.Default) {
    runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()
}
