/*
 * Turns a vote key into a place id: the URL-safe Base64 of its UTF-8 bytes, with padding stripped.
 */
package de.caltevio.app.api

import android.util.Base64

fun placeIdFromVoteKey(voteKey: String): String {
    val b64 = Base64.encodeToString(voteKey.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
    return b64.replace("+", "-").replace("/", "_").replace("=", "")
}
