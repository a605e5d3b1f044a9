/*
 * Animates the pager one page forward, wrapping from the last image back to the first.
 */
package de.caltevio.app.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextImage(
    bitmaps: List<Bitmap>,
    pagerState: PagerState
) {
    val total = bitmaps.size
    // With 3 bitmaps on page 2 this gives 0; bitmaps must be non-empty, since modulo zero throws
    // ArithmeticException.
    val next = (pagerState.currentPage + 1) % total
    pagerState.animateScrollToPage(next)
}
