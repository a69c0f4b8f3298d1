package com.obbevel.app.data

/**
 * Inbox filter: a client-side slice over the conversation list. 'Mine' matches
 * conversations whose assigned user id equals the given user id.
 */
enum class InboxFilter(val key: String, val label: String) {
    All("all", "All"),
    Unread("unread", "Unread"),
    Mine("mine", "Mine"),
    Unassigned("unassigned", "Unassigned"),
    Open("open", "Open"),
    Pending("pending", "Pending"),
    Closed("closed", "Closed"),
    Starred("starred", "Starred"),
    ;

    fun matches(c: Conversation, userId: String?): Boolean = when (this) {
        All -> true
        Unread -> c.unreadCount > 0
        // With a null userId this also matches unassigned conversations, since both sides are
        // null.
        Mine -> c.assignedUser?.id == userId
        Unassigned -> c.assignedUser == null
        // The key doubles as the status value, so it must equal c.status exactly, case included.
        Open, Pending, Closed -> c.status == key
        Starred -> c.isStarred
    }
}
