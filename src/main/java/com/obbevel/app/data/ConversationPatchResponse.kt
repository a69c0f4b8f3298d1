/*
 * Serializable wrapper for one Conversation; its field has no default, so decoding requires that
 * key.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationPatchResponse(val conversation: Conversation)
