package com.webapp.toolbox

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.webapp.toolbox.data.ApiClient
import com.webapp.toolbox.data.UserSession
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stub.backend.BackendStub

/**
 * The app as its users run it: ToolboxApplication and MainActivity under Robolectric, talking to the
 * backend stand-in (started once, in-process) through the `api_base_url` setting.
 */
abstract class AppTest {
    /** A device where all-files access was granted; the storage test turns it off. */
    protected open val storageGranted = true
    protected open val apiUrl: String get() = backend.url

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Process-wide singletons keep the first test's Application: each test starts as a new process.
            listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", DownloadManager::class.java to "instance")
                .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
            // FileProvider keeps the first test's storage roots per authority.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            prefs().edit().putString("api_base_url", apiUrl).commit()
            if (storageGranted) ShadowEnvironment.addExternalDir("sdcard")
            beforeLaunch()
        }
    }).around(compose)

    /** Runs after the setting is written and before MainActivity starts. */
    protected open fun beforeLaunch() {}

    protected val vm get() = ViewModelProvider(compose.activity)[ToolboxViewModel::class.java]

    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    protected fun prefs(): SharedPreferences = app.getSharedPreferences("toolbox_session", Context.MODE_PRIVATE)

    /** Registers a fresh account on the backend and keeps its session as the app does after a login. */
    protected fun signIn(email: String = newEmail(), password: String = PASSWORD): UserSession {
        val session = runBlocking { ApiClient(backend.url).register(email, password, "test-device") }.value!!
        prefs().edit().putLong("id", session.id).putString("username", session.username)
            .putString("email", session.email).putInt("points", session.points)
            .putString("token", session.token).commit()
        return session
    }

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
        waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }

    /** Taps the first clickable node showing [text], scrolling the screen's list to it first when asked. */
    protected fun tapText(text: String, scroll: Boolean = false) {
        val node = hasText(text) and hasClickAction()
        if (scroll) node(text)
        waitUntil { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onFirst().performClick()
    }

    /** The node showing [text], scrolled into view in whichever list holds it (lazy lists compose only what shows). */
    protected fun node(text: String): SemanticsNodeInteraction {
        repeat(60) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
            if (runCatching { waitForText(text, timeoutMillis = 250) }.isSuccess) return compose.onAllNodesWithText(text)[0]
        }
        throw AssertionError("not shown: $text")
    }

    /** The screen's vertical lazy list. */
    protected fun verticalList(): SemanticsNodeInteraction =
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /** The next activity the app started (with [action], when given, skipping others), once no plugin launch is open. */
    protected fun startedActivity(action: String? = null): Intent {
        var found: Intent? = null
        waitUntil {
            found = found ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { action == null || it.action == action }
            found != null && compose.onAllNodesWithText("正在打开", substring = true).fetchSemanticsNodes().isEmpty()
        }
        return found!!
    }

    /** Each round also runs the main looper, where the app posts from its IO threads. */
    protected fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    companion object {
        const val PASSWORD = "secret123"
        private val counter = AtomicInteger()
        val backend: BackendStub by lazy { BackendStub.start() }
        fun newEmail() = "user${System.nanoTime()}-${counter.incrementAndGet()}@test.dev"
    }
}
