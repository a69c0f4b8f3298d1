package com.obbevel.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.obbevel.app.data.AppSession
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    private fun type(label: String, text: String) = ui.onNodeWithText(label).performTextInput(text)

    @Test fun emailAndPasswordReachTheInbox() {
        launch()
        waitFor("Email")
        type("Email", "asha@acme.example")
        type("Password", "secret1")
        click("Sign in")
        waitFor("Priya Nair")
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        launch()
        waitFor("Email")
        type("Email", "asha@acme.example")
        type("Password", "nope")
        click("Sign in")
        waitFor("Wrong email or password.")
        assertEquals(AppSession.Phase.SignedOut, AppSession.phase)
    }

    @Test fun whatsAppCodeReachesTheInbox() {
        launch()
        click("Use a WhatsApp code instead")
        type("WhatsApp number", "+91 98765 43210")
        click("Send code")
        waitFor("We sent a code to WhatsApp on +91 ••••• 3210.")
        type("Code", lastCode())
        click("Verify")
        waitFor("Priya Nair")
    }

    /** The button opens the browser at the stand-in, whose redirect comes back to MainActivity. */
    private fun googleRedirect(extra: String = ""): Uri {
        launch()
        waitFor("Continue with Google")
        ui.onNodeWithContentDescription("Google").assertExists()
        click("Continue with Google")
        val tab = shadowOf(ApplicationProvider.getApplicationContext<TabliApp>()).nextStartedActivity
        val noRedirects = http.newBuilder().followRedirects(false).build()
        val location = noRedirects.newCall(Request.Builder().url(tab.data.toString() + extra).build()).execute().use { it.header("Location")!! }
        return Uri.parse(location)
    }

    private fun deliver(uri: Uri) = scenario!!.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, uri))
    }

    @Test fun googleRedirectWithACodeSignsIn() {
        deliver(googleRedirect())
        waitFor("Priya Nair")
    }

    @Test fun googleNoAccountShowsItsMessage() {
        deliver(googleRedirect("&email=nobody@else.example"))
        waitFor("No Tabli account uses this Google email.")
    }

    /** A stored session whose profile can't load: the server is away and nothing is cached. */
    private fun cantReach() {
        System.setProperty("app.baseUrl", base)
        runBlocking { AppSession.signIn("asha@acme.example", "secret1") }
        val token = SecureStore.get("refreshToken")!!
        AppSession.forceSignOut()
        SecureStore.set("refreshToken", token)
        System.setProperty("app.baseUrl", "http://127.0.0.1:9")
        restart()
        waitFor("Can't reach Tabli")
        waitFor("Check your internet connection.")
    }

    @Test fun cantReachOffersSignOutAndTryAgain() {
        launch()
        cantReach()
        click("Sign out")
        waitFor("Sign in to your team inbox")
        cantReach()
        System.setProperty("app.baseUrl", base)
        click("Try again")
        waitFor("Priya Nair")
    }
}
