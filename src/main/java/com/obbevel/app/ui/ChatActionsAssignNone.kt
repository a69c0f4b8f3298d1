/*
 * Zero-argument suspend action whose every call passes null to the store's assign.
 */
package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore

/**
 * Clears the conversation's assignee.
 */
class ChatActionsAssignNone(
    private val store: ChatStore,
) : suspend () -> Unit {
    override suspend fun invoke() {
        store.assign(null)
    }
}
