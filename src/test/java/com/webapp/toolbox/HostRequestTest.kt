package com.webapp.toolbox

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.quararex.box.api.UserManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host is asked to open the Me tab or the login screen, with a message. */
@RunWith(RobolectricTestRunner::class)
class HostRequestTest : AppTest() {
    @Test
    fun requestsOpenMeOrLoginWithTheirMessage() {
        waitForText("计算器")
        // Intent extras: profile with its message; the extras are removed once read.
        val profile = hostIntent().putExtra(UserManager.EXTRA_OPEN_PROFILE, true)
            .putExtra(UserManager.EXTRA_HOST_MESSAGE, UserManager.MESSAGE_INSUFFICIENT_POINTS)
        deliver(profile)
        waitForText(UserManager.MESSAGE_INSUFFICIENT_POINTS)
        waitForText("未登录账号~", substring = true)
        assertFalse(profile.hasExtra(UserManager.EXTRA_OPEN_PROFILE))
        // Both flags: login wins.
        deliver(hostIntent().putExtra(UserManager.EXTRA_OPEN_PROFILE, true).putExtra(UserManager.EXTRA_OPEN_LOGIN, true))
        waitForText("登录后可签到、获取积分并使用更多插件")
    }

    @Test
    fun pluginAsksTheHostThroughUserManager() {
        waitForText("计算器")
        // A plugin above the host finishes and leaves its request for the host's next resume.
        val plugin = Robolectric.buildActivity(DemoPluginActivity::class.java).setup().get()
        shadowOf(plugin).setIsTaskRoot(false)
        UserManager.toProfile(plugin)
        assertTrue(plugin.isFinishing)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitForText(UserManager.MESSAGE_INSUFFICIENT_POINTS)
        // A plugin alone in its task starts the host with the login extra.
        val root = Robolectric.buildActivity(DemoPluginActivity::class.java).setup().get()
        UserManager.toLogin(root)
        deliver(shadowOf(root).nextStartedActivity)
        waitForText("登录后可签到、获取积分并使用更多插件")
    }

    /** A copy of the running intent, so the test's ActivityScenario still knows its activity. */
    private fun hostIntent() = Intent(compose.activity.intent)

    /** The system hands a new intent to the running MainActivity (CLEAR_TOP | SINGLE_TOP). */
    private fun deliver(intent: Intent) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
}
