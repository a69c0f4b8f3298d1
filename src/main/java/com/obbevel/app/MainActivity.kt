/*
 * Hosts the app's single Compose UI and passes sign-in redirect intents to AppSession.
 * MainActivity sends any redirect URI, whether it arrives at launch or through onNewIntent, to
 * AppSession.finishGoogle, and then renders Root. Root picks the screen from AppSession.phase.
 * Once the user is signed in and the profile has loaded, it picks from Nav's settings flag and
 * open chat id. Root keeps no navigation state of its own; back presses clear Nav fields to return
 * to the chat list.
 */
package com.obbevel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obbevel.app.data.AppSession
import com.obbevel.app.data.AppSession.Phase
import com.obbevel.app.data.InboxStore
import com.obbevel.app.data.Nav
import com.obbevel.app.ui.Brand
import com.obbevel.app.ui.ChatListScreen
import com.obbevel.app.ui.ChatScreen
import com.obbevel.app.ui.EmptyState
import com.obbevel.app.ui.LoginScreen
import com.obbevel.app.ui.SettingsScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its intent; the redirect is handled once.
        if (savedInstanceState == null) handleRedirect(intent)
        setContent { MaterialTheme(colorScheme = lightColorScheme(primary = Brand.deep)) { Root() } }
    }

    /**
     * An intent delivered to an existing instance goes through the same redirect handling, with no
     * savedInstanceState check, because each such delivery is new.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRedirect(intent)
    }

    /** The Google sign-in redirect (the manifest's com.obbevel.app://google) goes to AppSession. */
    private fun handleRedirect(intent: Intent?) {
        // Only URIs whose scheme is exactly com.obbevel.app are passed on. An intent with no data
        // or another scheme is ignored, so a plain launcher start does nothing here.
        intent?.data?.takeIf { it.scheme == "com.obbevel.app" }?.let { AppSession.finishGoogle(it) }
    }
}

@Composable
private fun Root() {
    // This scope is tied to Root's place in the composition, so a retry launched from it is
    // cancelled if Root leaves the composition.
    val scope = rememberCoroutineScope()
    // Launching shows only a spinner on the brand colour and offers no controls until AppSession
    // moves to another phase.
    when (AppSession.phase) {
        Phase.Launching -> Box(
            Modifier
                .fillMaxSize()
                .background(Brand.deep),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(color = Color.White) }

        Phase.SignedOut -> LoginScreen()

        Phase.SignedIn -> {
            val me = AppSession.me
            if (me == null) {
                // Signed in but the profile hasn't loaded.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    EmptyState(
                        "Can't reach Tabli",
                        AppSession.loadError ?: "Check your internet connection.",
                    )
                    Button(onClick = { scope.launch { AppSession.loadMe() } }) { Text("Try again") }
                    // Sign out is launched on AppSession.scope, unlike the retry button, which
                    // uses the composition scope.
                    TextButton(onClick = { AppSession.scope.launch { AppSession.signOut() } }) { Text("Sign out") }
                }
            } else {
                // Copied to a local so the null check below smart-casts it for ChatScreen, because
                // a mutable property like Nav.chatId cannot be smart-cast.
                val openId = Nav.chatId
                // Settings takes priority. If showSettings is true while chatId is set, settings
                // is shown and the chat id is kept, so backing out of settings lands on that chat.
                when {
                    Nav.showSettings -> {
                        BackHandler { Nav.showSettings = false }
                        SettingsScreen()
                    }
                    openId != null -> {
                        BackHandler { Nav.chatId = null }
                        ChatScreen(openId, InboxStore.conversation(openId))
                    }
                    else -> ChatListScreen()
                }
            }
        }
    }
}
