package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore

/**
 * Sets the conversation's status to [s].
 */
class ChatActionsSetStatus(
    private val store: ChatStore,
    private val s: String,
) : suspend () -> Unit {
    /**
     * [s] is passed to the store as is, with no check here.
     */
    override suspend fun invoke() {
        store.setStatus(s)
    }
}
