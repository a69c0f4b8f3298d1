/*
 * Suspend action that hands the store's setStarred the opposite of the isStarred value read from
 * [conversation].
 */
package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore
import com.obbevel.app.data.Conversation

/**
 * Flips the conversation's starred flag.
 */
class ChatActionsToggleStar(
    private val store: ChatStore,
    private val conversation: Conversation,
) : suspend () -> Unit {
    override suspend fun invoke() {
        store.setStarred(!conversation.isStarred)
    }
}
