/*
 * Shows the active business's conversation inbox, but only once three gates pass in turn: the user
 * has a business, has inbox permission, and the business has a connected WhatsApp number. Inbox
 * reads all its state from InboxStore, and the search field and filter chips write query and
 * filter back into it. Effects ask the store to reload on each query change, to sync every ten
 * seconds, and to load the next page when the last row composes. ConversationRow draws one
 * conversation and selects it by setting Nav.chatId.
 */
package com.obbevel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obbevel.app.data.AppSession
import com.obbevel.app.data.Conversation
import com.obbevel.app.data.Format
import com.obbevel.app.data.InboxFilter
import com.obbevel.app.data.InboxStore
import com.obbevel.app.data.Nav
import kotlinx.coroutines.delay

/** The active business's WhatsApp inbox: filters with counts, search, and the conversation list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen() {
    // Read once per composition; the title, the gates below and their messages all use this same
    // value, so a null business shows "Inbox" as the title and the No business state.
    val current = AppSession.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(current?.business?.name ?: "Inbox", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                actions = {
                    IconButton(onClick = { Nav.showSettings = true }) { Icon(Icons.Default.Settings, "Settings") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Brand.deep, titleContentColor = Color.White, actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The gates are checked in order and the first match wins: a user without a business
            // never sees the access message, and one without inbox access is never told about the
            // WhatsApp connection.
            when {
                current == null -> EmptyState("No business", "Your account isn't part of a business yet.")
                !AppSession.canViewInbox -> EmptyState(
                    "No inbox access", "Your role in ${current.business.name ?: "this business"} can't view the WhatsApp inbox. Ask an admin for access.",
                )
                !current.isConnected -> EmptyState(
                    "WhatsApp isn't connected", "Connect this business's WhatsApp number at app.example to see its conversations here.",
                )
                else -> Inbox()
            }
        }
    }
}

/**
 * Composed only when every gate passes, so its loading effects start when the gates open and are
 * cancelled when any gate closes or the screen leaves.
 */
@Composable
private fun Inbox() {
    // A first load when the screen shows, then one with every search change.
    LaunchedEffect(InboxStore.query) { InboxStore.reload() }
    // Background sync while the list shows.
    LaunchedEffect(Unit) { while (true) { delay(10_000); InboxStore.sync() } }

    // Each keystroke writes query straight into InboxStore, which re-keys the reload effect above,
    // so every change to the text triggers another reload.
    OutlinedTextField(
        value = InboxStore.query, onValueChange = { InboxStore.query = it },
        placeholder = { Text("Search") }, singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    )
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per InboxFilter entry in declaration order; a chip shows a count only when
        // counts holds its key, so a filter whose entry is 3 reads "<label> 3", and one with no
        // entry shows just its label.
        items(InboxFilter.entries) { f ->
            val count = InboxStore.counts[f.key]
            FilterChip(
                selected = InboxStore.filter == f, onClick = { InboxStore.select(f) },
                label = { Text(if (count != null) "${f.label} $count" else f.label) },
            )
        }
    }
    // A store error shows above the list without hiding rows that are already loaded.
    InboxStore.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(12.dp)) }
    val items = InboxStore.items
    // The scroll effect below uses index 1 as its threshold: a user at the first or second row is
    // pulled to row 0 when a different conversation becomes first, while one scrolled further down
    // keeps their place.
    val listState = rememberLazyListState()
    // A row that moves to the top stays in view when the list was at its top.
    LaunchedEffect(items.firstOrNull()?.id) { if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0) }
    when {
        // The spinner shows only while the list is empty; a reload with rows present keeps the old
        // rows on screen instead of blanking them.
        items.isEmpty() && InboxStore.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Empty with no error means a finished load that found nothing; an empty list with an
        // error falls through to the else branch, which draws an empty LazyColumn under the error
        // text.
        items.isEmpty() && InboxStore.error == null -> EmptyState(
            "No conversations",
            if (InboxStore.query.isNotBlank()) "Nothing matches \"${InboxStore.query.trim()}\"." else "Nothing in ${InboxStore.filter.label} yet.",
        )
        else -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Keyed by conversation id, so a row keeps its identity when its conversation changes
            // position in the list.
            itemsIndexed(items, key = { _, c -> c.id }) { index, c ->
                ConversationRow(c)
                // The loadMore effect below is keyed on items.size, so it fires once per page:
                // when the next page lands, the last index moves and the new last row asks again,
                // while a list that stops growing does not re-ask as long as that row stays
                // composed.
                HorizontalDivider()
                // The last row asks for the next page when one exists.
                if (index == items.lastIndex && InboxStore.hasMore) LaunchedEffect(items.size) { InboxStore.loadMore() }
            }
        }
    }
}

@Composable
private fun ConversationRow(c: Conversation) {
    // The headline gets a star prefix for starred conversations; its title falls back from contact
    // name to profile name to the formatted WhatsApp id. Tapping the row selects the conversation
    // through Nav.chatId.
    ListItem(
        headlineContent = {
            Text((if (c.isStarred) "★ " else "") + c.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Column {
                // A null preview renders as an empty line, so every row keeps the same two-line
                // layout.
                Text(c.lastMessagePreview.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    c.summary,
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(Format.listTime(c.lastMessageAt), style = MaterialTheme.typography.labelSmall)
                // The unread badge appears only for a positive count; zero hides it.
                if (c.unreadCount > 0) Text(
                    "${c.unreadCount}", color = Color.White, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.background(Brand.green, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                )
            }
        },
        modifier = Modifier.clickable { Nav.chatId = c.id },
    )
}
