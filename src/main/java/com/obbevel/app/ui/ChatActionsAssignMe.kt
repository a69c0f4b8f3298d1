/*
 * Zero-argument suspend action whose every call passes the fixed [me] to the store's assign.
 */
package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore

/**
 * Assigns the conversation to [me].
 */
class ChatActionsAssignMe(
    private val store: ChatStore,
    private val me: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        store.assign(me)
    }
}
