/*
 * Wraps the body of GET responses whose encoded path contains /api/json/ in a
 * ThrottledResponseBody capped at SYNC_MAX_BPS. All other responses pass through untouched. The
 * request is sent first, so only the reading of the body is slowed.
 */
package de.caltevio.app.network

import okhttp3.Interceptor
import okhttp3.Response

/** ~600 KB/s. */
private const val SYNC_MAX_BPS = 600L * 1024L

/**
 * Drosselt GET-Antworten unter /api/json/ (Marker-Sync).
 * Alle anderen Anfragen bleiben unverändert.
 */
class MapSyncThrottleInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val response = chain.proceed(req)
        val path = req.url.encodedPath
        if (req.method != "GET" || !path.contains("/api/json/")) {
            return response
        }
        // A response with no body is returned unchanged.
        val body = response.body ?: return response
        return response.newBuilder()
            .body(ThrottledResponseBody(body, SYNC_MAX_BPS))
            .build()
    }
}
