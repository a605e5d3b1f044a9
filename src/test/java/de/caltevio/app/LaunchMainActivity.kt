/*
 * Runs MainActivity once under Robolectric so the app can be started and looked at without a
 * device. After the first screen settles, it walks the semantics tree and prints every non-blank
 * text as a TEXT line, then copies the window into a bitmap and writes it as a PNG whose absolute
 * path it prints.
 */
package de.caltevio.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start outside a device: Robolectric hosts MainActivity (README: start command).
 * Starts the backend replacement, shows the first screen, prints its texts, writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMainActivity {
    /**
     * Runs before the rule launches the activity, so the backend is set up first.
     */
    init { TestBackend.baseUrl }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitForIdle()
        // Collects a node's Text and EditableText values, then those of its children depth first,
        // in tree order.
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                node.children.flatMap { texts(it) }
        // The unmerged tree keeps each text on its own node instead of merging it into its parent.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { texts(it) }.filter { it.isNotBlank() }.forEach { println("TEXT $it") }
        val window = rule.activity.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // PixelCopy fills the bitmap asynchronously; idling the main looper next lets the copy
        // finish before the bitmap is written.
        PixelCopy.request(window, bmp, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The path is relative to the working directory; mkdirs creates target/screenshots when it
        // is missing.
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${out.absolutePath}")
    }
}
