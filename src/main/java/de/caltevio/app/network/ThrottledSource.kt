/*
 * Limits the average read rate by sleeping the reading thread whenever the total bytes read run
 * ahead of elapsed time multiplied by the rate.
 */
package de.caltevio.app.network

import kotlin.math.max
import okio.Buffer
import okio.ForwardingSource
import okio.Source

internal class ThrottledSource(
    source: Source,
    private val maxBytesPerSecond: Long,
) : ForwardingSource(source) {
    private var totalRead = 0L
    private var startNanos = System.nanoTime()

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        if (read <= 0L) return read
        totalRead += read
        val elapsedSec = max(1e-9, (System.nanoTime() - startNanos) / 1_000_000_000.0)
        val allowed = (maxBytesPerSecond * elapsedSec).toLong()
        if (totalRead > allowed) {
            val behindBytes = totalRead - allowed
            // The 1e-9 floor on elapsed time keeps the allowance from being exactly zero. Example
            // at 614400 B/s: after 0.1 s, 61440 bytes are allowed; with 122880 read, 61440 are
            // over, so the thread sleeps 100 ms, bounded to 1–10000 ms.
            val sleepMs = (1_000L * behindBytes / maxBytesPerSecond).coerceIn(1L, 10_000L)
            Thread.sleep(sleepMs)
        }
        return read
    }
}
