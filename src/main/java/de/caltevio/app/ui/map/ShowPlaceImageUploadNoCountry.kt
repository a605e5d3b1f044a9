/*
 * Shows the place_image_upload_no_country string in a snackbar, suspending until the snackbar is
 * dismissed or times out.
 */
package de.caltevio.app.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import de.caltevio.app.R

internal suspend fun showPlaceImageUploadNoCountry(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.place_image_upload_no_country))
}
