/*
 * Suspend action retrying the row's message; [row] must be a ChatRow.Msg or the cast throws.
 */
package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore

/**
 * Retries sending the row's message.
 */
class ChatScreenRetry(
    private val store: ChatStore,
    private val row: ChatRow,
) : suspend () -> Unit {
    override suspend fun invoke() {
        store.retry((row as ChatRow.Msg).m)
    }
}
