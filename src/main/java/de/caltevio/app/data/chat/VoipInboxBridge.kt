/*
 * Receives call signals from the inbox merge, keyed by call id.
 */
package de.caltevio.app.data.chat

interface VoipInboxBridge {
    fun setIncoming(from: String, callId: String)
    fun handleAccepted(callId: String)
    fun handleRejected(callId: String)
}
