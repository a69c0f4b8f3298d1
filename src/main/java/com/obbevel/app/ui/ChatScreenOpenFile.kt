package com.obbevel.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obbevel.app.data.Message

/**
 * Opens the file of message [m]; a returned message is shown as a notice.
 */
class ChatScreenOpenFile(
    private val context: Context,
    private val m: Message,
    private val notice: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val err = openFile(context, m) // null = nothing to report
        // Only an error overwrites [notice]; a success leaves any earlier notice showing.
        if (err != null) notice.value = err
    }
}
