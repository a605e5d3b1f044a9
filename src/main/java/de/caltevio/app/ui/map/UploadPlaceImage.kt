/*
 * Uploads a picked image for the current place and reports each outcome through snackbars, keeping
 * a busy flag set for the whole attempt. The image is Base64-encoded on the IO dispatcher and sent
 * through PlaceService. On success the encoded string is appended to the local place and passed to
 * the callback, while a coroutine in the given scope reloads the server's image list and
 * delete-vote count.
 */
package de.caltevio.app.ui.map

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import de.caltevio.app.BuildConfig
import de.caltevio.app.R
import de.caltevio.app.api.PlaceDeleteService
import de.caltevio.app.api.PlaceImageService
import de.caltevio.app.api.PlaceService
import de.caltevio.app.api.PlaceServiceError
import de.caltevio.app.api.placeIdFromVoteKey
import de.caltevio.app.data.MapPlace
import de.caltevio.app.ui.chat.encodeUriAsPlaceMarkerImageBase64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must run inside a coroutine; progress and results reach the caller only through the MutableState
 * arguments and the callback.
 */
internal suspend fun uploadPlaceImage(
    snackbarHostState: SnackbarHostState,
    context: Context,
    placeService: PlaceService,
    jsonFile: String,
    username: String,
    code: String,
    uploadingImage: MutableState<Boolean>,
    uri: Uri,
    current: MutableState<MapPlace>,
    scope: CoroutineScope,
    onPlaceUpdated: (MapPlace) -> Unit,
    imageService: PlaceImageService,
    imagesLoading: MutableState<Boolean>,
    liveImages: MutableState<List<String>>,
    deleteService: PlaceDeleteService,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
) {
    uploadingImage.value = true
    try {
        val encoded = withContext(Dispatchers.IO) {
            encodeUriAsPlaceMarkerImageBase64(context, uri)
        } ?: run {
            // A null result from the encoder is reported as too large, and the early return still
            // passes through the finally block.
            snackbarHostState.showSnackbar(context.getString(R.string.place_snackbar_image_too_large))
            return@uploadPlaceImage
        }
        // Base64 text is about 4/3 of the raw byte size.
        val estimatedKb = (encoded.length * 0.75 / 1024.0).toInt()
        // showSnackbar suspends until the message is dismissed or times out, so the upload call
        // below waits for it.
        snackbarHostState.showSnackbar(context.getString(R.string.place_snackbar_uploading_image_kb, estimatedKb))
        val placeId = placeIdFromVoteKey(current.value.voteKey)
        val uploadResult = placeService.uploadImage(
            placeId,
            jsonFile,
            username,
            code,
            encoded,
        )
        uploadResult.fold(
            onSuccess = {
                if (BuildConfig.DEBUG) Log.d("PlaceDetail", "Image upload SUCCESS!")
                scope.launch {
                    // Launched separately so the success snackbar is not held up by the refreshes,
                    // which run in sequence, images first, then delete votes.
                    refreshImagesFromServer(
                        username,
                        code,
                        imageService,
                        current,
                        imagesLoading,
                        liveImages,
                    )
                    refreshDeleteVotesFromServer(
                        deleteService,
                        current,
                        deleteVotesLoading,
                        liveDeleteVotes,
                    )
                }
                val updated = current.value.copy(imageBase64List = current.value.imageBase64List + encoded)
                current.value = updated
                onPlaceUpdated(updated)
                snackbarHostState.showSnackbar(context.getString(R.string.place_snackbar_upload_success))
            },
            onFailure = { e ->
                val message = when (e) {
                    is PlaceServiceError.ServerError ->
                        context.getString(R.string.place_snackbar_server_error, e.msg)
                    is PlaceServiceError.Network ->
                        context.getString(R.string.place_snackbar_network_error, e.error.message ?: "")
                    else -> context.getString(R.string.place_snackbar_upload_failed_generic, e.message ?: "")
                }
                snackbarHostState.showSnackbar(message)
            },
        )
    } finally {
        // Runs after every path, including encode failure, upload failure, thrown exceptions and
        // cancellation.
        uploadingImage.value = false
    }
}
