/*
 * Builds a JSON error report from a throwable, device and build details, the saved session token
 * and optional extra fields, then POSTs it to the report_error action of the API base URL. The
 * payload is always built on the caller's thread, so the stack trace and current plugin name
 * reflect the moment of the call. report hands the upload to a single background worker and
 * returns at once; reportBlocking uploads on the caller's thread with a 1.5 s timeout and returns
 * whether the server answered 2xx. Failures while building or sending are swallowed, so reporting
 * never throws back into the caller.
 */
package com.garvidex.plugin.framework

import android.content.Context
import android.os.Build
import com.quararex.box.api.UserManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Best-effort error reporting used by the plugin framework itself. */
object PluginErrorReporter {
    /**
     * A getter, not a stored value, so the base URL is read again on every send.
     */
    private val REPORT_URL get() = "${UserManager.getApiBaseUrl()}?action=report_error"
    private const val SESSION_PREFS = "toolbox_session"

    /**
     * Core and maximum size are both 1, so reports upload one at a time in order. With 100 reports
     * waiting, DiscardOldestPolicy drops the oldest queued one so the newest is kept. The daemon
     * thread does not keep the process alive.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(100),
        ThreadFactory { runnable -> Thread(runnable, "plugin-error-reporter").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy()
    )

    fun report(
        context: Context,
        throwable: Throwable,
        component: String,
        pluginPackage: String? = null,
        extra: Map<String, Any?> = emptyMap()
    ) {
        val appContext = context.applicationContext
        // If building the payload throws, the report is dropped without any upload attempt.
        val payload = runCatching {
            buildPayload(appContext, throwable, component, pluginPackage, extra)
        }.getOrNull() ?: return

        // Only the finished JSON crosses to the worker thread, not the Context or the throwable.
        executor.execute { send(payload) }
    }

    fun reportBlocking(
        context: Context,
        throwable: Throwable,
        component: String,
        pluginPackage: String? = null,
        extra: Map<String, Any?> = emptyMap()
    ): Boolean {
        val payload = runCatching {
            buildPayload(context.applicationContext, throwable, component, pluginPackage, extra)
        }.getOrNull() ?: return false
        // This runs on the caller's thread, which can be blocked for roughly the connect timeout
        // plus the read timeout.
        return send(payload, timeoutMs = 1_500)
    }

    private fun buildPayload(
        context: Context,
        throwable: Throwable,
        component: String,
        explicitPluginPackage: String?,
        extra: Map<String, Any?>
    ): JSONObject {
        val prefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        // An explicit package wins. Otherwise the current plugin from PluginManager is used, and
        // null if that call throws.
        val pluginPackage = explicitPluginPackage
            ?: runCatching { PluginManager.getCurrentPluginPackageName() }.getOrNull()
        val extraJson = JSONObject().apply {
            put("component", component)
            put("plugin_package", pluginPackage ?: JSONObject.NULL)
            // Null values become JSONObject.NULL so their keys still appear. A key named
            // "component" or "plugin_package" in extra overwrites the value set above.
            extra.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        }
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()

        return JSONObject().apply {
            put("token", prefs.getString("token", "") ?: "")
            // This is the plugin package when one is known, otherwise the host app's own package.
            put("package_name", pluginPackage ?: context.packageName)
            // A throwable without a message falls back to its class name, for example
            // "NullPointerException".
            put("error_message", throwable.message ?: throwable.javaClass.simpleName)
            put("stack_trace", throwable.stackTraceToString())
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android_version", Build.VERSION.RELEASE)
            put("android_api", Build.VERSION.SDK_INT)
            put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
            put("app_version", appVersion ?: "unknown")
            put("extra", extraJson)
        }
    }

    /**
     * Any exception, such as a bad URL, a timeout or an I/O error, yields false instead of
     * propagating.
     */
    private fun send(payload: JSONObject, timeoutMs: Int = 5_000): Boolean = runCatching {
        val connection = URL(REPORT_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode waits for the server's reply. The response body is never read,
            // and only a 2xx status counts as success.
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)
}
