package com.obbevel.app.ui

import androidx.compose.runtime.MutableState

import com.obbevel.app.data.ChatStore
import com.obbevel.app.data.Message

/**
 * Sends [text] as a note or a message. On failure the typed text and
 * reply target are restored so nothing is lost.
 */
class ChatScreenSend(
    private val store: ChatStore,
    private val notesOnly: Boolean,
    private val text: String,
    private val asNote: Boolean,
    private val noteMode: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val reply: Message?,
    private val replyTo: MutableState<Message?>,
) : suspend () -> Unit {
    /**
     * [text] and [reply] are the values captured when the send began, not live state.
     */
    override suspend fun invoke() {
        // A note never carries the reply target; only plain text is sent with [reply].
        val ok = if (asNote) store.sendNote(text) else store.sendText(text, reply)
        if (ok) {
            // Stay in note mode for note-only conversations; close it
            // after a one-off in any other conversation.
            if (asNote && !notesOnly) noteMode.value = false
        } else if (draft.value.isEmpty()) {
            // Send failed — restore what was typed so nothing is lost,
            // but never clobber text the operator already typed since.
            draft.value = text
            // The reply target goes back with the text so a retry keeps its thread.
            replyTo.value = reply
        }
    }
}
