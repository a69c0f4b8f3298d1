package com.obbevel.app.ui

import androidx.compose.runtime.MutableState

/**
 * Shows the given item in the viewer.
 */
class ChatScreenViewerCallback(
    private val viewer: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Each call replaces whatever item the viewer held before.
        viewer.value = it
    }
}
