/*
 * Shows one conversation and its composer. A ChatStore, created per conversation id, owns the
 * transcript, paging, sending state and errors. The screen loads the store, polls it every five
 * seconds while shown, and turns its messages into newest-first rows with day separators for a
 * reversed list. Composer state (draft, reply target, note mode, picked file, caption, notice and
 * image viewer) lives in state keyed on the id, so opening another conversation starts clean.
 * Sends, retries, file opens and manager actions run as coroutines on the screen's scope through
 * ChatStore and helper callbacks; Bubble draws each message, RemoteImage fetches images through
 * Api.mediaClient, and readPending loads a picked file.
 */
package com.obbevel.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obbevel.app.data.AppSession
import com.obbevel.app.data.ChatStore
import com.obbevel.app.data.Conversation
import com.obbevel.app.data.Format
import com.obbevel.app.data.Message
import com.obbevel.app.data.Nav
import com.obbevel.app.net.Api
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * One conversation: its transcript, live while it shows, and the composer for replies, notes,
 * templates, quick replies and files; managers also get status, star and assignee.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(id: String, conversation: Conversation?) {
    // Keyed only on id: the conversation passed in seeds the store once, and later changes to that
    // argument don't replace the store, while a different id builds a fresh one.
    val store = remember(id) { ChatStore(id, conversation) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only notes may be written where the user may not reply.
    val notesOnly = !AppSession.canReply
    val draft = remember(id) { mutableStateOf("") }
    val replyTo = remember(id) { mutableStateOf<Message?>(null) }
    // Users limited to notes start in note mode and stay there, because the toggle is hidden for
    // them.
    val noteMode = remember(id) { mutableStateOf(notesOnly) }
    val notice = remember(id) { mutableStateOf<String?>(null) }
    val viewer = remember(id) { mutableStateOf<String?>(null) }
    // A picked file waits here with its caption until it is sent or cancelled; while it is set,
    // the bottom bar shows only the file panel.
    var pending by remember(id) { mutableStateOf<PendingFile?>(null) }
    var caption by remember(id) { mutableStateOf("") }
    var templates by remember { mutableStateOf(false) }
    var canned by remember { mutableStateOf(false) }
    // A null Uri means the picker was dismissed, and nothing changes; a file that can't be read
    // leaves pending null and sets the notice instead.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pending = readPending(context, uri) ?: run { notice.value = "Couldn't read that file."; null } }
    }

    // Restarts when id changes and is cancelled when the screen leaves: one load, then a poll
    // every five seconds, the first one five seconds after load returns.
    LaunchedEffect(id) {
        store.load()
        while (true) { delay(5_000); store.poll() }
    }

    // Oldest first, with a day separator before each day's first message; shown bottom-up.
    val rows = remember(store.messages) {
        // day holds the previous message's day, so a separator is added only when it changes:
        // messages a and b on one day and c on the next build [Day1, a, b, Day2, c], which is
        // reversed to [c, Day2, b, a, Day1]; with reverseLayout, index 0 sits at the bottom, so
        // the screen reads Day1, a, b, Day2, c from top to bottom.
        var day: LocalDate? = null
        buildList {
            store.messages.forEach { m ->
                val d = Format.day(m.time)
                if (d != day) { add(ChatRow.Day(d)); day = d }
                add(ChatRow.Msg(m))
            }
        }.asReversed()
    }
    // Because of the reversal plus reverseLayout, index 0 is the newest row, so scrolling to 0
    // means going to the bottom.
    val listState = rememberLazyListState()
    // A new newest row brings the list back to the bottom.
    LaunchedEffect(rows.firstOrNull()?.key) { if (rows.isNotEmpty()) listState.scrollToItem(0) }

    // Null until the store knows the conversation; the title then reads "Conversation" and the
    // summary and manage menu stay hidden.
    val c = store.conversation
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text((if (c?.isStarred == true) "★ " else "") + (c?.title ?: "Conversation"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (c != null) Text(
                            c.summary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { Nav.chatId = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = { if (AppSession.canManage && c != null) ManageMenu(store, c) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Brand.deep, titleContentColor = Color.White,
                    navigationIconContentColor = Color.White, actionIconContentColor = Color.White,
                ),
            )
        },
        bottomBar = {
            Column(
                Modifier.background(MaterialTheme.colorScheme.surface).navigationBarsPadding().imePadding().padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (store.sendError ?: notice.value)?.let {
                    // sendError wins over the local notice when both are set; tapping the text
                    // clears both.
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable { store.sendError = null; notice.value = null })
                }
                // Copied to a local val so the smart cast holds and the send lambda keeps this
                // file even if pending changes later.
                val file = pending
                if (file != null) {
                    file.preview?.let { Image(it.asImageBitmap(), "Preview", Modifier.size(120.dp)) }
                    Text("${file.fileName} · ${Format.fileSize(file.bytes.size.toLong())}")
                    OutlinedTextField(caption, { caption = it }, placeholder = { Text("Caption") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { pending = null; caption = "" }) { Text("Cancel") }
                        // pending and caption are cleared only when sendFile reports success; on
                        // failure the file stays for another try. The button is disabled while
                        // store.sending is true.
                        Button(onClick = {
                            scope.launch {
                                if (store.sendFile(file.bytes, file.fileName, file.mimeType, caption)) { pending = null; caption = "" }
                            }
                        }, enabled = !store.sending) { Text("Send file") }
                    }
                    // Ends the bottom bar here, so the reply banner, mode buttons and text
                    // composer are hidden while a file is pending.
                    return@Column
                }
                replyTo.value?.let { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A message without a body shows its type instead.
                        Text("Replying to: ${r.body ?: r.type}", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        TextButton(onClick = { replyTo.value = null }) { Text("✕") }
                    }
                }
                // Notes-only users get only Quick replies; the note toggle, templates and
                // attachments all need reply permission.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (!notesOnly) {
                        // The button names the mode it switches to, so it reads Reply while note
                        // mode is on.
                        TextButton(onClick = { noteMode.value = !noteMode.value }) { Text(if (noteMode.value) "Reply" else "Note") }
                        TextButton(onClick = { templates = true }) { Text("Templates") }
                        TextButton(onClick = { pick.launch("*/*") }) { Text("Attach") }
                    }
                    TextButton(onClick = { canned = true }) { Text("Quick replies") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        draft.value, { draft.value = it }, modifier = Modifier.weight(1f),
                        placeholder = { Text(if (noteMode.value) "Internal note" else "Message") },
                    )
                    // Text and reply target are captured and the fields cleared before the launch,
                    // so the send uses what was on screen at the tap and the user can type again
                    // at once. The state holders go to ChatScreenSend along with the captured
                    // values. A blank draft or a send in progress disables the button.
                    TextButton(
                        onClick = {
                            val text = draft.value.trim()
                            val reply = replyTo.value
                            draft.value = ""
                            replyTo.value = null
                            scope.launch { ChatScreenSend(store, notesOnly, text, noteMode.value, noteMode, draft, reply, replyTo)() }
                        },
                        enabled = draft.value.isNotBlank() && !store.sending,
                    ) { Text("Send") }
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize().background(Brand.chatBackground)) {
            val error = store.error
            when {
                // loading takes precedence over error, and a failed load replaces the whole
                // transcript with the error text.
                store.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error != null -> EmptyState("Couldn't load this conversation", error)
                else -> LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                    // Rows are keyed by ChatRow.key, so day headers and messages keep their
                    // identity as newer rows are added at index 0.
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is ChatRow.Day -> Text(
                                Format.dayHeader(row.day), style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(8.dp),
                            )
                            is ChatRow.Msg -> Bubble(
                                row.m,
                                onReply = ChatScreenReplyCallback(row, replyTo),
                                onRetry = ChatScreenRetryCallback(scope, store, row),
                                onOpen = ChatScreenOpenFileCallback(scope, context, notice),
                                onView = ChatScreenViewerCallback(viewer),
                            )
                        }
                    }
                    // Reaching the top of the transcript asks for the page before it.
                    if (store.hasMore) item("older") {
                        // This item composes only when the list reaches its oldest end; keyed on
                        // rows.size, it asks for one older page each time the row count changes
                        // rather than on every recomposition.
                        LaunchedEffect(rows.size) { store.loadOlder() }
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                        }
                    }
                }
            }
        }
    }

    // Full-size view of an image tapped in a bubble; tapping the image or dismissing the dialog
    // closes it.
    viewer.value?.let { url ->
        Dialog(onDismissRequest = { viewer.value = null }) {
            RemoteImage(url, Modifier.fillMaxWidth().clickable { viewer.value = null }, ContentScale.Fit)
        }
    }
    // Templates go straight to store.sendTemplate, while a quick reply only fills the draft,
    // leaving the user to edit and send it.
    if (templates) TemplatePicker(onDismiss = { templates = false }, send = store::sendTemplate)
    if (canned) CannedPicker(onDismiss = { canned = false }, pick = { draft.value = it })
}

/**
 * Builds the manager actions from the conversation's current state on each recomposition; choosing
 * an item closes the menu, then runs its action on this menu's coroutine scope.
 */
@Composable
private fun ManageMenu(store: ChatStore, c: Conversation) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    IconButton(onClick = { open = true }) { Icon(Icons.Default.MoreVert, "Manage") }
    val actions = buildList<Pair<String, suspend () -> Unit>> {
        // Offers only the statuses other than the current one, so a pending conversation gets Mark
        // Open and Mark Closed.
        listOf("open", "pending", "closed").filter { it != c.status }.forEach {
            add("Mark ${it.replaceFirstChar { ch -> ch.uppercase() }}" to ChatActionsSetStatus(store, it))
        }
        add((if (c.isStarred) "Unstar" else "Star") to ChatActionsToggleStar(store, c))
        // Assign to me needs a known user and appears unless that user already holds the
        // conversation; Unassign appears only when someone holds it, so an unassigned conversation
        // shows just Assign to me.
        AppSession.user?.let { me -> if (c.assignedUser?.id != me.id) add("Assign to me" to ChatActionsAssignMe(store, me.id)) }
        if (c.assignedUser != null) add("Unassign" to ChatActionsAssignNone(store))
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        actions.forEach { (label, action) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { open = false; scope.launch { action() } })
        }
    }
}

/**
 * Internal notes take the note colour even when outbound, and notes sit on the right like outbound
 * messages; inbound messages sit on the left.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Bubble(m: Message, onReply: () -> Unit, onRetry: () -> Unit, onOpen: (Message) -> Unit, onView: (String) -> Unit) {
    val color = when {
        m.isInternalNote -> Brand.note
        m.isOutbound -> Brand.bubbleOut
        else -> Brand.bubbleIn
    }
    val mine = m.isOutbound || m.isInternalNote
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(color, RoundedCornerShape(8.dp))
                // A long press makes the message the reply target; notes are never replied to.
                .combinedClickable(onClick = {}, onLongClick = if (m.isInternalNote) null else onReply)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (m.isInternalNote) Text("Internal note · ${m.sentBy?.name ?: "Team"}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
            // A quoted message shows its sender name, falling back to You for outbound and
            // Customer for any other direction, and its body or type cut to two lines.
            m.replyTo?.let { r ->
                Surface(color = Color.Black.copy(alpha = 0.06f), shape = RoundedCornerShape(4.dp)) {
                    Column(Modifier.padding(6.dp)) {
                        Text(r.senderName ?: if (r.direction == "outbound") "You" else "Customer", style = MaterialTheme.typography.labelSmall, color = Brand.deep)
                        Text(r.body ?: r.type.orEmpty(), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            m.template?.headerText?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            m.media?.let { media ->
                val url = media.publicUrl
                // Only image messages with a public URL render inline; other media, and an image
                // without a URL, show as a file line that calls onOpen.
                if (m.type == "image" && url != null) {
                    RemoteImage(url, Modifier.size(220.dp).clickable { onView(url) }, ContentScale.Crop)
                } else {
                    Text(
                        "📄 ${media.fileName ?: m.type}  ${Format.fileSize(media.fileSize)}",
                        color = Brand.deep, modifier = Modifier.clickable { onOpen(m) },
                    )
                }
                // A caption equal to the body is skipped so the same text isn't shown twice.
                media.caption?.takeIf { it != m.body }?.let { Text(it) }
            }
            m.body?.let { Text(it) }
            m.template?.footerText?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            m.template?.buttons?.forEach { b -> Text(b.text.orEmpty(), color = Brand.deep, fontWeight = FontWeight.SemiBold) }
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(Format.time(m.time), style = MaterialTheme.typography.labelSmall)
                // Delivery marks apply only to outbound messages that aren't notes; read shows
                // coloured double ticks, and any unlisted status, null included, shows the clock.
                if (m.isOutbound && !m.isInternalNote) when (m.status) {
                    "read" -> Text("✓✓", color = Brand.tickRead, style = MaterialTheme.typography.labelSmall)
                    "delivered" -> Text("✓✓", style = MaterialTheme.typography.labelSmall)
                    "sent" -> Text("✓", style = MaterialTheme.typography.labelSmall)
                    "failed" -> Text("!", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                    else -> Text("🕓", style = MaterialTheme.typography.labelSmall)
                }
            }
            // A failed message shows its error text, or Not delivered when there is none, and a
            // Retry button wired to onRetry.
            if (m.isFailed) {
                Text(m.errorMessage ?: "Not delivered", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onRetry) { Text("Retry") }
            }
        }
    }
}

/** An image from the backend, fetched with the media client (which adds the bearer for our host). */
@Composable
private fun RemoteImage(url: String, modifier: Modifier, scale: ContentScale) {
    // Keyed on url, so a new url restarts the fetch; execute() blocks, which is why it runs on
    // Dispatchers.IO. Any exception or non-success reply leaves the bitmap null and keeps the grey
    // placeholder.
    val bitmap by produceState<Bitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                Api.mediaClient.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (r.isSuccessful) BitmapFactory.decodeStream(r.body!!.byteStream()) else null
                }
            }.getOrNull()
        }
    }
    val b = bitmap
    if (b != null) Image(b.asImageBitmap(), "Image", modifier, contentScale = scale)
    else Box(modifier.background(Color.LightGray))
}

/** Reads a picked file's bytes, name and type, with a bitmap preview for an image. */
private suspend fun readPending(context: Context, uri: Uri): PendingFile? = withContext(Dispatchers.IO) {
    // Reads the whole file into memory; an unopenable Uri or a failed read returns null, which the
    // picker callback turns into a notice.
    val resolver = context.contentResolver
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@withContext null
    // The name falls back from the provider's display name to the Uri's last path segment, then to
    // "file".
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"
    // The MIME type falls back to application/octet-stream when the resolver doesn't know it.
    val type = resolver.getType(uri) ?: "application/octet-stream"
    // Only image types get a preview, and decodeByteArray returns null for bytes it can't decode,
    // which leaves the panel without a picture.
    val preview = if (type.startsWith("image/")) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
    PendingFile(bytes, name, type, preview)
}
