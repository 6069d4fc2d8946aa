package com.elteren.grokdesk.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users do here: MainActivity under Robolectric. With -Dstart.pair=LINK_OR_CODE
 * it pastes that into the pairing field, taps Connect and waits for the host's snapshot. Prints the
 * screen as text and saves it as target/start-screen.png. Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("start.pair")?.takeIf(String::isNotBlank)?.let { pairing ->
            compose.onNodeWithText("Pairing link or code").performTextInput(pairing)
            compose.onNodeWithText("Connect").performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Chat").fetchSemanticsNodes().isNotEmpty() }
        }
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        compose.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${file.absolutePath}")
        }
    }
}
