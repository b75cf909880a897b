/*
 * Starts the app through its launcher intent and logs what appears. It prints every text node on
 * the screen and saves a picture of the window. This is a manual check of the first screen, with
 * no assertions.
 */
package com.zallario

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host here, Robolectric: ZallaRioApp, then the manifest's launcher
 * activity. Prints what the screen shows and writes a picture of it to target/start-screen.png.
 * Run with `mvn -B test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<ZallaRioApp>()
        // The package manager resolves the manifest's launcher activity, so the activity that
        // starts is the one a device would open.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).onActivity { activity ->
            compose.waitForIdle()
            println("== ${activity.javaClass.simpleName} shows:")
            // The unmerged tree lists each Text node separately, so texts inside merged rows are
            // printed one by one.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .forEach { node -> println(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) }
            val view = activity.window.decorView
            // The bitmap matches the window's size. With native graphics mode, draw puts real
            // pixels into it.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // This relative path is resolved against the directory the test runs in.
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen picture: ${file.absolutePath}")
        }
    }
}
