package de.caltevio.app.ui.map

import android.graphics.Bitmap

/**
 * Erzeugt den Punkt-Bitmap fuer den Standort-Overlay.
 */
private class LocationDotBitmapProvider(
    private val dotSizePx: Int,
) {
    /**
     * Nothing is cached here; each call invokes createLocationDotBitmap again.
     */
    fun load(): Bitmap = createLocationDotBitmap(dotSizePx)
}
