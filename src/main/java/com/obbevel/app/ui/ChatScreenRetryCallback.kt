package com.obbevel.app.ui

import com.obbevel.app.data.ChatStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a retry of the row's message in [scope].
 */
class ChatScreenRetryCallback(
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val row: ChatRow,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the cast and retry run in [scope], so errors surface there.
        scope.launch { ChatScreenRetry(store, row)() }
    }
}
