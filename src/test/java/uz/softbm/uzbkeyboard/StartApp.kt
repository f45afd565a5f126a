/*
 * Runs the app once so a person can look at the result, rather than checking it. The empty compose
 * rule finds nodes in whichever compose content is live: first the setup activity, then the
 * keyboard's input view. The texts helper flattens every node's Text property into one list for
 * printing.
 */
package uz.softbm.uzbkeyboard

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here. Not a test: it asserts nothing, and `mvn test`
 * leaves it out; run it with `mvn -B test -Dtest=StartApp`. It starts MainActivity from the
 * launcher entry, then the keyboard on an editor as the system does, prints what each shows and
 * saves target/screenshots/setup.png and target/screenshots/keyboard.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * keyIsDefined keeps only the nodes that carry Text; a single node can carry several text
     * pieces, hence the flatMap.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun screenshot(view: View, name: String) {
        // The path is relative, so the file lands under the directory the run starts in; mkdirs
        // creates target/screenshots on first use.
        val file = File("target/screenshots/$name").apply { parentFile.mkdirs() }
        // drawToBitmap needs a laid-out view, and the class's NATIVE graphics mode makes the
        // bitmap hold real pixels; PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { view.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $file")
    }

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val scenario = ActivityScenario.launch<MainActivity>(launch)
        println("Setup app, first run: ${texts()}")
        // Choosing the Latin alphabet on the first-run chooser brings up the setup screen proper.
        rule.onNodeWithText("Lotin").performClick()
        println("Setup app: ${texts()}")
        scenario.onActivity { screenshot(it.window.decorView, "setup.png") }
        // The scenario is closed first so that only the keyboard's nodes are left for the rule to
        // find next.
        scenario.close()

        val keyboard = KeyboardHost()
        listOf("S", "a", "l", "o", "m").forEach { rule.onNodeWithText(it).performClick() }
        println("Keyboard: ${texts()}")
        println("Editor: ${keyboard.text}")
        screenshot(keyboard.activity.window.decorView, "keyboard.png")
    }
}
