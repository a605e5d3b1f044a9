/*
 * Shows the chat part of the app as a small Compose state machine: MessengerScreen holds the
 * current MsgRoute and switches between the conversation list and a single direct or group
 * conversation. The back key and the arrows in the top bars step back to the list first and then
 * out. The list reads repository.snapshot for conversations, groups, invites and unread counts,
 * and it opens dialogs that check a user name or create a group through ChatService before
 * navigating. A conversation combines text, one picked image and one recorded voice memo into a
 * single send, and it adds the message to the repository only after the service reports success.
 * Voice playback state is shared between playback, sending and disposal through three remembered
 * holders, and received images can be copied to the gallery once per message id.
 */
package de.caltevio.app.ui.chat

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
import androidx.core.content.ContextCompat
import de.caltevio.app.R
import de.caltevio.app.api.ChatService
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.data.chat.ChatMessage
import de.caltevio.app.data.chat.ChatRepository
import de.caltevio.app.data.chat.VoiceMemoRecorder
import de.caltevio.app.data.chat.newMessageId
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.account.decodeBase64ToBitmap
import de.caltevio.app.voip.VoipCallController
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Messenger: Liste (Direkt/Gruppen, Einladungen) und Unterhaltungen, navigiert über MsgRoute.
 * Der Zustand kommt aus repository.snapshot, das RootContent alle 12 s mit dem Eingang abgleicht.
 */
@Composable
fun MessengerScreen(sessionPrefs: SessionPrefs, repository: ChatRepository, service: ChatService, onClose: () -> Unit) {
    // Starts on the list whenever this screen enters composition, because remember keeps the route
    // only across recompositions and not after MessengerScreen leaves the tree.
    var route by remember { mutableStateOf<MsgRoute>(MsgRoute.List) }
    // Hier gehalten, damit die Liste nach einer Gruppe wieder im Gruppen-Tab öffnet.
    val tab = remember { mutableIntStateOf(0) }
    // One host serves both the list and the conversation, so snackbars raised in either of them,
    // such as an image or group error, appear in this Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    // Zurück führt aus einer Unterhaltung in die Liste, aus der Liste schließt es den Messenger.
    BackHandler { if (route == MsgRoute.List) onClose() else route = MsgRoute.List }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Capturing route in r hands ChatConversation a stable value. Every route other than
            // List, meaning Direct or Group, opens a conversation.
            when (val r = route) {
                MsgRoute.List -> MessengerList(sessionPrefs, repository, service, snackbarHostState, tab, onClose) {
                    // Öffnen/Starten eines Chats ist eine User-Aktion: das Inbox-Polling läuft wieder.
                    NetworkSyncManager.onUserAction("chat-open")
                    // Stores the display name under the partner id before navigating, so the
                    // direct-chat list can later show it in place of the raw partner id.
                    if (it is MsgRoute.Direct) repository.displayNames[it.partner] = it.display
                    route = it
                }
                else -> ChatConversation(r, sessionPrefs, repository, service, snackbarHostState) { route = MsgRoute.List }
            }
            // RootContent blendet seine Anruf-Overlays aus, solange der Messenger offen ist.
            GlobalVoipOverlays(sessionPrefs)
        }
    }
}

/**
 * Lists either the direct chats or the groups and invites from repository.snapshot, each ordered
 * so the newest last message comes first. It also holds the dialogs for starting a direct chat and
 * for creating a group. Every way into a conversation passes through onOpen, which lets
 * MessengerScreen record the action and switch the route.
 */
@Composable
private fun MessengerList(
    sessionPrefs: SessionPrefs,
    repository: ChatRepository,
    service: ChatService,
    snackbarHostState: SnackbarHostState,
    tabState: MutableIntState,
    onClose: () -> Unit,
    onOpen: (MsgRoute) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition, so every row below reads from this same snapshot.
    val snapshot = repository.snapshot
    // Delegates to the caller's MutableIntState (0 = direct, 1 = groups), so the chosen tab
    // survives opening a conversation and coming back.
    var tab by tabState
    var showNewMessage by remember { mutableStateOf(false) }
    var showCreateGroup by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.chat_title)) },
            navigationIcon = {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
        )
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.chat_tab_direct)) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.chat_tab_groups)) })
        }
        // weight(1f) gives the list all the height left under the app bar and the tab row.
        LazyColumn(Modifier.weight(1f)) {
            if (tab == 0) {
                item {
                    TextButton(onClick = { showNewMessage = true }) { Text(stringResource(R.string.chat_new_message)) }
                }
                // Neueste Unterhaltung zuerst
                val conversations = snapshot.conversations.entries.sortedByDescending { it.value.lastOrNull()?.instant }
                // The hint is added after the new-message button, so the button stays reachable
                // when there are no conversations.
                if (conversations.isEmpty()) item { EmptyHint() }
                // Rows are keyed by partner, so each row keeps its state when the order changes. A
                // conversation with no messages has a null last instant, and sortedByDescending
                // treats null as the lowest value, so such a conversation sorts after all the
                // others.
                items(conversations, key = { it.key }) { (partner, messages) ->
                    val display = repository.displayNames[partner] ?: partner
                    // Partners missing from unreadCounts count as 0, and ConversationRow then
                    // shows no badge.
                    ConversationRow(display, messages.lastOrNull(), snapshot.unreadCounts[partner] ?: 0) {
                        onOpen(MsgRoute.Direct(partner, display))
                    }
                }
            } else {
                item {
                    TextButton(onClick = { showCreateGroup = true }) { Text(stringResource(R.string.chat_create_group)) }
                }
                // Invite keys carry an "invite-" prefix so they cannot clash with the group ids
                // that key the group rows in the same LazyColumn.
                items(snapshot.pendingInvites, key = { "invite-${it.id}" }) { invite ->
                    ListItem(
                        overlineContent = { Text(stringResource(R.string.chat_group_invite_title)) },
                        headlineContent = { Text(invite.groupName) },
                        supportingContent = { Text(invite.from) },
                        trailingContent = {
                            Row {
                                // Each invite action is reported to NetworkSyncManager before the
                                // request is launched in the list's coroutine scope. joinChatGroup
                                // receives the snackbar host and the context for its own feedback.
                                TextButton(onClick = {
                                    NetworkSyncManager.onUserAction("chat-join")
                                    scope.launch { joinChatGroup(sessionPrefs, service, invite, repository, snackbarHostState, context) }
                                }) { Text(stringResource(R.string.chat_join)) }
                                // Declining goes through leaveChatGroup with the invite, and no
                                // snackbar host is passed on this path.
                                TextButton(onClick = {
                                    NetworkSyncManager.onUserAction("chat-decline")
                                    scope.launch { leaveChatGroup(sessionPrefs, service, invite, repository) }
                                }) { Text(stringResource(R.string.chat_decline)) }
                            }
                        },
                    )
                }
                // Groups use the same newest-first ordering as direct chats, based on each group's
                // last message.
                val groups = snapshot.groups.values.sortedByDescending { it.messages.lastOrNull()?.instant }
                // The hint appears only when there are no groups and no pending invites, because
                // invite rows alone already fill the tab.
                if (groups.isEmpty() && snapshot.pendingInvites.isEmpty()) item { EmptyHint() }
                items(groups, key = { it.id }) { g ->
                    ConversationRow(g.name, g.messages.lastOrNull(), snapshot.unreadCounts[g.id] ?: 0) {
                        onOpen(MsgRoute.Group(g.id))
                    }
                }
            }
        }
    }
    // The dialog's state is remembered inside this branch, so the name, loading and error flags
    // start fresh each time the dialog opens.
    if (showNewMessage) {
        val name = remember { mutableStateOf("") }
        // While true, OK is disabled, so a second lookup cannot start before the first one ends.
        val loading = remember { mutableStateOf(false) }
        // Shows the not-found line, and every edit of the name clears it.
        val notFound = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showNewMessage = false },
            title = { Text(stringResource(R.string.chat_new_message)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it; notFound.value = false },
                        label = { Text(stringResource(R.string.username)) },
                        singleLine = true,
                    )
                    if (notFound.value) {
                        Text(stringResource(R.string.chat_user_not_found), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = name.value.isNotBlank() && !loading.value,
                    onClick = {
                        loading.value = true
                        scope.launch {
                            // checkUserExists receives the typed name and both flags. The lambda
                            // passed here closes the dialog and opens a direct route with the
                            // partner and display values it is given.
                            checkUserExists(service, name, loading, notFound) { partner, display ->
                                showNewMessage = false
                                onOpen(MsgRoute.Direct(partner, display))
                            }
                        }
                    },
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { showNewMessage = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    // Like the new-message dialog, its fields are remembered inside this branch and reset whenever
    // it closes.
    if (showCreateGroup) {
        var groupName by remember { mutableStateOf("") }
        var members by remember { mutableStateOf("") }
        // Set when group creation returns no id, and cleared by any edit of the member field.
        var failed by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showCreateGroup = false },
            title = { Text(stringResource(R.string.chat_create_group)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = groupName,
                        onValueChange = { groupName = it },
                        label = { Text(stringResource(R.string.chat_group_name)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = members,
                        onValueChange = { members = it; failed = false },
                        label = { Text(stringResource(R.string.chat_group_members_hint)) },
                    )
                    // Der Server lehnt die Gruppe ab, wenn ein Mitglied unbekannt ist.
                    if (failed) Text(stringResource(R.string.chat_user_not_found), color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = groupName.isNotBlank(),
                    onClick = {
                        val u = sessionPrefs.savedUsername ?: return@TextButton
                        val c = sessionPrefs.savedCode ?: return@TextButton
                        val me = u.lowercase()
                        val invited = members.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() && it != me }
                        scope.launch {
                            // The member field is comma-separated. Each entry is trimmed and
                            // lowercased, and blanks and the user's own name are dropped, so "
                            // Anna, bob ,,ME" typed by user "me" sends [anna, bob]. A null id
                            // counts as failure.
                            val id = service.createGroup(u, c, groupName.trim(), invited)
                            if (id == null) {
                                failed = true
                                return@launch
                            }
                            // Records the group locally with the creator listed first and set as
                            // creator before navigating. ChatConversation looks the group up in
                            // snapshot.groups and shows the missing-group text when it is absent.
                            repository.createGroupLocal(id, groupName.trim(), listOf(me) + invited, me)
                            // The dialog closes before onOpen switches the route to the new group.
                            showCreateGroup = false
                            onOpen(MsgRoute.Group(id))
                        }
                    },
                ) { Text(stringResource(R.string.chat_create_group_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showCreateGroup = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Placeholder row for a tab with nothing to show.
 */
@Composable
private fun EmptyHint() {
    Text(
        stringResource(R.string.chat_no_conversations),
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One list row with the title, the last message's text cut to one line (an empty string when there
 * is no message), and an unread badge only when the count is above zero.
 */
@Composable
private fun ConversationRow(title: String, last: ChatMessage?, unread: Int, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(last?.text.orEmpty(), maxLines = 1) },
        trailingContent = { if (unread > 0) Badge { Text("$unread") } },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Shows one direct or group conversation chosen by route, oldest message first, above an input row
 * that can send text, one image and one voice memo together. Recording and calls ask for the
 * microphone through withMic, images come from the GetContent launcher, and playback of memos and
 * of the draft goes through play and the three shared playback holders.
 */
@Composable
private fun ChatConversation(
    route: MsgRoute,
    sessionPrefs: SessionPrefs,
    repository: ChatRepository,
    service: ChatService,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Lowercased before it is compared with message senders and the group creator. When no
    // username is saved it becomes an empty string.
    val me = sessionPrefs.savedUsername.orEmpty().lowercase()
    val snapshot = repository.snapshot
    // For a Direct route only partner is set, and for a Group route only groupId is set.
    val partner = (route as? MsgRoute.Direct)?.partner
    val groupId = (route as? MsgRoute.Group)?.id
    // Null when the group id is not in the snapshot, which leads to the missing-group text below.
    val group = groupId?.let { snapshot.groups[it] }
    // Ungelesen-Zähler: Partner bzw. groupId
    val key = partner ?: groupId.orEmpty()
    // Direct chats read their list by partner, and groups read their own message list. A missing
    // entry gives an empty list, which is then sorted ascending by instant so the newest message
    // is last.
    val messages = (if (partner != null) snapshot.conversations[partner] else group?.messages).orEmpty()
        .sortedBy { it.instant }
    // Resolved during composition because stringResource cannot be called inside the coroutines
    // that show these snackbars.
    val imageEncodeFailed = stringResource(R.string.chat_image_encode_failed)
    val groupMissing = stringResource(R.string.chat_group_missing)
    val listState = rememberLazyListState()

    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Base64 of the picked image waiting to be sent, or null.
    var pendingImage by remember { mutableStateOf<String?>(null) }
    var fullscreenImage by remember { mutableStateOf<Bitmap?>(null) }
    val recorder = remember { VoiceMemoRecorder(context) }
    var recording by remember { mutableStateOf(false) }
    // The finished recording waiting to be previewed, sent or discarded.
    var voiceDraft by remember { mutableStateOf<File?>(null) }
    // The active MediaPlayer, the cache file it plays for a received memo, and the id being played
    // ("draft" for the unsent recording). cleanupVoiceMemoPlayback always receives all three
    // together.
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val tempFileRef = remember { mutableStateOf<File?>(null) }
    val playing = remember { mutableStateOf<String?>(null) }
    // The disposal result comes from VoiceMemoDisposable, which is given the same three playback
    // holders.
    DisposableEffect(Unit) { VoiceMemoDisposable(playerRef, tempFileRef, playing) }
    DisposableEffect(Unit) {
        // On leaving the conversation, an active recording is cancelled and an unsent draft is
        // deleted. voiceDraft is read when disposal runs, so the latest draft is the one deleted.
        onDispose {
            recorder.cancel()
            voiceDraft?.delete()
        }
    }

    // Was nach der Mikrofon-Erlaubnis passiert (Aufnahme bzw. Anruf); bekommt das Ergebnis.
    var micAction by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    var showMicRationale by remember { mutableStateOf(false) }
    // The result goes to the action stored by withMic. Clearing the action afterwards stops a
    // later result from running an old action again.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micAction?.invoke(granted)
        micAction = null
    }
    // Runs the action at once with true when RECORD_AUDIO is already granted. Otherwise it stores
    // the action and shows the rationale dialog, which later either launches the system request or
    // calls the action with false.
    fun withMic(action: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            action(true)
        } else {
            micAction = action
            showMicRationale = true
        }
    }
    // GetContent returns null when the picker is cancelled. Otherwise the image is encoded in a
    // coroutine and replaces any earlier pending image, or a snackbar reports that encoding
    // failed.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val b64 = encodeUriAsPlaceMarkerImageBase64(context, uri)
            if (b64 == null) snackbarHostState.showSnackbar(imageEncodeFailed) else pendingImage = b64
        }
    }
    // Stops any current playback first, so only one player exists at a time. A received memo's
    // file is stored in tempFileRef for cleanup, while the draft never is. Any error during setup
    // frees the player again through the same cleanup.
    fun play(id: String, file: File) {
        cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing)
        if (file != voiceDraft) tempFileRef.value = file
        val mp = MediaPlayer()
        playerRef.value = mp
        // Set before preparing, so the matching button switches to stop at once; a failure resets
        // it.
        playing.value = id
        runCatching {
            mp.setDataSource(file.absolutePath)
            mp.setOnCompletionListener { cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing) }
            // prepare() is the synchronous form, and here it runs on the main thread before
            // start().
            mp.prepare()
            mp.start()
        }.onFailure { cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing) }
    }

    // Keyed on the conversation key and the message count, so it runs again when a message arrives
    // or the conversation changes. It marks the conversation read and jumps to the newest item,
    // which is last.
    LaunchedEffect(key, messages.size) {
        repository.markRead(key)
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    // Neue empfangene Bilder in die Galerie, jedes nur einmal.
    LaunchedEffect(key, messages.size) {
        // With the option on, each run walks all messages but skips the user's own and any ids
        // already recorded. An id is marked only after a successful write, so a failed save is
        // tried again on the next run.
        if (!sessionPrefs.saveChatImagesToGallery) return@LaunchedEffect
        for (m in messages) {
            val image = m.image ?: continue
            if (m.from == me || sessionPrefs.isChatImageAlreadySaved(m.id)) continue
            if (saveChatImageToGallery(context, m.id, image)) sessionPrefs.markChatImageSaved(m.id)
        }
    }

    // imePadding keeps the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // The title is the partner's display name for direct chats, the group name for groups, and
        // empty when the group is missing.
        TopAppBar(
            title = { Text((route as? MsgRoute.Direct)?.display ?: group?.name.orEmpty()) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
            actions = {
                if (partner != null) {
                    // Calls are offered only in direct chats. The lambda ignores the granted flag,
                    // so the call starts whether or not permission is given.
                    IconButton(onClick = {
                        val u = sessionPrefs.savedUsername ?: return@IconButton
                        val c = sessionPrefs.savedCode ?: return@IconButton
                        // Ohne Mikrofon-Erlaubnis hört der Anruf nur zu.
                        withMic { VoipCallController.startCall(u, c, partner) }
                    }) {
                        Icon(Icons.Filled.Call, contentDescription = stringResource(R.string.chat_call))
                    }
                }
                if (group != null) {
                    // Ersteller löscht die Gruppe, alle anderen verlassen sie.
                    val mine = group.createdBy == me
                    TextButton(onClick = {
                        val u = sessionPrefs.savedUsername ?: return@TextButton
                        val c = sessionPrefs.savedCode ?: return@TextButton
                        NetworkSyncManager.onUserAction(if (mine) "chat-delete-group" else "chat-leave-group")
                        scope.launch {
                            // The service result is not checked: the group is removed locally and
                            // the screen returns to the list either way.
                            if (mine) service.deleteGroup(u, c, group.id) else service.leaveGroup(u, c, group.id)
                            repository.removeGroup(group.id)
                            onBack()
                        }
                    }) { Text(stringResource(if (mine) R.string.chat_delete_group else R.string.chat_leave_group)) }
                }
            },
        )
        // A Group route whose id is not in the snapshot shows only the missing-group text.
        // Returning from the Column skips the message list and the input row.
        if (groupId != null && group == null) {
            Text(groupMissing, modifier = Modifier.padding(16.dp))
            return@Column
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Messages are keyed by id, so bubbles keep their decoded images and state when new
            // messages arrive.
            items(messages, key = { it.id }) { m ->
                MessageBubble(
                    m = m,
                    mine = m.from == me,
                    showSender = group != null,
                    playing = playing.value == m.id,
                    onImageClick = { fullscreenImage = it },
                    onPlay = { audio ->
                        if (playing.value == m.id) {
                            // Tapping the memo that is already playing stops it.
                            cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing)
                        } else {
                            // Received audio arrives as base64 in the message. It is decoded into
                            // a per-message cache file and played only if decoding and writing
                            // succeed; otherwise the tap does nothing.
                            val f = File(context.cacheDir, "vm_${m.id}.m4a")
                            if (runCatching { f.writeBytes(Base64.decode(audio, Base64.DEFAULT)) }.isSuccess) play(m.id, f)
                        }
                    },
                )
            }
        }
        // Decodes the pending image for the preview and restarts whenever pendingImage changes.
        // The bitmap stays null while decoding runs or when nothing is pending.
        val preview by produceState<Bitmap?>(null, pendingImage) { value = pendingImage?.let { decodeBase64ToBitmap(it) } }
        // The preview row appears only while an image is pending, and discarding simply clears
        // pendingImage.
        pendingImage?.let {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                preview?.let {
                    Image(it.asImageBitmap(), contentDescription = stringResource(R.string.chat_image_preview), modifier = Modifier.size(64.dp))
                }
                TextButton(onClick = { pendingImage = null }) { Text(stringResource(R.string.chat_image_discard)) }
            }
        }
        if (recording) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.chat_voice_recording), color = MaterialTheme.colorScheme.error)
                // Whatever recorder.stop() returns becomes the draft shown in the row below, and
                // the recording row disappears.
                TextButton(onClick = {
                    voiceDraft = recorder.stop()
                    recording = false
                }) { Text(stringResource(R.string.chat_voice_stop)) }
            }
        }
        voiceDraft?.let { draft ->
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.chat_voice_preview))
                // The draft plays under the id "draft", so this button's label and toggle follow
                // it separately from the message bubbles.
                TextButton(onClick = {
                    if (playing.value == "draft") cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing) else play("draft", draft)
                }) { Text(stringResource(if (playing.value == "draft") R.string.chat_voice_stop else R.string.chat_voice_preview_short)) }
                // Playback is stopped before the draft file is deleted and the draft is cleared.
                TextButton(onClick = {
                    cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing)
                    draft.delete()
                    voiceDraft = null
                }) { Text(stringResource(R.string.chat_voice_discard)) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The picker is limited to image MIME types.
            IconButton(onClick = { pickImage.launch("image/*") }) {
                Icon(Icons.Filled.Image, contentDescription = stringResource(R.string.chat_image_source_title))
            }
            // Disabled while recording. Recording starts only when permission is granted and
            // recorder.start() returns something other than null, so a failed start leaves the
            // microphone idle.
            IconButton(enabled = !recording, onClick = {
                withMic { granted -> if (granted) recording = recorder.start() != null }
            }) {
                Icon(Icons.Filled.Mic, contentDescription = stringResource(R.string.chat_voice_memo))
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(stringResource(R.string.chat_message_hint)) },
                modifier = Modifier.weight(1f),
            )
            // Sending needs some content (non-blank text, a pending image or a voice draft) and no
            // send already in progress.
            IconButton(
                enabled = !sending && (text.isNotBlank() || pendingImage != null || voiceDraft != null),
                onClick = {
                    val u = sessionPrefs.savedUsername ?: return@IconButton
                    val c = sessionPrefs.savedCode ?: return@IconButton
                    val body = text.trim()
                    val image = pendingImage
                    val draft = voiceDraft
                    sending = true
                    NetworkSyncManager.onUserAction("chat-send")
                    scope.launch {
                        // Any playback, including a preview of the draft, is stopped before the
                        // draft is read.
                        cleanupVoiceMemoPlayback(playerRef, tempFileRef, playing)
                        // The draft is read and base64-encoded without line breaks on the IO
                        // dispatcher. The result is null when there is no draft.
                        val audio = draft?.let { withContext(Dispatchers.IO) { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) } }
                        // The same id goes to the service and to the local copy stored by addSent.
                        val id = newMessageId()
                        // A group id selects the group endpoint. Otherwise the message goes to the
                        // partner, which is always set on direct routes.
                        val ok = if (groupId != null) {
                            service.sendGroupMessage(u, c, groupId, body, image, audio, id)
                        } else {
                            service.send(u, c, partner.orEmpty(), body, image, audio, id)
                        }
                        // Reset before the result check, so the button is enabled again after both
                        // success and failure.
                        sending = false
                        if (!ok) {
                            // Gruppe gelöscht oder nicht mehr Mitglied; bei Direktchats bleibt der Text stehen.
                            if (groupId != null) snackbarHostState.showSnackbar(groupMissing)
                            return@launch
                        }
                        // Only a successful send is added locally. It is stamped with the current
                        // time as an ISO-8601 string and typed "group_message" or "direct", and it
                        // uses the body, image and audio captured at click time.
                        repository.addSent(
                            partner, groupId,
                            ChatMessage(id, me, body, image, audio, Instant.now().toString(),
                                if (groupId != null) "group_message" else "direct", groupId, group?.name),
                        )
                        // Inputs are cleared only here, so a failed send keeps the text, image and
                        // draft for another try.
                        text = ""
                        pendingImage = null
                        draft?.delete()
                        voiceDraft = null
                    }
                },
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.chat_send))
            }
        }
    }

    // Dismissing or choosing not now reports false to the stored action. Continuing keeps the
    // action stored so the permission result can reach it.
    if (showMicRationale) {
        AlertDialog(
            onDismissRequest = {
                showMicRationale = false
                micAction?.invoke(false)
                micAction = null
            },
            title = { Text(stringResource(R.string.permission_rationale_title_mic)) },
            text = { Text(stringResource(R.string.permission_rationale_body_mic)) },
            confirmButton = {
                TextButton(onClick = {
                    showMicRationale = false
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text(stringResource(R.string.permission_rationale_continue)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    showMicRationale = false
                    micAction?.invoke(false)
                    micAction = null
                }) { Text(stringResource(R.string.permission_rationale_not_now)) }
            },
        )
    }
    // usePlatformDefaultWidth = false lets the dialog cover the whole screen. The image is fitted
    // on a black background with a close button in the top corner.
    fullscreenImage?.let { bmp ->
        Dialog(onDismissRequest = { fullscreenImage = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                Image(bmp.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                TextButton(onClick = { fullscreenImage = null }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Text(stringResource(R.string.chat_image_close_fullscreen), color = Color.White)
                }
            }
        }
    }
}

/**
 * Own messages sit at the end in primaryContainer color, and others sit at the start in
 * surfaceVariant. In groups, other people's messages show the sender name. The parts appear in
 * order: image, audio button, text, then time.
 */
@Composable
private fun MessageBubble(
    m: ChatMessage,
    mine: Boolean,
    showSender: Boolean,
    playing: Boolean,
    onImageClick: (Bitmap) -> Unit,
    onPlay: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(8.dp)) {
                if (showSender && !mine) Text(m.from, style = MaterialTheme.typography.labelSmall)
                m.image?.let { b64 ->
                    val bmp by produceState<Bitmap?>(null, m.id) { value = decodeBase64ToBitmap(b64) }
                    bmp?.let { b ->
                        Image(
                            b.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(160.dp).clickable { onImageClick(b) },
                        )
                    }
                }
                // The button passes the raw base64 audio to onPlay, which decodes it into a file.
                m.audio?.let { audio ->
                    TextButton(onClick = { onPlay(audio) }) {
                        Text(stringResource(if (playing) R.string.chat_voice_stop else R.string.chat_voice_play))
                    }
                }
                if (m.text.isNotEmpty()) Text(m.text)
                // Shows hours and minutes in the device zone. For example, an instant at 14:05 UTC
                // shows as 16:05 on a device set to UTC+2.
                Text(
                    chatTimeFormat.format(m.instant),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The zone is read once, when this property is first initialized, so later changes to the system
 * zone are not picked up.
 */
private val chatTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/** Speichert ein empfangenes Chat-Bild über MediaStore in Pictures/LostUrbex. */
private suspend fun saveChatImageToGallery(context: Context, messageId: String, b64: String): Boolean =
    withContext(Dispatchers.IO) {
        // Any failure here, such as a null URI from insert, a null output stream, invalid base64
        // or an I/O error, turns into false, so the caller does not mark the image as saved.
        runCatching {
            val values = ContentValues().apply {
                // The message id in the file name links each gallery file to one message.
                put(MediaStore.Images.Media.DISPLAY_NAME, "losturbex_chat_$messageId.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android 10 (Q) onward, so older versions insert
                // the image without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/LostUrbex")
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            // The decoded bytes are written unchanged into the new entry, and use closes the
            // stream after writing.
            resolver.openOutputStream(uri)!!.use { it.write(Base64.decode(b64, Base64.DEFAULT)) }
        }.isSuccess
    }
