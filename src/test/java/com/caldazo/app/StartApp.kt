package com.caldazo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way it is run here (see README.md, "Start the app"): MainActivity under
 * Robolectric against the stand-in backend, once the splash has gone. Prints the texts on screen
 * and writes a screenshot to target/caldazo-start.png. Not part of the test suite (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = launchApp()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Username").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        println("CaldaZo is running against the stand-in at ${System.getProperty("caldazo.baseUrl")}; on screen:")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> println("  " + node.config[SemanticsProperties.Text].joinToString(" ") + (node.config.getOrNull(SemanticsProperties.EditableText)?.let { " [$it]" } ?: "")) }
        app.onActivity { activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File("target/caldazo-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/caldazo-start.png")
        app.close()
    }
}
