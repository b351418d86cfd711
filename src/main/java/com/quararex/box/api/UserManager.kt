/*
 * Keeps the signed-in session and theme settings in a private SharedPreferences file, and sends
 * activities back to the host app's main screen. initialize must run first: until then every
 * getter returns its fallback and isDarkTheme returns false. Changes to the theme keys, and each
 * initialize call, bump themeRevision so collectors can reapply the theme. Navigation either
 * launches the host directly or leaves a request in pendingHostRequest, which the host later reads
 * once through consumePendingHostRequest.
 */
package com.quararex.box.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UserManager {
    private const val TAG = "UserManager"
    private const val PREFERENCES_NAME = "toolbox_session"
    private const val TOKEN_KEY = "token"
    private const val ID_KEY = "id"
    private const val USERNAME_KEY = "username"
    private const val EMAIL_KEY = "email"
    private const val POINTS_KEY = "points"
    private const val DARK_MODE_KEY = "dark_mode"
    private const val FOLLOW_SYSTEM_KEY = "follow_system"
    private const val API_BASE_URL_KEY = "api_base_url"
    private const val DEFAULT_API_BASE_URL = "https://203.0.113.10/api.php"
    private const val HOST_MAIN_ACTIVITY_KEY = "GARVIDEX_HOST_MAIN_ACTIVITY"

    const val EXTRA_OPEN_LOGIN = "toolbox.open_login"
    const val EXTRA_OPEN_PROFILE = "toolbox.open_profile"
    const val EXTRA_HOST_MESSAGE = "toolbox.host_message"
    const val HOST_DESTINATION_LOGIN = "login"
    const val HOST_DESTINATION_PROFILE = "profile"
    const val MESSAGE_INSUFFICIENT_POINTS = "积分不足，请先获取积分"

    /**
     * The counter's value has no meaning of its own; only a change in it signals that the theme
     * settings should be read again.
     */
    private val _themeRevision = MutableStateFlow(0L)

    @JvmStatic
    val themeRevision: StateFlow<Long> = _themeRevision.asStateFlow()

    data class HostNavigationRequest(
        val destination: String,
        val message: String? = null
    )

    @Volatile
    private var pendingHostRequest: HostNavigationRequest? = null

    @Volatile
    private var applicationContext: Context? = null

    private var preferences: SharedPreferences? = null

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, so a lambda
     * passed inline could be garbage-collected and stop firing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            DARK_MODE_KEY, FOLLOW_SYSTEM_KEY -> _themeRevision.value++
        }
    }

    @JvmStatic
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        // Removes the listener from any earlier instance so that repeated initialize calls do not
        // register it twice.
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .also { it.registerOnSharedPreferenceChangeListener(preferenceListener) }
        _themeRevision.value++
    }

    @JvmStatic
    fun isLoggedIn(): Boolean = !getUserToken().isNullOrBlank()

    /**
     * A blank stored token is turned into null, so isLoggedIn is false for both "" and "  ".
     */
    @JvmStatic
    fun getUserToken(): String? = sessionPrefs()?.getString(TOKEN_KEY, null)?.takeIf { it.isNotBlank() }

    @JvmStatic
    fun getUserId(): Long = sessionPrefs()?.getLong(ID_KEY, 0L) ?: 0L

    @JvmStatic
    fun getUsername(): String = sessionPrefs()?.getString(USERNAME_KEY, "") ?: ""

    @JvmStatic
    fun getEmail(): String = sessionPrefs()?.getString(EMAIL_KEY, "") ?: ""

    @JvmStatic
    fun getPoints(): Int = sessionPrefs()?.getInt(POINTS_KEY, 0) ?: 0

    @JvmStatic
    fun getApiBaseUrl(): String = sessionPrefs()
        ?.getString(API_BASE_URL_KEY, DEFAULT_API_BASE_URL)
        ?.trim()
        ?.trimEnd('/')
        ?.takeIf { it.isNotBlank() }
        ?: DEFAULT_API_BASE_URL

    @JvmStatic
    fun isFollowingSystemTheme(): Boolean = sessionPrefs()?.getBoolean(FOLLOW_SYSTEM_KEY, false) ?: true

    @JvmStatic
    fun isDarkTheme(): Boolean {
        val context = applicationContext ?: return false
        // When following the system, the night bit of the current configuration decides; otherwise
        // the stored flag decides, and it defaults to dark when unset.
        if (isFollowingSystemTheme()) {
            val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return nightMode == Configuration.UI_MODE_NIGHT_YES
        }
        return sessionPrefs()?.getBoolean(DARK_MODE_KEY, true) ?: true
    }

    @JvmStatic
    fun toLogin(activity: Activity) {
        returnToHost(activity, HOST_DESTINATION_LOGIN, EXTRA_OPEN_LOGIN, message = null)
    }

    @JvmStatic
    fun toProfile(activity: Activity) {
        returnToHost(
            activity,
            HOST_DESTINATION_PROFILE,
            EXTRA_OPEN_PROFILE,
            MESSAGE_INSUFFICIENT_POINTS
        )
    }

    /**
     * Reads and clears under the lock, so a request is delivered at most once; a second call
     * returns null.
     */
    @JvmStatic
    fun consumePendingHostRequest(): HostNavigationRequest? = synchronized(this) {
        pendingHostRequest.also { pendingHostRequest = null }
    }

    private fun returnToHost(
        activity: Activity,
        destination: String,
        destinationExtra: String,
        message: String?
    ) {
        val request = HostNavigationRequest(destination = destination, message = message)
        Log.d(
            TAG,
            "host_navigation_request destination=$destination task_root=${activity.isTaskRoot}"
        )
        // As task root there is no host activity underneath, so the host is launched directly.
        // Otherwise, finishing this activity uncovers the host, which then picks up the stored
        // request.
        if (activity.isTaskRoot) {
            pendingHostRequest = null
            launchHost(activity, destinationExtra, message)
        } else {
            pendingHostRequest = request
            activity.finish()
        }
    }

    private fun launchHost(activity: Activity, destinationExtra: String, message: String?) {
        val context = applicationContext ?: activity.applicationContext
        val hostPackage = context.packageName
        // Prefers the package's launcher intent and falls back to an explicit class when none
        // resolves. CLEAR_TOP with SINGLE_TOP brings an existing host instance forward instead of
        // stacking a new one.
        val intent = (runCatching { activity.packageManager.getLaunchIntentForPackage(hostPackage) }.getOrNull()
            ?: Intent().setClassName(hostPackage, resolveHostActivityClass(context, hostPackage)))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra(destinationExtra, true)
        if (!message.isNullOrBlank()) {
            intent.putExtra(EXTRA_HOST_MESSAGE, message)
        }
        // The activity is finished only after startActivity succeeds; on failure the error is
        // logged and the user stays on this activity.
        try {
            activity.startActivity(intent)
            activity.finish()
        } catch (error: Throwable) {
            Log.e(TAG, "host_navigation_failed destination=$destinationExtra", error)
        }
    }

    // The host may name its main activity in manifest meta-data; otherwise <package>.MainActivity is assumed.
    private fun resolveHostActivityClass(context: Context, hostPackage: String): String {
        // A failed lookup yields null, which leads to the default class name.
        val applicationInfo = runCatching {
            context.packageManager.getApplicationInfo(
                hostPackage,
                PackageManager.GET_META_DATA
            )
        }.getOrNull()
        val configuredActivity = applicationInfo
            ?.metaData
            ?.getString(HOST_MAIN_ACTIVITY_KEY)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        return configuredActivity ?: "$hostPackage.MainActivity"
    }

    private fun sessionPrefs(): SharedPreferences? = preferences
}
