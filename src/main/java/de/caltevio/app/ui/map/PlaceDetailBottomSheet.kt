/*
 * Shows one map place in a modal bottom sheet and keeps its vote, delete-vote and image data in
 * step with the server. The composable holds the place as a single MutableState and keeps nullable
 * live counters beside it. It passes these same state objects into suspend helpers, which fill
 * them from the services and reset shared loading flags in finally blocks. When a place id is
 * first composed, the counts load and then the images. The up-vote and chat actions write a new
 * MapPlace copy back into the state and report it through onPlaceUpdated. Displayed counts prefer
 * the live server values and fall back to the map file values while those are still null.
 */
package de.caltevio.app.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.caltevio.app.BuildConfig
import de.caltevio.app.R
import de.caltevio.app.api.PlaceDeleteByIdService
import de.caltevio.app.api.PlaceDeleteService
import de.caltevio.app.api.PlaceImageService
import de.caltevio.app.api.PlaceService
import de.caltevio.app.api.PlaceServiceError
import de.caltevio.app.api.PlaceVoteService
import de.caltevio.app.api.placeIdFromVoteKey
import de.caltevio.app.data.LostUrbexArt
import de.caltevio.app.data.MapPlace
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.account.decodeBase64ToBitmap
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun submitUpVote(
    snackbarHostState: SnackbarHostState,
    context: Context,
    username: String,
    code: String,
    placeService: PlaceService,
    current: MutableState<MapPlace>,
    scope: CoroutineScope,
    onPlaceUpdated: (MapPlace) -> Unit,
    voteService: PlaceVoteService,
    votesLoading: MutableState<Boolean>,
    liveUpvotes: MutableState<Int?>,
    liveDownvotes: MutableState<Int?>,
    liveMyVote: MutableState<String?>,
    deleteService: PlaceDeleteService,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
    voting: MutableState<Boolean>,
) {
    // The caller sets voting to true before launching, and this finally block clears it on every
    // path. That includes the early returns and any thrown exception. Because showSnackbar
    // suspends until its message is dismissed or times out, the vote buttons stay disabled while a
    // message is on screen.
    try {
        // A null or blank source file name counts as missing, so no request is sent and only a
        // message is shown.
        val jsonFile = current.value.sourceJsonFilename?.takeIf { it.isNotBlank() }
        if (jsonFile == null) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_vote_no_country_json))
            return
        }
        // Blank values come from the orEmpty() defaults in the composable when the session holds
        // no username or code.
        if (username.isBlank() || code.isBlank()) {
            snackbarHostState.showSnackbar(context.getString(R.string.place_vote_need_login))
            return
        }
        val placeId = placeIdFromVoteKey(current.value.voteKey)
        if (BuildConfig.DEBUG) Log.d("PlaceDetail", "Sending UP-Vote request for: $placeId")
        // On success the Result value destructures into the new up and down counts. On failure the
        // snackbar shows the server's text for ServerError. For Network it shows the exception's
        // localized message, or a generic network string when that is null. Any other error shows
        // a generic vote error.
        placeService.submitVote(placeId, jsonFile, username, code, "up").fold(
            onSuccess = { (up, down) ->
                if (BuildConfig.DEBUG) {
                    Log.d("PlaceDetail", "UP-Vote SUCCESS: Server returned up=$up, down=$down")
                    Log.d(
                        "PlaceDetail",
                        "Current before update: up=${current.value.upvoteCount}, down=${current.value.downvoteCount}",
                    )
                }
                // Reload vote and delete-vote counts from the server in the background
                scope.launch {
                    // This runs in its own coroutine, so the counts below are written at once
                    // without waiting; the two refreshes then run one after the other. While the
                    // live states are non-null, the sheet shows them instead of current's counts.
                    // For example, with liveUpvotes at 3 and a returned up of 4, the display still
                    // reads 3 until this refresh stores the server value.
                    refreshVotesFromServer(
                        username,
                        code,
                        voteService,
                        current,
                        votesLoading,
                        liveUpvotes,
                        liveDownvotes,
                        liveMyVote,
                    )
                    // This is the vote-key based delete count, not the globalId based one.
                    refreshDeleteVotesFromServer(deleteService, current, deleteVotesLoading, liveDeleteVotes)
                }
                val updated =
                    current.value.copy(
                        upvoteCount = up,
                        downvoteCount = down,
                    )
                current.value = updated
                onPlaceUpdated(updated)
            },
            onFailure = { e ->
                val msg =
                    when (e) {
                        is PlaceServiceError.ServerError -> e.msg
                        is PlaceServiceError.Network -> e.error.localizedMessage ?: context.getString(R.string.auth_error_network)
                        else -> context.getString(R.string.place_vote_failed)
                    }
                snackbarHostState.showSnackbar(msg)
            },
        )
    } finally {
        if (BuildConfig.DEBUG) {
            Log.d("PlaceDetail", "UP-Vote finished, voting = false")
        }
        voting.value = false
    }
}


/** Lädt Up-/Downvotes und die eigene Stimme des Ortes vom Server in die Live-Zustände. */
internal suspend fun refreshVotesFromServer(
    username: String,
    code: String,
    voteService: PlaceVoteService,
    current: MutableState<MapPlace>,
    votesLoading: MutableState<Boolean>,
    liveUpvotes: MutableState<Int?>,
    liveDownvotes: MutableState<Int?>,
    liveMyVote: MutableState<String?>,
) {
    // Ohne Quelldatei findet der Server den Ort nicht; die Zahlen aus der Kartendatei bleiben.
    val jsonFile = current.value.sourceJsonFilename?.takeIf { it.isNotBlank() } ?: return
    // The flag is set only after the file check, so the early return can never leave it on.
    votesLoading.value = true
    try {
        // The result destructures into up count, down count and the user's own vote. The sheet
        // compares that vote with "up" and "down" to tint the thumbs. An exception from the
        // service reaches the caller after finally has cleared the flag.
        val (up, down, myVote) =
            voteService.getCurrentVotes(placeIdFromVoteKey(current.value.voteKey), jsonFile, username, code)
        liveUpvotes.value = up
        liveDownvotes.value = down
        liveMyVote.value = myVote
    } finally {
        votesLoading.value = false
    }
}

/** Lädt die Zahl der Lösch-Stimmen (per Vote-Key) vom Server. */
internal suspend fun refreshDeleteVotesFromServer(
    deleteService: PlaceDeleteService,
    current: MutableState<MapPlace>,
    votesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
) {
    val jsonFile = current.value.sourceJsonFilename?.takeIf { it.isNotBlank() } ?: return
    // The composable passes its deleteVotesLoading here, not votesLoading, despite the parameter
    // name.
    votesLoading.value = true
    try {
        // The count is stored as returned; the sheet shows 0 while it is still null.
        liveDeleteVotes.value = deleteService.getDeleteVoteCount(placeIdFromVoteKey(current.value.voteKey), jsonFile)
    } finally {
        votesLoading.value = false
    }
}

/** Lädt die Zahl der Lösch-Stimmen per globalId vom Server und gibt sie zurück. */
internal suspend fun refreshDeleteVotesByIdFromServer(
    deleteByIdService: PlaceDeleteByIdService,
    current: MutableState<MapPlace>,
    deleteVotesLoading: MutableState<Boolean>,
    liveDeleteVotes: MutableState<Int?>,
): Int {
    // The caller (deleteVoteOnServer) has already checked globalId and the source file.
    val globalId = current.value.globalId ?: return liveDeleteVotes.value ?: 0
    // This point is reached only with a non-null globalId. The return above hands back the last
    // loaded count, or 0 if none was loaded, without any request.
    deleteVotesLoading.value = true
    try {
        // A null source file name is sent as an empty string.
        val count = deleteByIdService.getDeleteVoteCount(globalId, current.value.sourceJsonFilename.orEmpty())
        liveDeleteVotes.value = count
        // The count is both stored for the sheet and returned, so the caller can act on the fresh
        // value directly.
        return count
    } finally {
        deleteVotesLoading.value = false
    }
}

/** Lädt die vom Server bestätigten Bilder (Base64) des Ortes in liveImages. */
internal suspend fun refreshImagesFromServer(
    username: String,
    code: String,
    imageService: PlaceImageService,
    current: MutableState<MapPlace>,
    imagesLoading: MutableState<Boolean>,
    liveImages: MutableState<List<String>>,
) {
    // With no source file this returns early, so liveImages keeps its value and the sheet keeps
    // showing the map file's images.
    val jsonFile = current.value.sourceJsonFilename?.takeIf { it.isNotBlank() } ?: return
    imagesLoading.value = true
    try {
        // The list holds Base64 strings; the composable decodes them in produceState. An empty
        // result makes the sheet fall back to the map file's images again.
        liveImages.value =
            imageService.getCurrentImages(placeIdFromVoteKey(current.value.voteKey), jsonFile, username, code)
    } finally {
        imagesLoading.value = false
    }
}

/**
 * Details eines Ortes: Name und Beschreibung in App-Sprache, Kategorie, Entfernung, Bilder,
 * Up-/Downvotes, Lösch-Stimme, Bild-Upload und der Chat des Ortes. Zähler und Bilder werden beim
 * Öffnen vom Server geladen.
 */
@Composable
fun PlaceDetailBottomSheet(
    place: MapPlace,
    sessionPrefs: SessionPrefs,
    userLocation: Location?,
    onDismiss: () -> Unit,
    onShowOnMap: (MapPlace) -> Unit,
    onPlaceUpdated: (MapPlace) -> Unit,
    onPlaceDeleted: ((MapPlace) -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The services are remembered without keys, so one instance of each lives as long as the sheet
    // stays composed, even if place changes.
    val placeService = remember { PlaceService() }
    val voteService = remember { PlaceVoteService() }
    val deleteService = remember { PlaceDeleteService() }
    val deleteByIdService = remember { PlaceDeleteByIdService() }
    val imageService = remember { PlaceImageService() }
    // Missing session values become empty strings, which submitUpVote rejects as not logged in.
    val username = sessionPrefs.username.orEmpty()
    val code = sessionPrefs.sessionCode.orEmpty()
    val lang = sessionPrefs.appLanguageTag
    // neverEqualPolicy: MapPlace vergleicht nur die id, sonst ginge jede Änderung (Votes, Chat, Bilder) verloren.
    val current = remember(place.id) { mutableStateOf(place, neverEqualPolicy()) }
    // null = noch nicht vom Server geladen; dann gelten die Zahlen aus der Kartendatei.
    val liveUpvotes = remember(place.id) { mutableStateOf<Int?>(null) }
    // Every per-place state is keyed on place.id, so passing a different place starts again from
    // its map file values with nothing loaded.
    val liveDownvotes = remember(place.id) { mutableStateOf<Int?>(null) }
    val liveMyVote = remember(place.id) { mutableStateOf<String?>(null) }
    val liveDeleteVotes = remember(place.id) { mutableStateOf<Int?>(null) }
    val liveImages = remember(place.id) { mutableStateOf<List<String>>(emptyList()) }
    // The loading and busy flags are not keyed on place.id, so they carry over when the place
    // changes while a request is running.
    val votesLoading = remember { mutableStateOf(false) }
    val deleteVotesLoading = remember { mutableStateOf(false) }
    val imagesLoading = remember { mutableStateOf(false) }
    // Both vote buttons share voting, so a pending vote in one direction also blocks the other.
    val voting = remember { mutableStateOf(false) }
    val deletingPlace = remember { mutableStateOf(false) }
    val uploadingImage = remember { mutableStateOf(false) }
    var chatText by remember(place.id) { mutableStateOf("") }
    var showPreview by remember { mutableStateOf(false) }

    // This restarts, cancelling a running load, whenever place.id changes. The calls run in
    // sequence in one coroutine, so images are fetched only after the vote and delete counts
    // finish.
    LaunchedEffect(place.id) {
        refreshVotesAndDeleteVotes(
            username, code, voteService, current, votesLoading, liveUpvotes, liveDownvotes, liveMyVote,
            deleteService, deleteVotesLoading, liveDeleteVotes,
        )
        refreshImagesFromServer(username, code, imageService, current, imagesLoading, liveImages)
    }

    // Server images once loaded, before that the images of the map file.
    val images = liveImages.value.ifEmpty { current.value.imageBase64List }
    // The decode reruns whenever images changes. Strings that decodeBase64ToBitmap cannot turn
    // into a bitmap are dropped, so the pager may have fewer pages than there are strings. Until
    // decoding finishes the list is empty and the no-image text shows.
    val bitmaps by produceState(emptyList<Bitmap>(), images) {
        value = images.mapNotNull { decodeBase64ToBitmap(it) }
    }
    // pageCount is a lambda reading bitmaps, so the pager follows the decoded list without being
    // recreated.
    val pagerState = rememberPagerState(pageCount = { bitmaps.size })
    // GetContent delivers null when the user leaves the picker without choosing a file.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The source file name is read when the result arrives. If it is blank, the upload is
        // replaced by a message.
        val jsonFile = current.value.sourceJsonFilename
        scope.launch {
            if (jsonFile.isNullOrBlank()) {
                showPlaceImageUploadNoCountry(snackbarHostState, context)
            } else {
                uploadPlaceImage(
                    snackbarHostState, context, placeService, jsonFile, username, code, uploadingImage, uri,
                    current, scope, onPlaceUpdated, imageService, imagesLoading, liveImages, deleteService,
                    deleteVotesLoading, liveDeleteVotes,
                )
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The Box lets the SnackbarHost overlay the bottom of the scrolling column instead of
        // scrolling with it.
        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reading current.value here recomposes the content for every new MapPlace copy
                // written by votes, chat or uploads.
                val p = current.value
                Text(p.localizedName(lang), style = MaterialTheme.typography.titleLarge)
                Text("${stringResource(R.string.category)}: ${LostUrbexArt.displayName(p.art, lang)}")
                userLocation?.let { loc ->
                    val meters = loc.distanceTo(Location("place").apply { latitude = p.latitude; longitude = p.longitude })
                    // Below 1000 m the distance is rounded to whole meters, so 843.6 m shows 844.
                    // From 1000 m on it is passed in kilometers, so 2350 m becomes 2.35.
                    Text(
                        if (meters < 1000f) stringResource(R.string.distance_meters, meters.roundToInt())
                        else stringResource(R.string.distance_kilometers, meters / 1000f),
                    )
                }
                // Locale.US keeps a dot as decimal separator whatever the device locale. Each
                // coordinate has six decimals, for example 52.520008, 13.404954.
                Text("${stringResource(R.string.gps_label)}: ${String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude)}")

                // bitmaps is empty both when the place has no images and while decoding is still
                // running.
                if (bitmaps.isEmpty()) {
                    Text(stringResource(R.string.no_image), color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    PlaceImagePager(
                        bitmaps = bitmaps,
                        state = pagerState,
                        contentScale = ContentScale.Crop,
                        onImageClick = { showPreview = true },
                        onPrevious = { scope.launch { scrollToPreviousImage(bitmaps, pagerState) } },
                        onNext = { scope.launch { scrollToNextImage(bitmaps, pagerState) } },
                        modifier = Modifier.fillMaxWidth().height(220.dp),
                    )
                }
                OutlinedButton(onClick = { pickImage.launch("image/*") }, enabled = !uploadingImage.value) {
                    Text(stringResource(if (uploadingImage.value) R.string.place_image_uploading else R.string.place_choose_photo))
                }

                // A null or blank description hides the heading as well as the text.
                p.localizedDescription(lang)?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(stringResource(R.string.place_description), style = MaterialTheme.typography.titleSmall)
                    Text(description)
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // voting is set synchronously inside the click handler before the coroutine
                    // starts, so the next frame disables both buttons even before the request is
                    // sent.
                    IconButton(
                        enabled = !voting.value,
                        onClick = {
                            voting.value = true
                            scope.launch {
                                submitUpVote(
                                    snackbarHostState, context, username, code, placeService, current, scope,
                                    onPlaceUpdated, voteService, votesLoading, liveUpvotes, liveDownvotes, liveMyVote,
                                    deleteService, deleteVotesLoading, liveDeleteVotes, voting,
                                )
                            }
                        },
                    ) {
                        // The icon takes the primary color only when liveMyVote is exactly "up";
                        // null or any other value keeps the default content color.
                        Icon(
                            Icons.Filled.ThumbUp,
                            contentDescription = stringResource(R.string.place_cd_upvote),
                            tint = if (liveMyVote.value == "up") MaterialTheme.colorScheme.primary else LocalContentColor.current,
                        )
                    }
                    // This shows the server count once loaded, otherwise the map file count.
                    Text("${liveUpvotes.value ?: p.upvoteCount}")
                    IconButton(
                        enabled = !voting.value,
                        onClick = {
                            voting.value = true
                            scope.launch {
                                // sendDownVote gets the same states as submitUpVote, including the
                                // voting flag it has to clear.
                                sendDownVote(
                                    snackbarHostState, context, username, code, placeService, current, scope,
                                    onPlaceUpdated, voteService, votesLoading, liveUpvotes, liveDownvotes, liveMyVote,
                                    deleteService, deleteVotesLoading, liveDeleteVotes, voting,
                                )
                            }
                        },
                    ) {
                        Icon(
                            Icons.Filled.ThumbDown,
                            contentDescription = stringResource(R.string.place_cd_downvote),
                            tint = if (liveMyVote.value == "down") MaterialTheme.colorScheme.primary else LocalContentColor.current,
                        )
                    }
                    Text("${liveDownvotes.value ?: p.downvoteCount}")
                    Spacer(Modifier.weight(1f))
                    // Deleting is guarded by deletingPlace rather than voting, so a vote and a
                    // delete vote can run at the same time.
                    IconButton(
                        enabled = !deletingPlace.value,
                        onClick = {
                            val globalId = p.globalId
                            if (globalId == null) {
                                // Without a globalId no request is made and deletingPlace is never
                                // set; only a message is shown.
                                scope.launch { showDeleteRequiresGlobalIdSnackbar(snackbarHostState, context) }
                            } else {
                                // deletingPlace is set before the launch and handed to
                                // deleteVoteOnServer, together with onPlaceDeleted and onDismiss.
                                deletingPlace.value = true
                                scope.launch {
                                    deleteVoteOnServer(
                                        snackbarHostState, context, deleteByIdService, globalId, username, code,
                                        current, onPlaceDeleted, onDismiss, deleteVotesLoading, liveDeleteVotes,
                                        deletingPlace,
                                    )
                                }
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.place_cd_delete))
                    }
                    // This shows 0 until the delete-vote count has been loaded.
                    Text("${liveDeleteVotes.value ?: 0}")
                }
                // Passing current.value rather than place hands the map the copy with the latest
                // counts, chat and images.
                Button(onClick = { onShowOnMap(current.value) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.show_on_map))
                }

                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text(stringResource(R.string.place_chat_section_title), style = MaterialTheme.typography.titleSmall)
                // Messages appear in list order, and locally sent ones are appended at the end.
                p.chatMessages.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = chatText,
                        onValueChange = { chatText = it },
                        placeholder = { Text(stringResource(R.string.chat_message_hint)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The button is enabled only when the field holds non-whitespace text. The
                    // sent text is trimmed, so "  hi " goes out as "hi".
                    TextButton(
                        enabled = chatText.isNotBlank(),
                        onClick = {
                            val text = chatText.trim()
                            scope.launch {
                                // A null source file name is sent as an empty string; postChat
                                // reports success as a Boolean.
                                val ok = placeService.postChat(
                                    placeIdFromVoteKey(current.value.voteKey),
                                    current.value.sourceJsonFilename.orEmpty(),
                                    username,
                                    code,
                                    text,
                                )
                                // On failure the text stays in the field, so it can be sent again.
                                if (ok) {
                                    // The message is added locally as "username: text" without
                                    // reloading the chat. The new copy is then also reported
                                    // through onPlaceUpdated.
                                    val updated = current.value.copy(chatMessages = current.value.chatMessages + "$username: $text")
                                    current.value = updated
                                    onPlaceUpdated(updated)
                                    // The field is cleared only after a successful send.
                                    chatText = ""
                                }
                            }
                        },
                    ) {
                        Text(stringResource(R.string.chat_send))
                    }
                }
            }
            // The host is aligned to the bottom of the Box, so snackbars float over the sheet
            // content.
            SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }

    // Vollbild-Vorschau der Bilder mit eigenem Pager, startet beim gerade gezeigten Bild.
    if (showPreview && bitmaps.isNotEmpty()) {
        // initialPage applies only when this state is created. Because the state is remembered
        // inside the if, each reopening starts at the sheet pager's current page. Browsing in the
        // preview never moves the sheet pager.
        val previewPager = rememberPagerState(initialPage = pagerState.currentPage, pageCount = { bitmaps.size })
        // usePlatformDefaultWidth = false lets the dialog span the full screen width for the black
        // backdrop.
        Dialog(
            onDismissRequest = { showPreview = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // With onImageClick null the preview images are not clickable. Fit shows each
                // whole image, whereas the sheet pager crops with Crop.
                PlaceImagePager(
                    bitmaps = bitmaps,
                    state = previewPager,
                    contentScale = ContentScale.Fit,
                    onImageClick = null,
                    onPrevious = { scope.launch { scrollToPreviousPreview(bitmaps, previewPager) } },
                    onNext = { scope.launch { scrollToNextPreview(bitmaps, previewPager) } },
                    modifier = Modifier.fillMaxSize(),
                )
                // This gives an explicit close button besides back or outside dismissal; both
                // paths clear showPreview.
                TextButton(onClick = { showPreview = false }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Text(stringResource(R.string.legal_close))
                }
            }
        }
    }
}

/** Bilder-Pager; ab zwei Bildern mit Pfeilen links und rechts. */
@Composable
private fun PlaceImagePager(
    bitmaps: List<Bitmap>,
    state: PagerState,
    contentScale: ContentScale,
    onImageClick: (() -> Unit)?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier,
) {
    // The Box layers the arrow buttons over the pager.
    Box(modifier) {
        // Indexing bitmaps[page] is within range because every caller builds its pager state with
        // pageCount = bitmaps.size.
        HorizontalPager(state = state, modifier = Modifier.fillMaxSize()) { page ->
            Image(
                bitmap = bitmaps[page].asImageBitmap(),
                contentDescription = null,
                contentScale = contentScale,
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (onImageClick != null) Modifier.clickable(onClick = onImageClick) else Modifier),
            )
        }
        // With a single image the arrows are hidden. They only call the given callbacks, and the
        // actual scrolling is done by the caller's scroll functions.
        if (bitmaps.size > 1) {
            IconButton(onClick = onPrevious, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = Color.White)
            }
            IconButton(onClick = onNext, modifier = Modifier.align(Alignment.CenterEnd)) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White)
            }
        }
    }
}
