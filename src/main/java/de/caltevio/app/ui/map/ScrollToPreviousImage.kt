package de.caltevio.app.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPreviousImage(
    bitmaps: List<Bitmap>,
    pagerState: PagerState
) {
    // Adding total keeps the operand non-negative: page 0 of 3 gives 2.
    val total = bitmaps.size
    // Wraps from the first image around to the last one
    val previous = (pagerState.currentPage - 1 + total) % total
    pagerState.animateScrollToPage(previous)
}
