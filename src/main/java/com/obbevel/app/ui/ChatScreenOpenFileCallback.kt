/*
 * Turns a message tap into a launch in [scope] that runs ChatScreenOpenFile, so the caller returns
 * at once.
 */
package com.obbevel.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obbevel.app.data.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the tapped message's file in [scope].
 */
class ChatScreenOpenFileCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val notice: MutableState<String?>,
) : (Message) -> Unit {
    override fun invoke(m: Message) {
        // Each tap builds a fresh action bound to the tapped message.
        scope.launch { ChatScreenOpenFile(context, m, notice)() }
    }
}
