/*
 * Two bottom-sheet pickers, each loading one list from the inbox API once when it opens, decoding
 * the JSON and filtering it by a search box before showing it. Each sheet shows one state at a
 * time: a spinner while loading, then an error, an empty notice, a no-match notice or the list, in
 * that order. TemplatePicker adds a second step. Choosing a template swaps the list for fields,
 * one per body variable, with a live preview, and the caller's suspend send callback decides
 * whether the sheet closes. CannedPicker hands the chosen reply's body straight to its caller and
 * closes.
 */
package com.obbevel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevel.app.data.CannedList
import com.obbevel.app.data.CannedResponse
import com.obbevel.app.data.MessageTemplate
import com.obbevel.app.data.TemplateList
import com.obbevel.app.net.Api
import com.obbevel.app.net.ApiError
import kotlinx.coroutines.launch

/**
 * Template picker. Lists the account's WhatsApp templates; picking one swaps
 * in a fill-in-the-variables view so the placeholders can be filled before
 * it is sent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplatePicker(
    onDismiss: () -> Unit,
    /**
     * Sends the filled template. The sheet closes only when it returns true,
     * so the entered values stay for a retry otherwise.
     */
    send: suspend (MessageTemplate, List<String>) -> Boolean,
) {
    // Runs the send callback; the scope belongs to this composition, so a send still in flight is
    // cancelled if the picker leaves the screen.
    val scope = rememberCoroutineScope()
    var templates by remember { mutableStateOf<List<MessageTemplate>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    /** Non-null once a template is picked; drives the fill-in-the-variables step. */
    var chosen by remember { mutableStateOf<MessageTemplate?>(null) }

    // Keyed on Unit, so the fetch runs once per time the sheet enters composition and never again
    // on recomposition.
    LaunchedEffect(Unit) {
        try {
            val text = Api.raw("GET", "/api/whatsapp/inbox/templates", emptyMap())
            templates = try {
                Api.json.decodeFromString<TemplateList>(text).items
            } catch (e: Exception) {
                // Any decode failure is rethrown as ApiError so the outer catch shows it as a
                // normal error; status 200 because the request itself succeeded.
                throw ApiError(200, "Replyhub sent a reply this version of the app can't read. Please update the app.")
            }
        } catch (e: ApiError) {
            error = e.message
        }
        // Reached after success or a caught ApiError, so the spinner always gives way to the list
        // or the error message in those cases.
        loading = false
    }

    // Skipping the half-expanded position makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Copied into a local val because a delegated var cannot be smart-cast; t is non-null in
        // the else branch.
        val t = chosen
        if (t == null) {
            Column(Modifier.navigationBarsPadding().imePadding()) {
                Text(
                    "Templates",
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp),
                )
                OutlinedTextField(
                    value = search, onValueChange = { search = it },
                    placeholder = { Text("Search") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Search ignores case and outer spaces, so "  Order " becomes "order" and matches
                // a template named "order_update"; a blank query shows every template.
                val query = search.trim().lowercase()
                val shown = if (query.isEmpty()) templates else templates.filter {
                    // A null body counts as empty, so that template can still match on its name
                    // but never on its body.
                    it.name.lowercase().contains(query) || it.bodyText.orEmpty().lowercase().contains(query)
                }
                when {
                    // Branch order matters: templates.isEmpty() is checked before shown.isEmpty()
                    // so that an account with no templates gets its own message rather than "No
                    // results".
                    loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    // The !! is needed because error is a delegated var; this branch runs only
                    // when it is non-null.
                    error != null -> EmptyState("Couldn't load templates", error!!)
                    templates.isEmpty() -> EmptyState(
                        "No approved templates",
                        "Create and submit templates at replyhub.example. They appear here once WhatsApp approves them.",
                    )
                    shown.isEmpty() -> EmptyState("No results", "Nothing matches \"${search.trim()}\".")
                    else -> LazyColumn(
                        Modifier.heightIn(max = 520.dp),
                    ) {
                        // Rows are keyed by id so they keep their identity as the filter changes;
                        // LazyColumn keys must be unique, and Compose throws on duplicates.
                        // Tapping a row sets chosen, which switches the sheet to the fill-in step.
                        items(shown, key = { it.id }) { template ->
                            ListItem(
                                headlineContent = { Text(template.name, fontWeight = FontWeight.SemiBold) },
                                supportingContent = {
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        if (!template.headerText.isNullOrEmpty())
                                            Text(template.headerText, fontWeight = FontWeight.SemiBold)
                                        // Compared in upper case, so "image" or "Image" also
                                        // match; a null headerType yields null, which is not in
                                        // the set.
                                        if (template.headerType?.uppercase() in setOf("IMAGE", "VIDEO", "DOCUMENT"))
                                            // Formats the type for display, for example "VIDEO"
                                            // becomes "Video header (uses the template's saved
                                            // file)".
                                            Text(
                                                "${template.headerType!!.lowercase().replaceFirstChar { it.uppercase() }} header (uses the template's saved file)",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        Text(
                                            template.bodyText.orEmpty(),
                                            maxLines = 3, overflow = TextOverflow.Ellipsis,
                                        )
                                        if (!template.footerText.isNullOrEmpty())
                                            Text(
                                                template.footerText,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                            )
                                    }
                                },
                                modifier = Modifier.clickable { chosen = template },
                            )
                        }
                    }
                }
            }
        } else {
            // One value per {{n}} variable, by position.
            val values = remember(t.id) { mutableStateListOf<String>().apply { repeat(t.variableCount ?: 0) { add("") } } }
            // Disables the button while a send is in flight, so a second tap cannot start a second
            // send.
            var sending by remember { mutableStateOf(false) }
            // Live preview — body with each filled value substituted in.
            val preview = values.foldIndexed(t.bodyText.orEmpty()) { i, acc, v ->
                acc.replace("{{${i + 1}}}", v.trim().ifEmpty { "[${i + 1}]" })
            }
            Column(
                Modifier
                    .navigationBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp, 0.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clearing chosen takes this branch out of composition, so its remembered
                    // values are dropped and picking the template again starts with empty fields.
                    IconButton(onClick = { chosen = null }) {
                        Text("‹", fontSize = 28.sp, color = MaterialTheme.colorScheme.primary)
                    }
                    Text(
                        t.name,
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Lays out header, media note, preview and footer in the order the message shows
                // them.
                Column(Modifier.fillMaxWidth().padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (!t.headerText.isNullOrEmpty())
                        Text(
                            t.headerText, fontWeight = FontWeight.SemiBold,
                        )
                    if (t.headerType?.uppercase() in setOf("IMAGE", "VIDEO", "DOCUMENT"))
                        Text(
                            "${t.headerType!!.lowercase().replaceFirstChar { it.uppercase() }} header (uses the template's saved file)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    // The preview fills each {{n}} with its trimmed value or "[n]" when blank; for
                    // example, body "Hi {{1}}, order {{2}}" with values "Ann" and "" shows "Hi
                    // Ann, order [2]".
                    Text(preview)
                    if (!t.footerText.isNullOrEmpty())
                        Text(
                            t.footerText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                }
                // One field per slot; a null variableCount gives no fields at all.
                for (i in values.indices) {
                    // Slot i is labelled with example i from bodyExamples when one exists,
                    // otherwise just "Value i+1".
                    OutlinedTextField(
                        value = values[i], onValueChange = { values[i] = it },
                        label = {
                            // Show the sample value for this slot, if the template has one.
                            val example = t.bodyExamples?.getOrNull(i).orEmpty()
                            Text(if (example.isEmpty()) "Value ${i + 1}" else "${i + 1}: e.g. $example")
                        },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
                // all on an empty list is true, so a template with no variables can be sent at
                // once; otherwise any blank or whitespace-only value keeps the button disabled.
                val allFilled = values.all { it.isNotBlank() }
                // sending is set before launching so the button disables right away;
                // values.toList() takes a copy, so edits made during the send do not change what
                // was sent. A false result resets sending and keeps the values for a retry.
                Button(
                    onClick = {
                        sending = true
                        scope.launch { if (send(t, values.toList())) onDismiss(); sending = false }
                    },
                    enabled = !sending && allFilled,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The spinner replaces the label while the send is running.
                    if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Send template", fontWeight = FontWeight.SemiBold)
                }
                Text(
                    "Template messages are charged by WhatsApp.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
            }
        }
    }
}

/**
 * Canned-response picker. Lists the account's quick replies; picking one
 * hands its body to [pick] and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CannedPicker(onDismiss: () -> Unit, pick: (String) -> Unit) {
    // Holds the decoded replies; it stays empty if loading fails.
    var items by remember { mutableStateOf<List<CannedResponse>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }

    // Like TemplatePicker, this loads once per time the sheet is opened.
    LaunchedEffect(Unit) {
        // Any failure, including a decode error, leaves the list empty and its message in error,
        // which the picker shows instead of "No quick replies".
        runCatching {
            val text = Api.raw("GET", "/api/whatsapp/inbox/canned", emptyMap())
            try {
                Api.json.decodeFromString<CannedList>(text).items
            } catch (e: Exception) {
                // Decode errors become an ApiError whose message is friendlier than the raw parser
                // message, which onFailure then shows.
                throw ApiError(200, "Replyhub sent a reply this version of the app can't read. Please update the app.")
            }
        }
            .onSuccess { items = it }
            .onFailure { error = it.message }
        // Runs after either outcome, since runCatching does not rethrow.
        loading = false
    }

    // No sheet state is passed, so this sheet uses the default state, which keeps the
    // half-expanded position that TemplatePicker skips.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.navigationBarsPadding().imePadding()) {
            Text(
                "Quick replies",
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp),
            )
            OutlinedTextField(
                value = search, onValueChange = { search = it },
                placeholder = { Text("Search") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            val query = search.trim().lowercase()
            // A reply matches on its shortcut, title or body; the title is searchable even though
            // the list rows never show it. For example, "ship" matches shortcut "/shipping".
            val shown = if (query.isEmpty()) items else items.filter {
                it.shortcut.lowercase().contains(query) ||
                it.title.lowercase().contains(query) ||
                it.body.lowercase().contains(query)
            }
            when {
                // Same state order as the template list: loading, error, no replies at all, then
                // no matches.
                loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The !! is needed because error is a delegated var; this branch runs only when it
                // is non-null.
                error != null -> EmptyState("Couldn't load quick replies", error!!)
                items.isEmpty() -> EmptyState("No quick replies", "Add quick replies in the inbox at replyhub.example.")
                shown.isEmpty() -> EmptyState("No results", "Nothing matches \"${search.trim()}\".")
                else -> LazyColumn(
                    Modifier.heightIn(max = 480.dp),
                ) {
                    // Tapping a row passes its body, not its shortcut, to pick, then closes the
                    // sheet unconditionally. Keys are ids, so they must be unique.
                    items(shown, key = { it.id }) { item ->
                        ListItem(
                            headlineContent = { Text(item.shortcut, fontWeight = FontWeight.SemiBold) },
                            supportingContent = { Text(item.body, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                            modifier = Modifier.clickable { pick(item.body); onDismiss() },
                        )
                    }
                }
            }
        }
    }
}
