package com.webapp.toolbox

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garvidex.plugin.framework.api.PluginDownloadApi
import java.io.File
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A plugin's download request shows up in the download manager, finishes, opens and is deleted. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest() {
    @Test
    fun pluginDownloadIsListedFinishedOpenedAndDeleted() {
        waitForText("计算器")
        val source = File("target/stub-files/com.toolbox.plugin.calc.apk").readBytes()
        // The nanoTime suffix gives each run its own file name, so the row and file found below
        // belong to this download only.
        val name = "calc-${System.nanoTime()}.apk"
        val url = backend.url.replace("/api.php", "/files/com.toolbox.plugin.calc.apk?n=$name")
        val id = PluginDownloadApi.enqueue(url, name, mapOf("X-Plugin" to "calc"))!!

        compose.onNodeWithContentDescription("下载管理").performClick()
        waitForText("正在下载")
        compose.onNodeWithText("已下载").performClick()
        waitForText(name)
        // The expected size text shows bytes below 1024, otherwise kilobytes to one decimal in the
        // default locale; e.g. 30720 bytes gives "30.0 KB", and the row reads "30.0 KB / 30.0 KB"
        // once downloaded equals total.
        val size = if (source.size < 1024) "${source.size} B" else "%.1f KB".format(Locale.getDefault(), source.size / 1024.0)
        waitForText("$size / $size")
        val task = DownloadManager.get(compose.activity).tasks.value.first { it.id == id }
        assertArrayEquals(source, File(task.filePath).readBytes())

        compose.onNodeWithText(name).performClick()
        // Tapping a finished row starts a chooser that wraps an ACTION_VIEW intent, whose URI must
        // come from the app's FileProvider authority.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.webapp.toolbox.fileprovider", view.data!!.authority)

        // The row's toggleable node is found as a sibling of its name in the unmerged tree. The
        // first 删除 is the screen's button; the second must be the one inside the confirmation
        // dialog.
        compose.onNode(isToggleable() and hasAnySibling(hasText(name)), useUnmergedTree = true).performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitUntil { compose.onAllNodesWithText(name).fetchSemanticsNodes().isEmpty() }
        // Deleting removes the file on disk as well as the row and the manager's task.
        assertFalse(File(task.filePath).exists())
        assertFalse(DownloadManager.get(compose.activity).tasks.value.any { it.id == id })
    }
}
