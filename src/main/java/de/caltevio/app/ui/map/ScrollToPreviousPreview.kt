package de.caltevio.app.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousPreview(
    bitmaps: List<Bitmap>,
    previewPager: PagerState
) {
    // Adding total keeps the operand non-negative: page 0 of 4 gives 3.
    val total = bitmaps.size
    // Wraps from the first preview around to the last one
    val previous = (previewPager.currentPage - 1 + total) % total
    previewPager.animateScrollToPage(previous)
}
