/*
 * Keeps one conversation's transcript and metadata in Compose state, seeded from a disk cache on
 * construction and then refreshed from the server. load fetches the newest 50 messages and stores
 * the server time as a cursor; poll then asks only for messages after that cursor, and loadOlder
 * pages backward from the oldest message's timestamp. Sends and patches decode the server reply,
 * merge it through upsert or apply, and record failures in sendError. poll does nothing until a
 * load has succeeded, because the cursor starts null.
 */
package com.obbevel.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obbevel.app.DiskCache
import com.obbevel.app.net.Api
import com.obbevel.app.net.ApiError
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// A single open conversation. Owns its message list, pagination, live polling and
// every per-conversation mutation (reply / note / template / status / star /
// assignee / retry).
class ChatStore(val id: String, initial: Conversation?) {
    var conversation by mutableStateOf(initial); private set
    var messages by mutableStateOf<List<Message>>(emptyList()); private set
    var hasMore by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    var loadingOlder by mutableStateOf(false); private set
    var sending by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var sendError by mutableStateOf<String?>(null)

    /**
     * Server-time cursor from the last successful load or poll; while it is null, poll returns at
     * once.
     */
    private var after: String? = null
    /**
     * Once older pages are merged, a later load upserts into the list instead of replacing it, so
     * those pages are not dropped.
     */
    private var olderLoaded = false
    private val base = "/api/whatsapp/inbox/conversations/$id"

    init { // paint the cached transcript instantly
        // An unreadable cache entry is ignored and the list stays empty.
        DiskCache.load("chat-$id")?.let {
            runCatching { Api.json.decodeFromString(ListSerializer(Message.serializer()), it) }
                .getOrNull()?.let { list -> messages = list }
        }
    }

    suspend fun load() {
        // The full-screen spinner shows only when there is no cached transcript to display.
        loading = messages.isEmpty()
        try {
            val r: MessagesResponse = decode(Api.raw("GET", "$base/messages", query = mapOf("limit" to "50")))
            // Replacing the list also resets hasMore; after older pages are loaded, hasMore keeps
            // the value from the last loadOlder.
            if (olderLoaded) upsert(r.items) else { messages = r.items.sortedBy { it.time }; hasMore = r.hasMore }
            after = r.serverTime
            error = null
            apply(r.conversation)
            persist()
            // Runs after apply, so the unread check uses the count the server just returned.
            markRead()
        } catch (e: ApiError) {
            // With a cached transcript on screen, a failed refresh is silent.
            if (messages.isEmpty()) error = e.message
        } finally {
            loading = false
        }
    }

    suspend fun loadOlder() {
        val first = messages.firstOrNull() ?: return
        // Without this check, overlapping calls could fetch the same page twice.
        if (!hasMore || loadingOlder) return
        loadingOlder = true
        try {
            val r: MessagesResponse = decode(
                Api.raw("GET", "$base/messages", query = mapOf("limit" to "50", "before" to first.timestamp)))
            val have = messages.map { it.id }.toSet()
            // Example: if the page holds ids a, b, c and b is already present, only a and c are
            // added, then the list is re-sorted by time.
            messages = (r.items.filter { it.id !in have } + messages).sortedBy { it.time }
            hasMore = r.hasMore
            olderLoaded = true
        } catch (_: ApiError) {} finally { loadingOlder = false }
    }

    suspend fun poll() {
        val a = after ?: return
        val r = try { decode<MessagesResponse>(Api.raw("GET", "$base/messages", query = mapOf("after" to a))) }
                catch (_: ApiError) { return }
        after = r.serverTime
        apply(r.conversation)
        if (r.items.isEmpty()) return
        val seen = messages.map { it.id }.toSet()
        // Must be computed before upsert, which adds these ids to the list.
        val hasNewInbound = r.items.any { !it.isOutbound && it.id !in seen }
        upsert(r.items)
        if (hasNewInbound) markRead()
    }

    private suspend fun markRead() {
        val c = conversation ?: return
        // Skips the network call when nothing is unread.
        if (c.unreadCount <= 0) return
        try { Api.call("POST", "$base/read") } catch (_: ApiError) { return }
        // The local count is cleared only after the server accepts the read.
        apply(c.copy(unreadCount = 0))
    }

    // ---- mutations -------------------------------------------------------

    suspend fun sendText(text: String, replyTo: Message? = null): Boolean = post(buildJsonObject {
        put("type", "text"); put("text", text)
        // A reply target without a waMessageId is sent as plain text.
        replyTo?.waMessageId?.let { put("replyToWaMessageId", it) }
    })

    suspend fun sendNote(text: String): Boolean = post(buildJsonObject {
        put("type", "note"); put("body", text)
    })

    suspend fun sendTemplate(t: MessageTemplate, variables: List<String>): Boolean = post(buildJsonObject {
        put("type", "template"); put("templateId", t.id)
        putJsonArray("variables") { variables.forEach { add(JsonPrimitive(it)) } }
    })

    suspend fun retry(m: Message): Boolean = post(buildJsonObject {
        put("type", "retry"); put("messageId", m.id)
    })

    // Upload an image/video/audio/file then send it as an outbound message.
    suspend fun sendFile(bytes: ByteArray, fileName: String, mimeType: String, caption: String): Boolean {
        sending = true
        return try {
            val up: UploadResponse = decode(Api.upload("/api/whatsapp/inbox/media/upload", bytes, fileName, mimeType))
            val body = buildJsonObject {
                put("type", up.kind)
                put("link", up.url)
                // Values from the upload reply win; the local arguments are fallbacks.
                put("mimeType", up.mimeType ?: mimeType)
                put("filename", up.fileName ?: fileName)
                put("fileSize", up.size ?: bytes.size.toLong())
                up.mediaId?.let { put("mediaId", it) }
                // Audio messages never carry a caption, and a blank caption is never sent.
                if (caption.isNotBlank() && up.kind != "audio") put("caption", caption.trim())
            }
            val r: SendResponse = decode(Api.raw("POST", "$base/messages", body = body, authed = true))
            upsert(listOf(r.item)); true
        } catch (e: ApiError) { sendError = e.message; false } finally { sending = false }
    }

    private suspend fun post(body: JsonObject): Boolean {
        sending = true
        return try {
            val r: SendResponse = decode(Api.raw("POST", "$base/messages", body = body, authed = true))
            upsert(listOf(r.item)); true
        } catch (e: ApiError) { sendError = e.message; false } finally { sending = false }
    }

    suspend fun setStatus(status: String) = patch(buildJsonObject { put("status", status) })

    suspend fun setStarred(on: Boolean) = patch(buildJsonObject { put("isStarred", on) })

    suspend fun assign(userId: String?) = patch(buildJsonObject {
        // An explicit JSON null is sent to clear the assignee.
        if (userId == null) put("assignedUserId", JsonNull) else put("assignedUserId", userId)
    })

    private suspend fun patch(body: JsonObject) {
        try {
            val r: ConversationPatchResponse =
                decode(Api.raw("PATCH", base, body = body, authed = true))
            apply(r.conversation)
        } catch (e: ApiError) { sendError = e.message }
    }

    // ---- internals -------------------------------------------------------

    // A reply that doesn't match the expected shape is reported as an ApiError.
    private inline fun <reified T> decode(s: String): T = try {
        Api.json.decodeFromString<T>(s)
    } catch (e: Exception) {
        // Status 200 because the request itself succeeded and only the body could not be read.
        throw ApiError(200, "Relaydesk sent a reply this version of the app can't read. Please update the app.")
    }

    /**
     * Skips the state write when nothing changed, but always forwards the conversation to
     * InboxStore.
     */
    private fun apply(c: Conversation) { if (conversation != c) conversation = c; InboxStore.merge(c) }

    private fun upsert(incoming: List<Message>) {
        // Keyed by id, so an incoming message replaces an existing one with the same id. Example:
        // a retried message comes back with its old id and overwrites the failed copy.
        val map = messages.associateBy { it.id }.toMutableMap()
        incoming.forEach { map[it.id] = it }
        messages = map.values.sortedBy { it.time }
        persist()
    }

    /**
     * Only the newest 60 messages are cached, so older pages are refetched after a restart.
     */
    private fun persist() = DiskCache.save("chat-$id", Api.json.encodeToString(
        ListSerializer(Message.serializer()), messages.takeLast(60)))
}
