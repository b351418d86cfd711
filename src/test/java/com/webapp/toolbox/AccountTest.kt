package com.webapp.toolbox

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.quararex.box.api.UserManager
import com.webapp.toolbox.data.ApiClient
import com.webapp.toolbox.data.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Types [value] into the text field labelled [label], replacing what it held. */
private fun AppTest.type(label: String, value: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

/** Login and register start signed out, from the Me tab (phone-sized: on the default 470dp screen the snackbar covers the submit button). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AccountTest : AppTest() {
    private fun openLogin() {
        waitForText("计算器")
        tapText("我的")
        tapText("点击登录")
        waitForText("还没有账号？立即注册")
    }

    @Test
    fun loginKeepsTheSessionAndReturnsToTheTab_wrongPasswordRefused() {
        val email = newEmail()
        runBlocking { ApiClient(backend.url).register(email, PASSWORD, "other-device") }
        openLogin()
        type("邮箱", email)
        type("密码", "wrong-password")
        tapText("登录")
        waitForText("邮箱或密码错误")
        assertNull(prefs().getString("token", null))
        type("密码", PASSWORD)
        tapText("登录")
        // The typed e-mail shows in its field too, so the login screen must be gone first.
        waitUntil { compose.onAllNodes(hasText("还没有账号？立即注册")).fetchSemanticsNodes().isEmpty() }
        waitForText(email)
        assertEquals(email, prefs().getString("email", null))
        assertEquals(email, UserManager.getEmail())
        assertEquals(true, UserManager.isLoggedIn())
    }

    @Test
    fun registerMakesTheAccountWithRegisterPoints_duplicateRefused() {
        openLogin()
        tapText("还没有账号？立即注册")
        type("邮箱", "demo@toolbox.test")
        type("密码", PASSWORD)
        type("确认密码", PASSWORD)
        tapText("注册")
        waitForText("该邮箱已注册")
        val email = newEmail()
        type("邮箱", email)
        tapText("注册")
        // As with login, the register screen must be gone before the e-mail is looked for.
        waitUntil { compose.onAllNodes(hasText("已有账号？返回登录")).fetchSemanticsNodes().isEmpty() }
        waitForText(email)
        assertEquals(20, backend.points(email))
        assertEquals(20, prefs().getInt("points", 0))
    }
}

/** Logout and change password start signed in (a fresh account whose session the app finds at start). */
@RunWith(RobolectricTestRunner::class)
class SignedInAccountTest : AppTest() {
    private lateinit var session: UserSession

    override fun beforeLaunch() {
        session = signIn()
    }

    private fun openChangePassword() {
        waitForText("计算器")
        tapText("我的")
        tapText("设置", scroll = true)
        tapText("修改密码", scroll = true)
        waitForText("确认新密码")
    }

    private fun fillChangePassword(old: String, new: String, confirm: String) {
        type("原密码", old)
        type("新密码（至少 6 位）", new)
        type("确认新密码", confirm)
        tapText("确认修改")
    }

    @Test
    fun logoutClearsTheSessionLocally() {
        runBlocking { ApiClient(backend.url).checkin(session) } // a system message for this user
        waitForText("计算器")
        // The backend holds the tab's profile refresh, check-in status and message loads until after the logout.
        synchronized(backend) {
            tapText("我的")
            waitForText(session.email)
            tapText("退出登录", scroll = true)
            waitUntil { prefs().getString("token", null) == null }
        }
        val refreshing = ToolboxViewModel::class.java.getDeclaredField("userRefreshInFlight").apply { isAccessible = true }
        waitUntil { !refreshing.getBoolean(vm) && !vm.systemMessagesLoadingMore.value && !vm.messagesLoadingMore.value }
        // Their late answers leave the session closed and bring none of its messages back.
        assertFalse(UserManager.isLoggedIn())
        assertNull(prefs().getString("email", null))
        assertEquals(emptyList<Any>(), vm.systemMessages.value)
        assertEquals(0, vm.systemUnread.value)
        // The plugin list that search reads is loaded again.
        waitUntil { vm.plugins.value.any { it.name == "计算器" } }
        tapText("我的")
        waitForText("点击登录")
    }

    @Test
    fun changePasswordChangesItOnTheBackendAndLogsOut() {
        openChangePassword()
        fillChangePassword(PASSWORD, "newsecret456", "newsecret456")
        waitForText("还没有账号？立即注册")
        assertEquals("newsecret456", backend.user(session.email)!!.password)
        assertNull(prefs().getString("token", null))
        type("邮箱", session.email)
        type("密码", PASSWORD)
        tapText("登录")
        waitForText("邮箱或密码错误")
    }

    @Test
    fun changePasswordLocalChecks_shortMismatchSameAsOld() {
        openChangePassword()
        fillChangePassword(PASSWORD, "12345", "12345")
        waitForText("新密码至少 6 位")
        fillChangePassword(PASSWORD, "abcdef1", "abcdef2")
        waitForText("两次输入的新密码不一致")
        fillChangePassword(PASSWORD, PASSWORD, PASSWORD)
        waitForText("新密码不能与原密码相同")
        assertEquals(PASSWORD, backend.user(session.email)!!.password)
        assertEquals(session.token, prefs().getString("token", null))
    }
}
