/*
 * Serializable page of conversations; every field has a default, so missing JSON keys decode as
 * empty or null.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationList(
    val items: List<Conversation> = emptyList(),
    val nextCursor: Int?        = null,
    val counts: Map<String,Int> = emptyMap(),
)
