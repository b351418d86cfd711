/*
 * Robolectric UI tests that drive plugin jobs end to end against the backend that AppTest
 * provides. They cover install and start (with a login gate), uninstall, update and repair, crash
 * and verification error reports, a plugin activity's overlay and theme, and PluginApiClient's
 * error mapping. beforeLaunch reads the running test's name from the TestName rule and seeds the
 * plugin registry, prefs and sign-in that the uninstall and update tests expect. The tests then
 * inspect the app through the compose rule, started intents and the backend's recorded reports and
 * events. Those lists are read under the backend's lock, the same lock the backend holds while it
 * appends to them.
 */
package com.webapp.toolbox

import android.content.Intent
import android.os.Bundle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.activity.BasePluginActivity
import com.garvidex.plugin.framework.api.PluginApiClient
import com.garvidex.plugin.framework.api.PluginApiException
import com.garvidex.plugin.framework.ui.PluginToastKind
import com.quararex.box.api.UserManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A plugin as plugin authors write one: its content in the base activity, with the user and the theme. */
class DemoPluginActivity : BasePluginActivity() {
    /**
     * super.onCreate runs first, so the base activity is set up before setPluginContent is called;
     * the content then reads the signed-in user and the current theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPluginContent {
            // A background luminance below 0.5 counts as dark: a near-black background picks 深色
            // and a white one 浅色. The plugin activity test waits for exactly these strings.
            Text("用户 ${UserManager.getUsername()} " + if (MaterialTheme.colorScheme.background.luminance() < 0.5f) "深色" else "浅色")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest : AppTest() {
    /**
     * JUnit runs rules with a lower order outside those with a higher one, so order -2 sets the
     * method name before the inner rules run.
     */
    @get:Rule(order = -2)
    val testName = TestName()

    // The uninstall test starts with calc in the plugin registry; the update test also with qrcode
    // at release 1 and calc under another hash, signed in.
    override fun beforeLaunch() {
        // The prefixes match uninstallFromTheRowRemovesFilesAndBadge and updateAndRepairFromATap;
        // every other test starts with nothing installed.
        val method = testName.methodName
        if (method.startsWith("uninstall") || method.startsWith("update")) PluginManager.replace(app, "$STUB_FILES/$CALC.apk", CALC)
        if (method.startsWith("update")) {
            PluginManager.replace(app, "$STUB_FILES/$QRCODE.apk", QRCODE)
            // A qrcode release of 1 makes the server's newer release offer an update. A calc hash
            // of "0123", which is not the served file's SHA-256, makes calc need a repair.
            // commit() writes synchronously, so the values exist before the app reads them.
            PluginRuntime.prefs(app).edit().putInt("qrcode.release", 1)
                .putInt("calc.release", 1).putString("calc.hash", "0123").commit()
            signIn()
        }
    }

    /**
     * This returns a Boolean instead of asserting, so it can be polled inside waitUntil. The
     * unmerged tree also finds texts that sit inside merged parent nodes.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Taking a copy under the backend's lock keeps the server threads from appending while the
     * list is iterated.
     */
    private fun reports() = synchronized(backend) { backend.reportedErrors.toList() }

    /**
     * The first tap on a plugin that is not installed opens a confirm dialog, and the second tap
     * accepts it.
     */
    private fun tapAndConfirmInstall(name: String) {
        compose.onNodeWithText(name).performClick()
        waitForText("「$name」尚未安装，是否下载并安装？")
        compose.onNodeWithText("下载并安装").performClick()
    }

    @Test
    fun tapInstallsAndStartsThePluginAndAsksLoginFirstWhereNeeded() {
        waitForText("计算器")
        tapAndConfirmInstall("计算器")
        // The progress phases can pass between two polls, so each poll adds whatever phase text is
        // on screen. The test only requires that at least one phase was drawn.
        val seen = mutableSetOf<String>()
        waitUntil {
            listOf("准备下载", "正在下载 计算器", "正在校验插件", "正在安装插件").filterTo(seen, ::shown)
            shown("插件安装完成")
        }
        assertTrue("a progress card was drawn", seen.isNotEmpty())
        waitForText("已安装")
        val started = startedActivity()
        assertEquals("$CALC.MainActivity", started.component!!.className)
        // The plugin must be started in a new task, which the FLAG_ACTIVITY_NEW_TASK bit checks.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1, PluginManager.getInstalledVersionCode(app, CALC))
        // The backend receives these events asynchronously, so the test polls until both the
        // download and plugin_start events for calc have arrived.
        waitUntil {
            synchronized(backend) { backend.events.filter { it["slug"] == "calc" }.map { it["type"] } }
                .containsAll(listOf("download", "plugin_start"))
        }

        // qrcode needs an account: it installs, then login opens instead of the plugin.
        verticalList().performScrollToNode(hasText("二维码工具"))
        tapAndConfirmInstall("二维码工具")
        waitForText("登录后可签到、获取积分并使用更多插件")
        assertTrue(PluginManager.hasInstalledFiles(QRCODE))
        // No activity was started for qrcode, because the login screen replaced the plugin launch.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun uninstallFromTheRowRemovesFilesAndBadge() {
        waitForText("已安装")
        compose.onNodeWithText("卸载").performClick()
        waitForText("确定卸载「计算器」吗？本地插件文件将被删除。")
        // The dialog's confirm button has the same text as the row's button, so the match is
        // restricted to the node that has a dialog ancestor.
        compose.onNode(hasText("卸载") and hasAnyAncestor(isDialog())).performClick()
        waitForText("插件已卸载")
        waitUntil { !shown("已安装") }
        assertFalse(PluginManager.hasInstalledFiles(CALC))
    }

    @Test
    fun updateAndRepairFromATap() {
        waitForText("已安装")
        verticalList().performScrollToNode(hasText("二维码工具"))
        compose.onNodeWithText("二维码工具").performClick()
        waitForText("「二维码工具」有新版本 1.1.0，是否立即更新？")
        // While the update waits for qrcode's lock, a second tap is refused.
        val busy = PluginRuntime.operationLock(vm.plugins.value.first { it.slug == "qrcode" })
        runBlocking { busy.lock() }
        compose.onNodeWithText("立即更新").performClick()
        compose.onNodeWithText("二维码工具").performClick()
        waitForText("请等待当前插件操作完成")
        // Releasing the lock lets the waiting update finish and start the plugin.
        busy.unlock()
        waitForText("插件安装完成")
        assertEquals("$QRCODE.MainActivity", startedActivity().component!!.className)
        // The stored release goes from the seeded 1 to the server's 2.
        assertEquals(2, PluginRuntime.prefs(app).getInt("qrcode.release", 0))

        verticalList().performScrollToNode(hasText("计算器"))
        compose.onNodeWithText("计算器").performClick()
        // The repair dialog appears because the seeded calc hash "0123" does not match the served
        // file.
        waitForText("「计算器」本地文件异常，需要重新下载安装。")
        compose.onNodeWithText("下载并安装").performClick()
        assertEquals("$CALC.MainActivity", startedActivity().component!!.className)
        // After the repair, the stored hash equals the SHA-256 of the served apk.
        assertEquals(PluginRuntime.sha256(File("$STUB_FILES/$CALC.apk")),
            PluginRuntime.prefs(app).getString("calc.hash", ""))
    }

    @Test
    fun uncaughtExceptionReachesTheBackendWithStackAndContext() {
        waitForText("计算器")
        // join() waits until the thread has died and its uncaught exception has been handled,
        // before the reports are read.
        Thread({ throw IllegalStateException("线程崩溃测试") }, "crash-worker").apply { start(); join() }
        val report = reports().last { it["error_message"] == "线程崩溃测试" }
        assertTrue(report["stack_trace"].toString().startsWith("java.lang.IllegalStateException: 线程崩溃测试"))
        // The reported component is "uncaught:" followed by the thread name.
        assertEquals("uncaught:crash-worker", (report["extra"] as Map<*, *>)["component"])
    }

    /** Size and SHA-256 against the server's file_size / file_hash: the served file is changed after the server read it. */
    @Test
    fun brokenDownloadFailsVerificationAndIsReported() {
        val apk = File("$STUB_FILES/com.toolbox.plugin.battery_info.apk")
        val good = apk.readBytes()
        // Incrementing the middle byte keeps the size but changes the hash; for a 1000-byte file,
        // index 500 changes. good + 0 instead appends one zero byte, which makes the file one byte
        // longer.
        val flipped = good.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        waitForText("电池信息")
        try {
            // The size failure is checked first and the hash failure second, with the served file
            // rewritten before each install attempt.
            for ((bytes, message) in listOf(good + 0 to "插件文件大小校验失败", flipped to "插件文件完整性校验失败")) {
                apk.writeBytes(bytes)
                tapAndConfirmInstall("电池信息")
                waitForText(message)
                waitUntil { reports().any { it["error_message"] == message } }
                val report = reports().last { it["error_message"] == message }
                assertEquals("com.toolbox.plugin.battery_info", report["package_name"])
                val extra = report["extra"] as Map<*, *>
                assertEquals("plugin.runtime.verifying" to "battery_info", extra["component"] to extra["plugin_slug"])
                waitUntil { !shown(message) } // the toast lies over the row until it goes
            }
        } finally {
            // The original bytes are restored even when an assertion fails, so the served apk is
            // left unchanged.
            apk.writeBytes(good)
        }
        // After both failures, nothing is installed, the download cache is empty and the row still
        // offers 获取.
        assertFalse(PluginManager.hasInstalledFiles("com.toolbox.plugin.battery_info"))
        assertTrue(File(app.cacheDir, "plugin-downloads").list()!!.isEmpty())
        assertTrue(shown("获取"))
    }

    @Test
    fun pluginActivityDrawsOverlayReadsUserAndThemeAndCallsTheBackend() {
        waitForText("计算器")
        val session = signIn()
        // follow_system is turned off so that the explicit dark_mode value decides the theme the
        // plugin sees.
        prefs().edit().putBoolean("follow_system", false).putBoolean("dark_mode", true).commit()
        val plugin = Robolectric.buildActivity(DemoPluginActivity::class.java).setup().get()
        waitForText("用户 ${session.username} 深色")
        prefs().edit().putBoolean("dark_mode", false).commit()
        waitForText("用户 ${session.username} 浅色")

        plugin.overlayController.showToast("已保存", PluginToastKind.SUCCESS)
        waitForText("已保存")
        plugin.overlayController.showLoading("处理中")
        waitForText("处理中")
        // The progress overlay replaces the loading overlay, which the following assertion checks.
        plugin.overlayController.showProgress("下载中", "请稍候", 0.5f, 512, 1024)
        waitForText("请稍候")
        assertFalse(shown("处理中"))

        runBlocking {
            // The precision of 10 is the value the backend holds in its plugin settings for calc.
            assertEquals(10, PluginApiClient.settings("calc").getInt("precision"))
            assertEquals(session.username, PluginApiClient.call("qrcode", "profile").getJSONObject("data").getString("username"))
        }
    }

    /** Slug / endpoint / login checks before any request, and the server's success:false answer. */
    @Test
    fun pluginApiClientRefusesBadCallsAndMapsErrorAnswers() {
        waitForText("计算器")
        // The helper returns what the block threw. The !! fails the test with an exception when
        // the block throws nothing.
        fun failure(block: suspend () -> Unit): Throwable = runCatching { runBlocking { block() } }.exceptionOrNull()!!
        fun api(e: Throwable) = (e as PluginApiException).let { Triple(it.message, it.statusCode, it.code) }

        // No one is signed in here, so a call that requires login is refused with 401
        // UNAUTHENTICATED.
        assertEquals(Triple("请先登录后再使用此功能", 401, "UNAUTHENTICATED"), api(failure { PluginApiClient.call("qrcode", "echo") }))
        // "QR" is rejected by the client as a slug, and "../echo" as an endpoint name.
        assertEquals("插件标识无效", failure { PluginApiClient.settings("QR") }.message)
        assertEquals("插件接口名称无效", failure { PluginApiClient.call("qrcode", "../echo", requireLogin = false) }.message)
        // Answers with success:false, from the server itself.
        assertEquals(Triple("请先登录后再使用此功能", 401, "UNAUTHENTICATED"),
            api(failure { PluginApiClient.call("qrcode", "profile", requireLogin = false) }))
        // calc is not marked as having a backend, so the server answers 400 with an empty code.
        assertEquals(Triple("该插件没有后端接口", 400, ""), api(failure { PluginApiClient.call("calc", "echo", requireLogin = false) }))
    }

    private companion object {
        const val CALC = "com.toolbox.plugin.calc"
        const val QRCODE = "com.toolbox.plugin.qrcode"
        /**
         * The path is relative to the working directory the tests run in.
         */
        const val STUB_FILES = "target/stub-files"
    }
}
