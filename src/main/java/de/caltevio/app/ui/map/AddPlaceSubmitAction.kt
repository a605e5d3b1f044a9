/*
 * Checks the add-place dialog's inputs and, if they are valid, creates the place on the server,
 * reporting every outcome through the snackbar. The checks run in a fixed order: name,
 * coordinates, image, then login. The first one that fails shows its message and stops. After
 * that, the image is encoded, the country is looked up from the coordinates, and the name and
 * description are made bilingual before the upload. The dialog's MutableState fields are shared
 * with the UI; the dialog is only cleared and closed after a successful upload.
 */
package de.caltevio.app.ui.map

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.caltevio.app.R
import de.caltevio.app.api.PlaceCreateService
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.chat.encodeUriAsPlaceMarkerImageBase64

/**
 * Prüft die Eingaben des "Ort hinzufügen"-Dialogs und legt den Ort beim Server an.
 * Fehler und Erfolg werden per Snackbar gemeldet; waehrend des Uploads ist
 * [addPlaceSubmitting] gesetzt.
 */
internal class AddPlaceSubmitAction(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val username: String?,
    private val code: String?,
    private val sessionPrefs: SessionPrefs,
    private val placeCreateService: PlaceCreateService,
    private val lat: Double?,
    private val lon: Double?,
    private val name: String,
    private val addPlaceName: MutableState<String>,
    private val addPlaceDescription: MutableState<String>,
    private val addPlaceArt: MutableState<String>,
    private val addPlaceImageUri: MutableState<Uri?>,
    private val addPlaceSubmitting: MutableState<Boolean>,
    private val showAddPlaceDialog: MutableState<Boolean>,
) {
    suspend fun submit() {
        // The name being checked is the constructor value fixed when this object was built, not
        // the current addPlaceName state.
        if (name.isEmpty()) {
            snackbarHostState.showSnackbar(context.getString(R.string.add_place_validation_name))
            return
        }
        // The ranges are inclusive, so a latitude of 90.0 passes and 90.1 fails. Checking for null
        // first lets lat and lon be used later as non-null Doubles.
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            snackbarHostState.showSnackbar(context.getString(R.string.add_place_validation_coords))
            return
        }
        val imgUri = addPlaceImageUri.value
        if (imgUri == null) {
            snackbarHostState.showSnackbar(context.getString(R.string.add_place_validation_image))
            return
        }
        // Login is checked last, so a logged-out user still sees input errors first.
        if (username.isNullOrBlank() || code.isNullOrBlank()) {
            snackbarHostState.showSnackbar(context.getString(R.string.add_place_need_login))
            return
        }
        // The flag is set before the try block so that the finally block clears it on every early
        // return and on any exception below.
        addPlaceSubmitting.value = true
        try {
            val imgB64 = encodeUriAsPlaceMarkerImageBase64(context, imgUri)
            // If the chosen image cannot be encoded, the same message as a missing image is shown.
            if (imgB64.isNullOrBlank()) {
                snackbarHostState.showSnackbar(context.getString(R.string.add_place_validation_image))
                return
            }
            val (isoCountry, country) = reverseGeocodeIsoAndCountry(context, lat, lon)
            // Name und Beschreibung werden jeweils zweisprachig (de/en) aufbereitet.
            val nameBi = buildBilingualText(
                context,
                sessionPrefs.appLanguageTag,
                name
            ).getOrElse {
                // The return inside getOrElse leaves submit itself, so nothing is uploaded if
                // either translation fails.
                snackbarHostState.showSnackbar(context.getString(R.string.add_place_translation_failed))
                return
            }
            val descBi = buildBilingualText(
                context,
                sessionPrefs.appLanguageTag,
                addPlaceDescription.value
            ).getOrElse {
                snackbarHostState.showSnackbar(context.getString(R.string.add_place_translation_failed))
                return
            }
            val result = placeCreateService.addPlace(
                username = username,
                code = code,
                nameDe = nameBi.de,
                nameEn = nameBi.en,
                art = addPlaceArt.value,
                description = descBi.de,
                descriptionEn = descBi.en,
                lat = lat,
                lon = lon,
                imageBase64 = imgB64,
                countryCode = isoCountry,
                country = country,
            )
            // The callbacks can call the suspending showSnackbar because fold is inline. On
            // success the art value is kept, while the name, description and image are reset.
            result.fold(
                onSuccess = {
                    addPlaceName.value = ""
                    addPlaceDescription.value = ""
                    addPlaceImageUri.value = null
                    showAddPlaceDialog.value = false
                    NetworkSyncManager.onUserAction("add-place")
                    snackbarHostState.showSnackbar(context.getString(R.string.add_place_success_refresh))
                },
                onFailure = { e ->
                    val msg = when (e) {
                        is PlaceCreateService.PlaceCreateError.Server -> e.msg
                        is PlaceCreateService.PlaceCreateError.Network ->
                            e.error.message ?: context.getString(R.string.add_place_create_failed)
                        else -> e.message ?: context.getString(R.string.add_place_create_failed)
                    }
                    snackbarHostState.showSnackbar(msg)
                }
            )
        } finally {
            addPlaceSubmitting.value = false
        }
    }
}
