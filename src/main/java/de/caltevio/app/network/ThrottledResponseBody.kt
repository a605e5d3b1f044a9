/*
 * Keeps the delegate's content type and length but hands out its bytes through a ThrottledSource;
 * closing this body closes the delegate.
 */
package de.caltevio.app.network

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.BufferedSource
import okio.buffer

internal class ThrottledResponseBody(
    private val bodyDelegate: ResponseBody,
    private val maxBytesPerSecond: Long,
) : ResponseBody() {
    override fun contentType(): MediaType? = bodyDelegate.contentType()

    override fun contentLength(): Long = bodyDelegate.contentLength()

    /**
     * Each call builds a new ThrottledSource, so its rate clock starts at that call.
     */
    override fun source(): BufferedSource = ThrottledSource(bodyDelegate.source(), maxBytesPerSecond).buffer()

    override fun close() {
        bodyDelegate.close()
    }
}
