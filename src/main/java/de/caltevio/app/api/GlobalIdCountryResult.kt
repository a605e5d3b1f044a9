/*
 * Holds a country name together with a file string; neither may be null.
 */
package de.caltevio.app.api

data class GlobalIdCountryResult(val countryName: String, val file: String)
