/*
 * Immutable reply of one call-audio poll, with byte chunks plus sequence and end state.
 */
package de.caltevio.app.api

data class CallAudioPollResult(
    val ok: Boolean,
    val chunks: List<ByteArray>,
    val seq: Int,
    val ended: Boolean
)
