/*
 * Shows a snackbar with the place_delete_requires_globalid string, resolved through the given
 * context.
 */
package de.caltevio.app.ui.map

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import de.caltevio.app.R

suspend fun showDeleteRequiresGlobalIdSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    // showSnackbar suspends until the snackbar is dismissed, so the caller's coroutine waits here.
    snackbarHostState.showSnackbar(context.getString(R.string.place_delete_requires_globalid))
}
