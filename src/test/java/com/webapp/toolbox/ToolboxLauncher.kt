package com.webapp.toolbox

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host would (README: `mvn -q test -Dtest=ToolboxLauncher`): the backend
 * stand-in on 127.0.0.1 (or the api url given with -Dtoolbox.api=...), `api_base_url` written into
 * the app's settings, then the real MainActivity. Once bootstrap has finished it prints the texts on
 * screen and saves a picture of the screen to target/toolbox-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolboxLauncher : AppTest() {
    override val apiUrl: String get() = System.getProperty("toolbox.api") ?: backend.url

    @Test
    fun launch() {
        println("api_base_url = $apiUrl")
        waitUntil(30_000) { compose.onAllNodesWithText("正在加载").fetchSemanticsNodes().isEmpty() }
        runCatching { waitForText("首页") }
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { index ->
            println(compose.onAllNodes(isRoot())[index].printToString(maxDepth = Int.MAX_VALUE))
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/toolbox-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${file.absolutePath}")
    }
}
