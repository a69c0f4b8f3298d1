package com.obbevel.app

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.obbevel.app.data.AppSession
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode

/** Runs the app from its start (TabliApp, MainActivity) against a fresh stubs/server.js per test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var stub: Process
    private lateinit var log: File
    lateinit var base: String
    var scenario: ActivityScenario<MainActivity>? = null
    val http = OkHttpClient()

    @Before fun startStub() {
        val port = ServerSocket(0).use { it.localPort }
        base = "http://127.0.0.1:$port"
        log = File("target/stub-$port.log")
        stub = ProcessBuilder("node", "stubs/server.js", "$port").redirectErrorStream(true).redirectOutput(log).start()
        val until = System.currentTimeMillis() + 10_000
        while (!log.readText().contains("Backend stand-in")) { check(System.currentTimeMillis() < until) { log.readText() }; Thread.sleep(20) }
        System.setProperty("app.baseUrl", base)
        // AppSession and the stores are process-wide; each test starts signed out with nothing left over.
        launching()
        AppSession.forceSignOut()
        AppSession.signInError = null
        // FileProvider keeps each authority's roots for the process, but each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After fun stopStub() {
        scenario?.close()
        stub.destroy()
    }

    fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /** Signs in through AppSession as the app does, then launches the app. */
    fun signedIn(email: String = "asha@acme.example", password: String = "secret1") {
        runBlocking { AppSession.signIn(email, password) }
        launch()
        waitFor("Search")
    }

    /**
     * Waits for [done]. Each look lets a frame pass on the main looper (which also lays out dialog
     * windows such as the pickers' sheets) and on the compose test clock, so work that resumed after
     * a network call goes on.
     */
    fun until(timeout: Long = 8_000, done: () -> Boolean) = ui.waitUntil(timeout) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        ui.mainClock.advanceTimeByFrame()
        done()
    }

    fun waitFor(text: String, timeout: Long = 8_000, substring: Boolean = true) = try {
        until(timeout) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("No \"$text\" on screen:\n" + ui.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { ui.onAllNodes(isRoot())[it].printToString() }, e)
    }

    fun gone(text: String) = until { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) {
        waitFor(text, substring = false)
        ui.onNodeWithText(text).performClick()
    }

    private fun launching() {
        @Suppress("UNCHECKED_CAST")
        val phase = AppSession::class.java.getDeclaredField("phase\$delegate").apply { isAccessible = true }.get(AppSession)
        (phase as MutableState<AppSession.Phase>).value = AppSession.Phase.Launching
    }

    /** A new process start: AppSession is Launching again, then what TabliApp.onCreate does. */
    fun restart() {
        launching()
        AppSession.start()
    }

    fun stubLog(): String = log.readText()

    /** Last WhatsApp code the stub printed in place of sending it. */
    fun lastCode(): String = Regex("WhatsApp code for \\+\\d+: (\\d+)").findAll(stubLog()).last().groupValues[1]

    /** Calls the stub directly: its webhook stand-in, or any endpoint with a bearer token. */
    fun stubCall(path: String, json: String? = null, token: String? = null, method: String = "POST"): String {
        val b = Request.Builder().url(base + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        json?.let { b.method(method, it.toRequestBody("application/json".toMediaType())) }
        return http.newCall(b.build()).execute().use { it.body!!.string() }
    }
}
