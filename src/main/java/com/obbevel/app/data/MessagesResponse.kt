/*
 * Serializable page of messages, with its conversation and server time.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val items: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val conversation: Conversation,
    val serverTime: String,
)
