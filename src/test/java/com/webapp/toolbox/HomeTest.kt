package com.webapp.toolbox

import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.garvidex.plugin.framework.PluginManager
import com.sun.net.httpserver.HttpServer
import com.webapp.toolbox.data.ApiClient
import com.webapp.toolbox.data.UserSession
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The Home tab's categories, search, and the Discover tab's messages. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    /** The backend, seen through a relay that fails category [failCategory]'s plugin requests while set. */
    override val apiUrl: String get() = relayUrl
    /**
     * Set in beforeLaunch; used to read message state straight from the backend.
     */
    private lateinit var session: UserSession

    override fun beforeLaunch() {
        failCategory = 2
        // Installing the calculator plugin before launch gives it the only "已安装" badge the first
        // test counts.
        PluginManager.replace(context(), File("target/stub-files/com.toolbox.plugin.calc.apk").path, "com.toolbox.plugin.calc")
        session = signIn()
    }

    @Test
    fun browseCategoriesWithRetryPagingAndInstalledBadges() {
        waitForText("计算器")
        waitForText("已安装")
        compose.onAllNodesWithText("已安装").assertCountEquals(1)
        // Category 2 was fetched beside category 1 and failed: its page offers a retry that loads it.
        compose.onNodeWithText("影音娱乐").performClick()
        waitForText("服务器繁忙")
        // With the flag cleared, the relay forwards the retry to the backend.
        failCategory = null
        compose.onNodeWithText("重试").performClick()
        waitForText("节拍器")
        // Category 1 holds 40 of its 42 plugins until its list is scrolled to the end.
        compose.onNodeWithText("实用工具").performClick()
        waitForText("计算器")
        val list = verticalList()
        // Index 39 is the last of the first 40; scrolling there asks for the next page, so the
        // following lookup is retried until that page has arrived.
        list.performScrollToIndex(39)
        waitUntil { runCatching { list.performScrollToNode(hasText("剪贴板管理")) }.isSuccess }
    }

    @Test
    fun searchMatchesNameAndDescriptionWithEmptyAndNoResultStates() {
        waitForText("计算器")
        compose.onNodeWithContentDescription("搜索").performClick()
        // The empty query lists the loaded plugins.
        waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        waitForText("计算器")
        // Upper-case "BASE64" still finds "Base64编解码", so matching ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("BASE64")
        waitForText("Base64编解码")
        compose.onAllNodesWithText("计算器").assertCountEquals(0)
        // "需登录" is not in the plugin's name, so this hit comes from its description.
        compose.onNode(hasSetTextAction()).performTextReplacement("需登录")
        waitForText("二维码工具")
        compose.onNode(hasSetTextAction()).performTextReplacement("zzzz")
        waitForText("没有找到相关插件")
    }

    @Test
    fun discoverMessagesPageAndMarkRead() {
        waitForText("计算器")
        compose.onNodeWithText("发现").performClick()
        waitForText("23 条未读")
        compose.onNodeWithText("消息公告").performClick()
        // With one page of 20 loaded, a read lowers the server's 23 by one; a second read of it changes nothing.
        repeat(2) {
            compose.onNodeWithText("新插件上架：Base64编解码").performClick()
            compose.onNodeWithText("知道了").performClick()
            waitForText("未读消息 22 条")
        }
        // The oldest announcement is on the second page, loaded at the list's end.
        val list = verticalList()
        waitUntil { runCatching { list.performScrollToNode(hasText("欢迎使用工具箱")) }.isSuccess }
        compose.onNodeWithText("欢迎使用工具箱").performClick()
        waitForText("工具箱收录了各类实用小工具，点击即可下载使用。")
        compose.onNodeWithText("知道了").performClick()
        // Scrolling back up brings the unread count into view again; 21 is the server's 23 less
        // two distinct messages read.
        list.performScrollToIndex(0)
        waitForText("未读消息 21 条")
        // This goes to the backend directly, not through the relay, to confirm the read was stored
        // there.
        val onBackend = runBlocking { ApiClient(backend.url).messages(session, page = 2) }.value!!
        assertEquals(21, onBackend.unread)
        assertTrue(onBackend.items.single { it.title == "欢迎使用工具箱" }.isRead)
    }

    private companion object {
        /**
         * Written by the test thread and read by the relay's handler thread.
         */
        @Volatile var failCategory: Int? = null
        /**
         * One relay per test process. It starts the first time AppTest's rule reads apiUrl, and
         * every later test reuses it.
         */
        val relayUrl: String by lazy {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                // The trailing comma in the match keeps category 2 from also matching ids such as
                // 21 or 25.
                val fail = failCategory?.let { "action=plugins" in ex.requestURI.rawQuery && "\"category_id\":$it," in String(body) }
                val (code, answer) = if (fail == true) 500 to """{"success":false,"message":"服务器繁忙"}""".toByteArray()
                else with(URL(backend.url + "?" + ex.requestURI.rawQuery).openConnection() as HttpURLConnection) {
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body) }
                    // The error stream is read for non-2xx answers, so backend failures reach the
                    // app as they were sent.
                    responseCode to (errorStream ?: inputStream).use { it.readBytes() }
                }
                ex.sendResponseHeaders(code, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            server.start()
            "http://127.0.0.1:${server.address.port}/api.php"
        }
        fun context() = ApplicationProvider.getApplicationContext<android.content.Context>()
    }
}

/** Without all-files access, a dialog after bootstrap asks for it and leaves once it is granted. */
@RunWith(RobolectricTestRunner::class)
class StorageGateTest : AppTest() {
    /**
     * No external dir is added before launch, so the app starts without all-files access.
     */
    override val storageGranted = false

    @Test
    fun storageDialogAsksForAccessAndLeavesOnceGranted() {
        waitForText("需要存储权限")
        // The dialog comes after bootstrap, so no loading indicator may remain beneath it.
        compose.onAllNodesWithText("正在加载").assertCountEquals(0)
        compose.onNodeWithText("管理员").performClick()
        val asked = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        assertEquals("package:com.webapp.toolbox", asked.dataString)
        // Access is granted in the system settings; the app checks again when it comes back.
        ShadowEnvironment.addExternalDir("sdcard")
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitUntil { compose.onAllNodesWithText("需要存储权限").fetchSemanticsNodes().isEmpty() }
    }
}
