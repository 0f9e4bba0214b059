// Stands in for launching the app on a device (the README's start command): BrareVexApp and
// MainActivity under Robolectric with the stand-ins, past the splash, the first screen rendered to
// target/start-screen.png. Its name keeps it out of the test run; run it with -Dtest=StartApp.
package com.brarevex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import com.brarevex.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The rain animates without end, so the clock is stepped by hand rather than waiting for idle.
        composeRule.mainClock.autoAdvance = false
        composeRule.mainClock.advanceTimeBy(3_000)
        var waited = 0
        while (composeRule.onAllNodesWithTag("composer").fetchSemanticsNodes().isEmpty()) {
            check(waited < 20_000) { "the chat screen did not show" }
            composeRule.mainClock.advanceTimeBy(200)
            waited += 200
        }
        // captureToImage waits for a redraw that Robolectric never runs, so the window is drawn by hand.
        val bitmap = composeRule.runOnUiThread {
            val root = composeRule.activity.window.decorView
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }
        val file = File("target/start-screen.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen rendered to ${file.path}")
    }
}
