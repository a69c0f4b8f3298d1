/*
 * Holds one message as a kotlinx-serializable record whose optional fields take their defaults
 * when absent, and derives direction, failure and a parsed time from its string fields.
 */
package com.obbevel.app.data

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Message(
    val id: String,
    val waMessageId: String? = null,
    val direction: String = "inbound",
    val type: String = "text",
    val body: String? = null,
    val payload: JsonElement? = null,
    val status: String? = null,
    val errorMessage: String? = null,
    val timestamp: String,
    val isInternalNote: Boolean = false,
    val sentBy: IdName? = null,
    val templateName: String? = null,
    val media: MessageMedia? = null,
    val replyTo: ReplyPreview? = null,
    val template: TemplateDecor? = null,
) {
    /**
     * Only the exact string "outbound" counts, so any other direction, including the "inbound"
     * default, gives false.
     */
    val isOutbound: Boolean get() = direction == "outbound"
    val isFailed: Boolean get() = status == "failed"
    /**
     * When Format.instant returns null for the timestamp, this falls back to Instant.EPOCH, so
     * time is never null.
     */
    val time: Instant get() = Format.instant(timestamp) ?: Instant.EPOCH
}
