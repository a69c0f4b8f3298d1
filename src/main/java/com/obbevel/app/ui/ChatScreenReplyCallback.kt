package com.obbevel.app.ui

import androidx.compose.runtime.MutableState

import com.obbevel.app.data.Message

/**
 * Makes the row's message the reply target.
 */
class ChatScreenReplyCallback(
    private val row: ChatRow,
    private val replyTo: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // The row must be a ChatRow.Msg; any other row throws ClassCastException.
        replyTo.value = (row as ChatRow.Msg).m
    }
}
