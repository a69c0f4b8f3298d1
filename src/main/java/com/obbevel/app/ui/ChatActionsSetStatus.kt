package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore

/**
 * Sets the conversation's status to [status].
 */
class ChatActionsSetStatus(
    private val store: ChatStore,
    private val status: String,
) : suspend () -> Unit {
    /**
     * [status] is passed to the store as is, with no check here.
     */
    override suspend fun invoke() {
        store.setStatus(status)
    }
}
