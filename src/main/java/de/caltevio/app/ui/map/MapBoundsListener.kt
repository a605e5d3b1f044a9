/*
 * Debounces map movement: each scroll cancels any pending bounds runnable and reposts it 320 ms
 * later, so it runs once the map has been still that long.
 */
package de.caltevio.app.ui.map

import android.os.Handler
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

/** Scroll/Zoom → Bounds-Runnable debounced. */
private class MapBoundsListener(
    private val handler: Handler,
    private val boundsRunnable: Runnable,
) : MapListener {

    override fun onScroll(event: ScrollEvent): Boolean {
        handler.removeCallbacks(boundsRunnable)
        handler.postDelayed(boundsRunnable, 320)
        return false
    }

    /**
     * Zoom shares the same runnable and delay, so a scroll followed by a zoom still ends in one
     * run.
     */
    override fun onZoom(event: ZoomEvent): Boolean {
        handler.removeCallbacks(boundsRunnable)
        handler.postDelayed(boundsRunnable, 320)
        return false
    }
}
