/*
 * The program's start under Robolectric, the app's host here: opens MainActivity the way a user
 * opens the app from the launcher (with the cloud stand-in serving the cloud on 127.0.0.1, so the
 * app never reaches the internet), lets it settle, writes a screenshot to target/start-screen.png
 * and prints the texts on the screen. Run it with `mvn -B test -Dtest=StartApp`. It is not one of
 * the tests (the name does not end in Test), so `mvn -B test` does not run it.
 */
package com.sollelor.juniorcollege

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.sollelor.juniorcollege.stubs.CloudStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val cloud = CloudStandIn().start().pointAppHere()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The stored session is read off the main thread; give it a moment.
                repeat(15) { rule.waitForIdle(); Thread.sleep(100) }
                val shot = File("target/start-screen.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${shot.absolutePath}")
                println("Texts on the screen:")
                rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { texts(it) }.forEach { println("  $it") }
            }
        } finally {
            cloud.unpointApp()
            cloud.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { add(it) }
        node.children.forEach { addAll(texts(it)) }
    }
}
