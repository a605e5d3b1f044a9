/*
 * Sealed exception type with two cases: a wrapped network failure or a server message.
 */
package de.caltevio.app.api

/**
 * Fehlertypen für Orts-/Vote-API.
 */
sealed class PlaceServiceError : Exception() {
	data class Network(val error: Throwable) : PlaceServiceError()
	data class ServerError(val msg: String) : PlaceServiceError()
}
