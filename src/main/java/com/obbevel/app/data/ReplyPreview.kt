package com.obbevel.app.data

import kotlinx.serialization.Serializable

/**
 * Minimal snapshot of a replied-to message.
 */
@Serializable
data class ReplyPreview(
    val body: String? = null,
    val direction: String? = null,
    val type: String? = null,
    val senderName: String? = null,
)
