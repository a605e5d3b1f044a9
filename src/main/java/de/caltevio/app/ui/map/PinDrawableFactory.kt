/*
 * Rasterizes the pushpin vector drawable into a square bitmap 32 dp wide. It returns that bitmap
 * as a drawable together with its side length, or null when the resource cannot be loaded.
 */
package de.caltevio.app.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import de.caltevio.app.R

/**
 * Erstellt das Pin-Icon aus [R.drawable.round_pushpin_1f4cd] in der geforderten Größe.
 * Rückgabe: [BitmapDrawable] (Template) + Pixel-Größe für konsistente Bounds.
 */
private class PinDrawableFactory(
    private val context: Context,
    private val density: Float,
) {
    fun prepare(): Pair<BitmapDrawable, Int>? {
        val vector = ContextCompat.getDrawable(context, R.drawable.round_pushpin_1f4cd) ?: return null
        // The minimum of 1 px keeps createBitmap from receiving zero; for example, density 2.625
        // gives 84 px.
        val pinSidePx = (32f * density).toInt().coerceAtLeast(1)
        val pinBitmap = Bitmap.createBitmap(pinSidePx, pinSidePx, Bitmap.Config.ARGB_8888)
        vector.setBounds(0, 0, pinSidePx, pinSidePx)
        vector.draw(Canvas(pinBitmap))
        val drawable = BitmapDrawable(context.resources, pinBitmap).apply {
            setBounds(0, 0, pinSidePx, pinSidePx)
        }
        return drawable to pinSidePx
    }
}
