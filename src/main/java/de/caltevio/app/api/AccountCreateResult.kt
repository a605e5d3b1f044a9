/*
 * Result of account creation; createdAt defaults to null when absent.
 */
package de.caltevio.app.api

data class AccountCreateResult(
    val username: String,
    val freigeschalteteKmz: List<String>,
    val country: String,
    val createdAt: String? = null,
)
