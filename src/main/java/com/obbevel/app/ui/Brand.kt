/*
 * Fixed brand colours plus composable colours that switch between dark and light values with the
 * system theme.
 */
package com.obbevel.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand palette; the composable colours follow the system dark theme.
object Brand {
    val green = Color(0xFF25D366)
    val deep = Color(0xFF075E54)
    val tickRead = Color(0xFF53BDEB)     // read receipt
    /**
     * Read only inside a composition, since the getter calls isSystemInDarkTheme.
     */
    val chatBackground: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF0B141A) else Color(0xFFEFEAE2)
    val bubbleOut: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF005C4B) else Color(0xFFD9FDD3)
    val bubbleIn: Color
        /**
         * The light theme uses plain white for incoming bubbles.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF202C33) else Color.White
    val note: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF453A12) else Color(0xFFFEF3C7)
}
