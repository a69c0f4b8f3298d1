package com.obbevel.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Navigation state held in Compose snapshot state so observers recompose on change.
object Nav {
    /**
     * Starts null, and setting it never resets showSettings; the two are independent.
     */
    var chatId: String? by mutableStateOf(null)

    var showSettings: Boolean by mutableStateOf(false)
}
