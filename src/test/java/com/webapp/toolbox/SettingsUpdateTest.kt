/*
 * Robolectric tests of the settings and the app-update flow on a fixed 360x800 dp screen.
 * openSettings and checkUpdate both wait for the home list, then navigate through the 我的 tab. The
 * dark-mode test checks that the theme choices persist through a view-model clear and an activity
 * recreation. The update tests change the backend's mutable appUpdate entry and inspect the
 * intents the app starts. The last test checks vm.compareVersions directly.
 */
package com.webapp.toolbox

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsOn
import androidx.core.content.FileProvider
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.quararex.box.api.UserManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsUpdateTest : AppTest() {
    private fun openSettings() {
        waitForText("计算器")
        tapText("我的")
        tapText("设置", scroll = true)
        waitForText("跟随系统")
    }

    private fun checkUpdate() {
        waitForText("计算器")
        tapText("我的")
        tapText("检测更新", scroll = true)
    }

    @Test
    @Config(qualifiers = "+night")
    fun darkModeAndFollowSystemPersistAndReachPlugins() {
        openSettings()
        assertTrue(UserManager.isDarkTheme())
        // Choosing a theme by hand turns off follow-system; tapping 深色模式 switches from the
        // system's dark to light.
        tapText("深色模式")
        waitForText("当前启用浅色主题")
        assertFalse(UserManager.isDarkTheme())
        // The toggle turns follow-system back on, and the night qualifier makes the theme dark
        // again.
        compose.onNode(isToggleable()).performClick()
        waitForText("由系统主题控制")
        assertTrue(UserManager.isFollowingSystemTheme())
        assertTrue(UserManager.isDarkTheme()) // the system (night) decides now
        // A restart: the view model goes, the activity is made anew and reads the settings again.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        openSettings()
        waitForText("由系统主题控制")
        compose.onNode(isToggleable()).assertIsOn()
        // The view model's own dark-mode value stays false, from the earlier light choice, while
        // the system decides the theme.
        assertFalse(vm.darkMode.value)
    }

    @Test
    fun inAppUpdateDownloadsTheApkAndStartsTheInstaller() {
        // Without install permission, the first tap shows a hint and opens the unknown-sources
        // settings page instead of downloading.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        checkUpdate()
        waitForText("发现新版本 v1.0.3")
        tapText("立即更新")
        waitForText("请先允许安装未知来源应用，再点击更新")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivity(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tapText("立即更新")
        val install = startedActivity(Intent.ACTION_VIEW)
        waitForText("更新包已下载，请在系统安装界面完成安装")
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = File(app.cacheDir, "update.apk")
        // The installer receives a FileProvider URI for cacheDir/update.apk, and that file must
        // match the served apk byte for byte.
        assertEquals(FileProvider.getUriForFile(app, "com.webapp.toolbox.fileprovider", apk), install.data)
        assertArrayEquals(File("target/stub-files/${backend.appUpdate["package_name"]}.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun updateBrowserModeOpensTheUrl_upToDateWhenNotNewer() {
        // The original mode and version are saved here and restored in the finally block, so the
        // changed entries do not outlive this test.
        val mode = backend.appUpdate["mode"]
        val version = backend.appUpdate["version"]
        try {
            backend.appUpdate["mode"] = "browser"
            checkUpdate()
            tapText("跳转浏览器更新")
            val browser = startedActivity(Intent.ACTION_VIEW)
            // The browser URL is the api URL without /api.php, followed by
            // /files/<package_name>.apk.
            assertEquals("${backend.url.removeSuffix("/api.php")}/files/${backend.appUpdate["package_name"]}.apk", browser.dataString)
            tapText("稍后再说")
            // An update version equal to the running app's version is not newer, so the next check
            // reports the app as up to date.
            backend.appUpdate["version"] = AppVersion.name
            tapText("检测更新", scroll = true)
            waitForText("当前已是最新版本", substring = true)
        } finally {
            backend.appUpdate["mode"] = mode
            backend.appUpdate["version"] = version
        }
    }

    @Test
    fun versionsCompareNumericallyPartByPart() {
        waitForText("计算器")
        // Each part is compared as a number, so 10 beats 9. A missing part counts as equal to 0,
        // and a "-beta" suffix or a leading "v" does not change the result.
        assertTrue(vm.compareVersions("1.10", "1.9") > 0)
        assertTrue(vm.compareVersions("1.0.2", "1.0.10") < 0)
        assertEquals(0, vm.compareVersions("1.2", "1.2.0"))
        assertEquals(0, vm.compareVersions("1.0.3-beta", "v1.0.3"))
    }
}
