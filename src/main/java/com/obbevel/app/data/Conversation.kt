package com.obbevel.app.data

import java.time.Instant
import kotlinx.serialization.Serializable

/** One WhatsApp conversation as the inbox lists it. */
@Serializable
data class Conversation(
    val id: String,
    val contact: Contact,
    val status: String = "open",
    val isStarred: Boolean = false,
    val unreadCount: Int = 0,
    val assignedUser: IdName? = null,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
) {
    /** Newest activity first; a conversation without a parseable time sorts last. */
    val sortKey: Instant get() = Format.instant(lastMessageAt) ?: Instant.EPOCH

    val title: String get() = contact.name ?: contact.profileName ?: Format.phone(contact.waId)

    /** "Open · Asha Rao": the status and who has it. */
    val summary: String get() = "${status.replaceFirstChar { it.uppercase() }} · ${assignedUser?.name ?: "Unassigned"}"
}
