package com.obbevel.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obbevel.app.DiskCache
import com.obbevel.app.net.Api
import com.obbevel.app.net.ApiError
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The WhatsApp inbox: conversation list, per-filter counts, filter and
 * search state, paging, and a per-business disk cache of the default view.
 */
object InboxStore {
    var items by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var counts by mutableStateOf<Map<String, Int>>(emptyMap())
        private set
    var filter by mutableStateOf(InboxFilter.All)
        private set
    var query by mutableStateOf("")
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var hasMore by mutableStateOf(false)
        private set

    private var nextCursor: Int? = null
    private var since: String? = null // High-water mark for /api/mobile/sync.
    private var loadingMore = false
    private var generation = 0 // Bumped on reset and reload: results of older requests are dropped.

    private val cacheKey: String?
        get() = AppSession.businessId?.let { "inbox-$it" }

    private val searching: Boolean get() = query.isNotBlank()

    fun reset() {
        generation++
        items = emptyList()
        counts = emptyMap()
        filter = InboxFilter.All
        query = ""
        error = null
        nextCursor = null
        hasMore = false
        since = null
        loading = false
        loadingMore = false
    }

    fun conversation(id: String): Conversation? = items.firstOrNull { it.id == id }

    fun select(f: InboxFilter) {
        if (f == filter) return
        filter = f
        // Clearing lets the reload fill the default view from the cache instead of showing the old
        // filter's rows.
        items = emptyList()
        AppSession.scope.launch { reload() }
    }

    private fun params(cursor: Int? = null): Map<String, String> {
        val p = mutableMapOf<String, String>(
            "filter" to filter.key,
            "limit" to "30",
        )
        if (searching) p["q"] = query.trim()
        if (cursor != null) p["cursor"] = cursor.toString()
        return p
    }

    /** Fresh first page for the current filter/search. */
    suspend fun reload() {
        // Cached rows fill only an empty default view, so they never replace live rows or mix into
        // a filtered or searched list. They fill it before the connection check, so a filter change
        // made while disconnected still shows them.
        if (items.isEmpty() && filter == InboxFilter.All && !searching) {
            cacheKey?.let { DiskCache.load(it) }?.let { cached ->
                runCatching { Api.json.decodeFromString<List<Conversation>>(cached) }
                    .getOrNull()?.let { items = it }
            }
        }
        if (AppSession.current?.isConnected != true) return
        val gen = ++generation
        loading = true
        try {
            // Taken before the request so changes made while it is in flight still fall inside the
            // sync window; a request sent at 10:00:10 gives since = 10:00:05.
            val listStartedAt = Instant.now().minusSeconds(5).toString()
            val raw = Api.raw("GET", "/api/whatsapp/inbox/conversations", params())
            val r = try {
                Api.json.decodeFromString<ConversationList>(raw)
            } catch (e: Exception) {
                // A body that won't decode becomes an ApiError so reload shows it in the error
                // banner; 200 because the request itself succeeded.
                throw ApiError(
                    200,
                    "Tabli sent a reply this version of the app can't read. Please update the app.",
                )
            }
            // A reset, reload or filter change started while this request waited makes its result
            // stale, so it must not overwrite the newer list.
            if (gen != generation) return
            items = r.items
            counts = r.counts
            nextCursor = r.nextCursor
            hasMore = r.nextCursor != null
            error = null
            // The sync high-water mark starts at the list request, minus
            // five seconds of clock skew.
            if (since == null) since = listStartedAt
            persist()
        } catch (e: ApiError) {
            // Only the newest request may set the error or clear loading.
            if (gen == generation) error = e.message
        } finally {
            if (gen == generation) loading = false
        }
    }

    suspend fun loadMore() {
        val cursor = nextCursor ?: return
        // Stops two page requests running with the same cursor.
        if (loadingMore) return
        val gen = generation
        loadingMore = true
        try {
            val raw = Api.raw("GET", "/api/whatsapp/inbox/conversations", params(cursor))
            val r = try {
                Api.json.decodeFromString<ConversationList>(raw)
            } catch (e: Exception) {
                throw ApiError(
                    200,
                    "Tabli sent a reply this version of the app can't read. Please update the app.",
                )
            }
            if (gen != generation) return
            val known = items.map { it.id }.toSet()
            // Ids already listed are skipped, so a conversation returned on two pages appears
            // once.
            items = items + r.items.filterNot { it.id in known }
            nextCursor = r.nextCursor
            hasMore = r.nextCursor != null
        } catch (e: ApiError) {
            // Pagination is best-effort.
        } finally {
            loadingMore = false
        }
    }

    /**
     * Insert, replace or drop one conversation according to the current
     * filter and search, keeping the list sorted newest first.
     */
    fun merge(c: Conversation) {
        val fitsFilter = filter.matches(c, AppSession.user?.id)
        val index = items.indexOfFirst { it.id == c.id }
        items = when {
            // While searching, rows already shown are updated in place even if they leave the
            // filter, and new rows are never added.
            index >= 0 && (fitsFilter || searching) ->
                items.toMutableList().also { it[index] = c }
            index >= 0 -> items.filterNot { it.id == c.id }
            !fitsFilter || searching -> return
            else -> items + c
        }.sortedByDescending { it.sortKey }
    }

    /**
     * Merge a delta from `/api/mobile/sync` since the last high-water mark.
     * Failures are ignored silently.
     */
    suspend fun sync() {
        if (AppSession.current?.isConnected != true) return
        // No sync runs before the first successful reload sets the mark.
        val cursor = since ?: return
        val gen = generation
        val raw = try {
            Api.raw("GET", "/api/mobile/sync", mapOf("since" to cursor))
        } catch (e: ApiError) {
            // A background poll is allowed to fail quietly; reload owns
            // the foreground error banner.
            return
        }
        val r = try {
            Api.json.decodeFromString<SyncResponse>(raw)
        } catch (e: Exception) {
            return
        }
        if (gen != generation) return
        since = r.nextSince
        counts = r.counts
        r.conversations.forEach { merge(it) }
        // Writes to disk only when rows changed.
        if (r.conversations.isNotEmpty()) persist()
        // A successful poll clears a stale error.
        error = null
    }

    private fun persist() {
        // Only the default, unsearched view is cached, capped at 60 conversations.
        if (filter != InboxFilter.All || searching) return
        cacheKey?.let {
            DiskCache.save(
                it,
                Api.json.encodeToString<List<Conversation>>(items.take(60)),
            )
        }
    }
}
