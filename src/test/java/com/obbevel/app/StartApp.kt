package com.obbevel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.obbevel.app.data.AppSession
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start (not part of the test run): the Application and MainActivity under Robolectric,
 * against the backend that -Dapp.baseUrl names (the stub). Prints what the screen shows and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        println("Backend: ${AppConfig.baseUrl}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Let the start settle: the phase leaves Launching, then a few seconds of frames for the first loads.
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until || AppSession.phase == AppSession.Phase.Launching && System.currentTimeMillis() < until + 20_000) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            ui.mainClock.advanceTimeByFrame()
        }
        val texts = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
        println("Screen (${AppSession.phase}):\n" + texts.joinToString("\n") { "  $it" })
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/screenshot.png")
            png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            println("Screenshot: ${png.absolutePath}")
        }
        scenario.close()
    }
}
