/*
 * Animates the preview pager one page forward, wrapping from the last preview to the first.
 */
package de.caltevio.app.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState

suspend fun scrollToNextPreview(
    bitmaps: List<Bitmap>,
    previewPager: PagerState
) {
    val total = bitmaps.size
    // With 4 bitmaps on page 3 this gives 0; an empty list makes the modulo throw
    // ArithmeticException.
    val next = (previewPager.currentPage + 1) % total
    previewPager.animateScrollToPage(next)
}
