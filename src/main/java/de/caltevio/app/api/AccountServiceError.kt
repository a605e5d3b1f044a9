/*
 * Sealed exception hierarchy used as the failure value of account request Results, so callers can
 * match every case.
 */
package de.caltevio.app.api

sealed class AccountServiceError : Exception() {
    data class ServerError(val msg: String) : AccountServiceError()
    data class Network(val error: Throwable) : AccountServiceError()
    object UsernameTaken : AccountServiceError()
    object CodeTooShort : AccountServiceError()
    object StorageNotConfigured : AccountServiceError()
}
