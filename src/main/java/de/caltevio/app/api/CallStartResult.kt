/*
 * Result of starting a call: an ok flag plus an error text that may be null.
 */
package de.caltevio.app.api

data class CallStartResult(val ok: Boolean, val error: String?)
