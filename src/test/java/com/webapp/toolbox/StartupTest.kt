package com.webapp.toolbox

import androidx.compose.ui.test.onAllNodesWithText
import com.quararex.box.api.UserManager
import com.webapp.toolbox.data.ApiClient
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTest() {
    @Test
    fun homeShowsTheBackendsCategoriesAndPlugins() {
        waitForText("计算器")
        waitForText("影音娱乐")
        // Without the api_base_url setting the built-in address is called over https (read, never called here).
        prefs().edit().remove("api_base_url").commit()
        val builtIn = UserManager.getApiBaseUrl()
        prefs().edit().putString("api_base_url", apiUrl).commit()
        assertTrue(builtIn.startsWith("https://"))
    }
}

/** Bootstrap's failure branch: nothing answers at the api url, so bootstrap fails and its reason is shown. */
@RunWith(RobolectricTestRunner::class)
class StartupOfflineTest : AppTest() {
    override val apiUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api.php"

    @Test
    fun bootstrapFailureShowsTheErrorText() {
        val reason = runBlocking { ApiClient(apiUrl).bootstrap() }.message!!
        waitForText(reason)
        waitUntil { compose.onAllNodesWithText("正在加载").fetchSemanticsNodes().isEmpty() }
    }
}
