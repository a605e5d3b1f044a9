/*
 * Reply of one call poll, with nullable call id and caller fields.
 */
package de.caltevio.app.api

data class CallPollResult(val ok: Boolean, val callId: String?, val from: String?)
