package de.caltevio.app.voip

import android.content.Context
import de.caltevio.app.data.chat.VoipInboxBridge

// placeholder until issue 9
object VoipCallController : VoipInboxBridge {
    fun init(context: Context) {}
    fun ensureIdlePolling() {}
    fun resetForLogout() {}
    override fun setIncoming(from: String, callId: String) {}
    override fun handleAccepted(callId: String) {}
    override fun handleRejected(callId: String) {}
}
