package com.webapp.toolbox

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.webapp.toolbox.data.ApiClient
import com.webapp.toolbox.data.UserSession
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Me tab and the screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeJobsTest : AppTest() {
    @get:Rule(order = -2)
    val testName = TestName()
    private lateinit var session: UserSession
    private val email get() = session.email

    override fun beforeLaunch() {
        if (!testName.methodName.startsWith("signedOut")) session = signIn()
        // The app loads system messages at start (and after its own check-in or ad reward).
        if (testName.methodName.startsWith("systemMessages")) inviteFriends(2)
    }

    /** Name, e-mail and the points the backend holds now (changed after the session was stored). */
    @Test
    fun meShowsTheSignedInUserRefreshedFromTheBackend() {
        backend.user(email)!!.points = 77
        openMe()
        node(email) // the name (the e-mail, as registered) and the e-mail
        assertEquals(0, compose.onAllNodesWithText("点击登录").fetchSemanticsNodes().size)
        node("77 积分")
        assertEquals(77, prefs().getInt("points", 0))
    }

    /** Check-in: signed out, it opens login; signed in, it adds the configured points and the button locks. */
    @Test
    fun signedOutCheckInAsksForLoginThenChecksInOnce() {
        session = runBlocking { ApiClient(backend.url).register(newEmail(), PASSWORD, "test-device") }.value!!
        openMe()
        node("待签到").performClick()
        waitForText("登录后可签到、获取积分并使用更多插件")
        compose.onNode(hasText("邮箱") and hasSetTextAction()).performTextReplacement(email)
        compose.onNode(hasText("密码") and hasSetTextAction()).performTextReplacement(PASSWORD)
        compose.onNode(hasText("登录") and hasClickAction()).performClick()
        node("待签到").performClick()
        node("今日已签到").assertIsNotEnabled()
        node("25 积分")
        assertEquals(25, backend.points(email))
    }

    /** Rule: one check-in a day — the backend's refusal is shown, a checked-in status locks the button and the VM. */
    @Test
    fun checkInIsRefusedASecondTimeTheSameDay() {
        openMe()
        node("待签到")
        assertEquals("签到成功，获得 5 积分", runBlocking { ApiClient(backend.url).checkin(session) }.message) // another device
        node("待签到").performClick()
        waitForText("今天已经签到过了")
        assertEquals(25, backend.points(email))
        node("我的").performClick() // the tab reloads the check-in status
        node("今日已签到").assertIsNotEnabled()
        compose.runOnUiThread { vm.checkin() }
        assertFalse(vm.checkinLoading.value)
        assertEquals(25, backend.points(email))
    }

    /** The ad stand-in plays, ad_reward_status reports the reward, the configured 10 points come once. */
    @Test
    fun watchingAnAdAddsTheConfiguredPointsOnce() {
        openMe()
        node("观看广告").performClick()
        waitForText("已获得 10 积分")
        assertEquals(AdStatus.SUCCESS, vm.adStatus.value)
        node("30 积分")
        assertEquals(30, backend.points(email))
    }

    /** Rule: a load from a recreated activity while the previous one is pending still loads, for the newest caller. */
    @Test
    fun adLoadFromANewActivityWhileOneIsPendingReachesItsCaller() {
        waitUntil { vm.config.value != null }
        val placement = vm.config.value!!.adRewardId
        val seen = mutableListOf<String>()
        fun caller(name: String) = object : AdManager.Callbacks {
            override fun onLoading() {}
            override fun onReady() { seen += name }
            override fun onRewardToken(transId: String) {}
            override fun onClosed() {}
            override fun onError(message: String) { seen += message }
        }
        compose.runOnUiThread {
            AdManager.load(compose.activity, placement, session.id.toString(), caller("first"))
            AdManager.load(Robolectric.buildActivity(Activity::class.java).get(), placement, session.id.toString(), caller("second"))
        }
        waitUntil { seen.isNotEmpty() }
        assertEquals(listOf("second"), seen)
    }

    /** With ads disabled in bootstrap the row is gone and a request ends in the code's message. */
    @Test
    fun adsDisabledInBootstrapEndInTheCodesMessage() {
        val ad = backend.config["ad"] as MutableMap<String, Any?>
        openMe()
        node("观看广告")
        ad["enabled"] = false
        try {
            compose.runOnUiThread { vm.refresh() }
            waitUntil { vm.config.value?.adEnabled == false }
            assertEquals(0, compose.onAllNodesWithText("观看广告").fetchSemanticsNodes().size)
            compose.runOnUiThread { vm.watchAd(compose.activity) }
            waitForText("广告暂不可用")
            assertEquals(20, backend.points(email))
        } finally {
            ad["enabled"] = true
        }
    }

    /** System messages: unread count, a tapped message opens and is read, then all are read — on screen and on the backend. */
    @Test
    fun systemMessagesOpenOneThenMarkAllRead() {
        openMe() // two friends signed up with this user's code before: two system messages
        node("未读消息 2 条")
        inviteFriends(1) // made on the backend while the app runs: shown on the next visit to the tab
        node("首页").performClick()
        node("我的").performClick()
        node("未读消息 3 条")
        node("系统消息").performClick()
        node("邀请奖励").performClick()
        node("知道了").performClick()
        node("未读消息 2 条")
        waitUntil { unreadOnBackend() == 2 }
        compose.onNodeWithContentDescription("清除消息").performClick()
        node("暂无未读消息")
        waitUntil { unreadOnBackend() == 0 }
    }

    /** Points log: 22 ledger entries; the end of the first page of 20 loads the rest. */
    @Test
    fun pointsLogPagesTheLedger() {
        inviteFriends(21)
        openMe()
        node("积分").performClick()
        node("邀请注册奖励")
        node("注册奖励") // the oldest entry, on page 2
        assertEquals(22, vm.pointLogs.value.size)
        assertEquals(20 + 21 * 15, backend.points(email))
    }

    /** Card-code recharge: a valid code adds its points once; blank, unknown and used codes are refused. */
    @Test
    fun cardCodeAddsPointsOnceAndRefusesOthers() {
        openMe()
        node("卡密充值").performClick()
        node("卡密可在官方渠道购买，每个卡密只能使用一次。")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("   ")
        node("立即充值").assertIsNotEnabled()
        val tries = listOf(Triple("TBX-404-0000", "卡密不存在", 20), Triple(CARD, "充值成功，到账 50 积分，当前余额 70 积分", 70), Triple(CARD, "卡密已被使用", 70))
        for ((code, answer, points) in tries) {
            field.performTextReplacement(code)
            node("立即充值").performClick()
            waitForText(answer)
            assertEquals(points, backend.points(email))
        }
    }

    /** Invites: code and stats, both lists paged, the link copied, and a saved poster whose QR is the link. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the poster's text is drawn only by the native canvas
    fun inviteShowsListsCopiesTheLinkAndSavesThePoster() {
        inviteFriends(21)
        val code = backend.user(email)!!.inviteCode
        val link = backend.url.removeSuffix("api.php") + "invite?code=$code"
        openMe()
        node("邀请好友").performClick()
        node(code)
        node("21 人")
        node("复制链接").performClick()
        assertEquals(link, compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        node("共 20 条")
        node("加载更多被邀人").performClick()
        node("共 21 条")
        node("加载更多返利记录").performClick()
        waitUntil { vm.inviteLogs.value.size == 21 }
        val png = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), png)
        node("保存邀请海报").performClick()
        waitForText("海报已保存到相册")
        val bmp = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals(link, qr.text)
        // The code (baseline 748) is drawn dark on the white card.
        assertTrue((712 until 750).any { y -> (150 until 570).any { x -> px[y * bmp.width + x] and 0xFF < 0x80 } })
    }

    private fun openMe() {
        waitUntil { vm.config.value != null }
        node("我的").performClick()
    }

    /** Friends sign up with this user's invite code (each: a ledger entry, an invite log and a system message). */
    private fun inviteFriends(count: Int) = repeat(count) {
        val connection = URL(backend.url + "?action=register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write("""{"email":"${newEmail()}","password":"$PASSWORD","invite_code":"${backend.user(email)!!.inviteCode}"}""".toByteArray())
        }
        assertEquals(200, connection.responseCode)
    }

    private fun unreadOnBackend() = runBlocking { ApiClient(backend.url).systemMessages(session) }.value!!.unread

    private companion object {
        const val CARD = "TBX-050-0002"
    }
}
