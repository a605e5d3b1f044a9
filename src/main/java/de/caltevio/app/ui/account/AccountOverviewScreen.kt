/*
 * Renders the account screen as one scrolling column with three layers drawn over it when their
 * flags are set: the avatar picker sheet, the camera rationale dialog and the password change
 * sheet. Screen state lives in remembered MutableState holders. The avatar holders are passed by
 * reference to uploadGalleryAvatar and uploadCameraAvatar, which write progress, errors and the
 * new Base64 back into them, so the sheet and the image recompose. The avatar text comes from
 * SessionPrefs or, failing that, from a local profile file, and produceState turns it into a
 * Bitmap. A photo needs this order: permission check, optional rationale, system request, then a
 * cache-file URI stored before the camera opens.
 */
package de.caltevio.app.ui.account

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import de.caltevio.app.R
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.MyCreatedPlace
import de.caltevio.app.data.LostUrbexArt
import de.caltevio.app.data.LostUrbexUserdata
import de.caltevio.app.data.StoreCountryHelpers
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Kontoübersicht: Name, Avatar (Galerie/Kamera), freigeschaltete Karten mit lokaler Größe, eigene
 * Orte, Passwort ändern und die Wege zu Messenger, Einstellungen, Store und Abmelden.
 */
@Composable
fun AccountOverviewScreen(
    sessionPrefs: SessionPrefs,
    chatRepository: ChatRepository,
    onClose: () -> Unit,
    onOpenMessenger: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStore: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one AccountService across recompositions. The same instance is used for
    // fetching places and uploads, and is handed to PasswordChangeSheet.
    val accountService = remember { AccountService() }
    // This is read on every composition. Null means signed out, which hides the avatar row and
    // password button and makes both loading effects do nothing.
    val user = sessionPrefs.savedUsername
    // This is seeded from SessionPrefs only on first composition. Later values come from the file
    // fallback below or from the upload helpers; uploadCameraAvatar writes the same string to the
    // prefs after the server accepts it.
    val avatarBase64 = remember { mutableStateOf(sessionPrefs.avatarBase64) }
    // These stay MutableState holders rather than delegated vars, because the upload helpers
    // receive the holders themselves and set them from their coroutine.
    val showAvatarSheet = remember { mutableStateOf(false) }
    // While true, both picker buttons are disabled and the sheet ignores dismiss requests.
    val uploadingAvatar = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    var showCameraRationale by remember { mutableStateOf(false) }
    var showPasswordChange by remember { mutableStateOf(false) }
    var myPlaces by remember { mutableStateOf<List<MyCreatedPlace>>(emptyList()) }
    // This sums the unread counts over all conversations. The messenger button shows it as a badge
    // only when it is above zero.
    val unreadTotal = chatRepository.snapshot.unreadCounts.values.sum()

    // Ohne Avatar in den Prefs: lokale Profil-Datei (userdata/profile_<user>.json).
    LaunchedEffect(user) {
        // The file is read only when the prefs held no avatar, so a prefs value is never replaced
        // here. The effect is keyed on user and runs again if the name changes.
        if (avatarBase64.value == null && user != null) {
            avatarBase64.value = withContext(Dispatchers.IO) { loadAvatarFromFile(context, user) }
        }
    }
    // produceState restarts whenever the Base64 string changes, so each new avatar is decoded once
    // rather than on every recomposition. A null string gives a null bitmap, and the default icon
    // is shown.
    val avatarBitmap by produceState<Bitmap?>(null, avatarBase64.value) {
        value = avatarBase64.value?.let { decodeAvatarBitmap(it) }
    }
    // Both the user name and the saved code are required. The server result replaces the whole
    // list; until it arrives, the places section shows its empty text.
    LaunchedEffect(user) {
        val c = sessionPrefs.savedCode
        if (user != null && c != null) myPlaces = accountService.fetchMyPlaces(user, c)
    }

    // GetContent returns null when the picker is cancelled, and that case is ignored. The upload
    // runs in the screen's coroutine scope, so it is cancelled if the screen leaves composition.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                uploadGalleryAvatar(
                    accountService, user, sessionPrefs, context, uploadingAvatar, avatarError, uri,
                    avatarBase64, showAvatarSheet,
                )
            }
        }
    }
    // Die Kamera schreibt in eine Cache-Datei (FileProvider-Pfad "camera"); danach derselbe
    // Upload wie bei der Galerie.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // TakePicture reports only success or failure; the photo is in the file behind cameraUri,
    // which launchCamera sets before launching. A false result or a null URI skips the upload.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        if (ok && uri != null) {
            scope.launch {
                uploadCameraAvatar(
                    accountService, user, sessionPrefs, context, uploadingAvatar, avatarError, uri,
                    avatarBase64, showAvatarSheet,
                )
            }
        }
    }
    // Every shot uses the same cache file name, so each photo replaces the previous one.
    // getUriForFile needs a FileProvider registered under the authority "<package>.fileprovider".
    val launchCamera = {
        val file = File(context.cacheDir, "avatar_camera.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraUri.value = uri
        cameraLauncher.launch(uri)
    }
    // Only a grant opens the camera. A denial does nothing more, and the sheet stays open with its
    // buttons.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
        }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(stringResource(R.string.account_title)) },
                navigationIcon = {
                    TextButton(onClick = onClose) { Text(stringResource(R.string.legal_close)) }
                },
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Signed-out users see a notice in place of the avatar and password controls. The
                // maps, places and navigation buttons still render below it.
                if (user == null) {
                    Text(stringResource(R.string.not_signed_in))
                } else {
                    // Tippen auf Avatar oder Namen öffnet die Auswahl Galerie / Kamera.
                    Row(
                        modifier = Modifier.clickable {
                            // This clears an error left from an earlier attempt before the sheet
                            // opens again.
                            avatarError.value = null
                            showAvatarSheet.value = true
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Copying the delegated state into a local value allows the null check
                            // to smart-cast it for the Image call.
                            val bmp = avatarBitmap
                            if (bmp != null) {
                                Image(
                                    bitmap = bmp.asImageBitmap(),
                                    contentDescription = user,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            } else {
                                Icon(
                                    Icons.Default.AccountCircle,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                        Spacer(Modifier.width(16.dp))
                        Text(user, style = MaterialTheme.typography.titleLarge)
                    }
                    OutlinedButton(
                        onClick = { showPasswordChange = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.change_password)) }
                }

                // Freigeschaltete Karten mit Flagge und Größe der lokalen JSON (falls geladen).
                Text(stringResource(R.string.unlocked_maps), style = MaterialTheme.typography.titleSmall)
                // Each entry is a map filename. Both the display name and the server JSON filename
                // used for the size lookup are derived from it. A null size hides the size label.
                val maps = sessionPrefs.freigeschalteteKmz
                if (maps.isEmpty()) {
                    Text(stringResource(R.string.no_maps_unlocked), style = MaterialTheme.typography.bodySmall)
                }
                maps.forEach { file ->
                    val name = StoreCountryHelpers.baseNameFromMapFilename(file)
                    val size = LostUrbexUserdata.localJsonSizeBytes(
                        context, StoreCountryHelpers.serverJsonFilenameLikeMapUB(file),
                    )
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the name take the remaining width, which pushes the size
                        // text to the right edge.
                        Text("${StoreCountryHelpers.flagForRegion(name)}  $name", modifier = Modifier.weight(1f))
                        if (size != null) {
                            Text(
                                LostUrbexUserdata.formatFileSize(size),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                // Vom Benutzer angelegte Orte (Server; bei Fehler leer).
                Text(stringResource(R.string.account_my_places_title), style = MaterialTheme.typography.titleSmall)
                if (myPlaces.isEmpty()) {
                    Text(stringResource(R.string.account_my_places_empty), style = MaterialTheme.typography.bodySmall)
                }
                // countryJson goes through the same basename helper as the unlocked map filenames,
                // so both lists show country names in the same form.
                myPlaces.forEach { place ->
                    Column {
                        Text(place.name, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "${LostUrbexArt.displayName(place.art, sessionPrefs.appLanguageTag)} · ${StoreCountryHelpers.baseNameFromMapFilename(place.countryJson)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                FilledTonalButton(onClick = onOpenMessenger, modifier = Modifier.fillMaxWidth()) {
                    BadgedBox(badge = { if (unreadTotal > 0) Badge { Text("$unreadTotal") } }) {
                        Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.chat_title))
                }
                FilledTonalButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.settings_title))
                }
                FilledTonalButton(onClick = onOpenStore, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.open_store))
                }
                // onLogout is called directly, with no confirmation step on this screen. The error
                // color marks it apart from the other buttons.
                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(stringResource(R.string.logout)) }
            }
        }
    }

    // Während des Uploads bleibt das Sheet offen; Fehler werden darin gezeigt.
    if (showAvatarSheet.value) {
        // Dismiss requests are ignored while an upload runs, which keeps the progress row and any
        // error visible. On success uploadCameraAvatar closes the sheet itself by clearing the
        // same flag.
        ModalBottomSheet(onDismissRequest = { if (!uploadingAvatar.value) showAvatarSheet.value = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (uploadingAvatar.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(R.string.avatar_uploading))
                    }
                }
                TextButton(
                    onClick = { galleryLauncher.launch("image/*") },
                    enabled = !uploadingAvatar.value,
                ) { Text(stringResource(R.string.avatar_from_gallery)) }
                // If the permission is already granted, the camera opens at once. Otherwise the
                // rationale dialog is shown first, and the system request is made only from its
                // continue button.
                TextButton(
                    onClick = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) launchCamera() else showCameraRationale = true
                    },
                    enabled = !uploadingAvatar.value,
                ) { Text(stringResource(R.string.avatar_from_camera)) }
                avatarError.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // Erklärung vor der Kamera-Berechtigung.
    if (showCameraRationale) {
        // Both dismiss paths only clear the flag. The continue button clears it before launching
        // the request, so the dialog is gone while the system prompt shows.
        AlertDialog(
            onDismissRequest = { showCameraRationale = false },
            confirmButton = {
                TextButton(onClick = {
                    showCameraRationale = false
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }) { Text(stringResource(R.string.permission_rationale_continue)) }
            },
            dismissButton = {
                TextButton(onClick = { showCameraRationale = false }) {
                    Text(stringResource(R.string.permission_rationale_not_now))
                }
            },
            title = { Text(stringResource(R.string.permission_rationale_title_camera)) },
            text = { Text(stringResource(R.string.permission_rationale_body_camera)) },
        )
    }

    // onDismiss only clears this flag. The sheet then leaves composition, and the text typed into
    // its fields is discarded with it.
    if (showPasswordChange) {
        PasswordChangeSheet(
            sessionPrefs = sessionPrefs,
            accountService = accountService,
            onDismiss = { showPasswordChange = false },
        )
    }
}
