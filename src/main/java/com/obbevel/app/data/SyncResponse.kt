/*
 * Decoded sync reply; only nextSince lacks a default, so the JSON must supply it.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val conversations: List<Conversation> = emptyList(),
    val nextSince: String,
    val counts: Map<String, Int> = emptyMap(),
    val unreadChats: Int = 0,
)
